/*
 * Stand-in for the social network SDK (com.vk.sdk): an event's settings (groups.getSettings): a
 * group's, with when it starts and ends, in seconds since the epoch (0 when not set).
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiEventSettings extends VKApiGroupSettings {
    public long start_date;
    public long finish_date;

    @Override
    protected void read(JSONObject from) {
        super.read(from);
        start_date = from.optLong("event_start_date");
        finish_date = from.optLong("event_finish_date");
    }
}
