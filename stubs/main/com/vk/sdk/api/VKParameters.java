/*
 * Stand-in for the social network SDK (com.vk.sdk): the parameters of an API method.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
}
