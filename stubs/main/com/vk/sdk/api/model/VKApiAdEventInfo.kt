/*
 * Stand-in for the social network SDK (com.vk.sdk): an ad event as registerAdEvents takes it, whose
 * toString is the event's JSON; "e" names the event.
 */
package com.vk.sdk.api.model

interface VKApiAdEventInfo {
    val track_code: String?
    val e: String
}
