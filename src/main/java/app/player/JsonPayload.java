/*
 * Holds raw bytes with a sequence number and decodes them as a UTF-8 JSON object, returning null
 * for absent or unparsable bytes.
 */
package app.player;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayload {
    public byte[] data = null;
    public int sequenceNumber = -1;

    public JSONObject toJson() {
        if (this.data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(this.data, "UTF-8"));
        } catch (UnsupportedEncodingException | JSONException unused) {
            return null;
        }
    }
}
