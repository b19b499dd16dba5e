/*
 * Asks the API where the long poll connects and copies server, key and ts out of the raw JSON
 * answer into a plain holder. The holder is stamped with the protocol version that was requested,
 * and need_pts is sent as 1 or 0.
 */
package com.welvevik.vkfree.commands;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

import org.json.JSONObject;

import java.util.HashMap;

/** messages.getLongPollServer: where and with which key the long poll asks for updates (version 3). */
public class GetLongPollServerCommand extends ApiCommand<GetLongPollServerCommand.LongPollServerData> {
    private static final int VERSION = 3;
    private final boolean needPts;

    public static class LongPollServerData {
        public String server;
        public String key;
        public long ts;
        public int version;
    }

    public GetLongPollServerCommand(boolean needPts) {
        super("messages.getLongPollServer");
        this.needPts = needPts;
    }

    @Override
    public LongPollServerData call() throws ExceptionWithErrorCode {
        HashMap<String, Object> params = new HashMap<>();
        params.put("lp_version", VERSION);
        params.put("need_pts", needPts ? 1 : 0);
        // With no result class passed, the answer is cast to a JSONObject here. optString and
        // optLong give an empty string or 0 for a missing field.
        JSONObject answer = (JSONObject) new ApiRequest<Object>("messages.getLongPollServer", params, null).call();
        LongPollServerData data = new LongPollServerData();
        data.server = answer.optString("server");
        data.key = answer.optString("key");
        data.ts = answer.optLong("ts");
        // This records the lp_version that was sent; it is not read from the answer.
        data.version = VERSION;
        return data;
    }
}
