/*
 * Reads an optional timeout (default 10000) and a CDN array from a JSON config, then passes both
 * to a settings constructor.
 */
package app.player;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

public class CdnConfigParser {
    // Reads the timeout and CDN map; the built settings object is not handed back.
    public static CdnConfigParser parse(JSONObject cdnConfig) {
        long timeout = 10000;
        HashMap<String, String> map = new HashMap<>();
        try {
            if (cdnConfig.has("timeout")) {
                timeout = cdnConfig.getLong("timeout");
            }
            if (cdnConfig.has("cdn")) {
                map = vigo.sdk.b0_2.f(cdnConfig.getJSONArray("cdn"));
            }
        } catch (JSONException | NullPointerException e) {
            Logger.error("VigoCDNParser", "parseCdnJson: Error occured");
            // Reached for a null config or a non-array cdn value; a timeout already read is kept,
            // so {"timeout":5000,"cdn":1} gives 5000 with a null map.
            map = null;
        }
        new vigo.sdk.b0_2(timeout, map);
        return null;
    }
}
