/*
 * Stand-in for the social network SDK (com.vk.sdk): a model with an id.
 */
package com.vk.sdk.api.model;

public interface Identifiable {
    int getId();
}
