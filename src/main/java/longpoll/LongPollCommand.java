/*
 * Makes a single long poll request to the server that the API named and turns its JSON answer into
 * a LongPollResult. The constructor only stores the server, key, version and ts. Each call()
 * builds the a_check URL from them, blocks on one shared OkHttp client, and returns the updates
 * together with the ts to use next. HTTP errors and other failures are thrown as
 * ExceptionWithErrorCode of type 1.
 */
package longpoll;

import com.welvevik.vkfree.service.Update;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** One long poll at the server the API named: waits up to 25 s for the updates after ts. */
public class LongPollCommand {
    /**
     * Shared by every poll. The 40 s read timeout is longer than the 25 s wait sent to the server,
     * so a held answer arrives before the client gives up.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(40, TimeUnit.SECONDS).build();

    private final String server;
    private final String key;
    private final int version;
    private final long ts;

    public LongPollCommand(String server, String key, int version, long ts) {
        this.server = server.contains("://") ? server : "https://" + server;
        this.key = key;
        this.version = version;
        this.ts = ts;
    }

    public LongPollResult call() throws ExceptionWithErrorCode {
        HttpUrl url = HttpUrl.parse(server).newBuilder().addQueryParameter("act", "a_check")
                .addQueryParameter("key", key).addQueryParameter("ts", String.valueOf(ts))
                .addQueryParameter("wait", "25").addQueryParameter("mode", "2")
                .addQueryParameter("version", String.valueOf(version)).build();
        // try-with-resources closes the response and its body on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx answer carries its HTTP status as the API error code, and the catch
                // below rethrows it unchanged.
                throw new ExceptionWithErrorCode().setErrorType(1).setApiErrorCode(response.code());
            }
            JSONObject answer = new JSONObject(response.body().string());
            LongPollResult result = new LongPollResult();
            // Only the presence of "failed" counts; its value is not read.
            result.failed = answer.has("failed");
            // Without a "ts" in the answer, the ts this poll asked from is kept.
            result.ts = answer.optLong("ts", ts);
            JSONArray updates = answer.optJSONArray("updates");
            // A missing "updates" leaves the list empty, and entries that are not arrays are
            // skipped.
            for (int i = 0; updates != null && i < updates.length(); i++) {
                if (updates.optJSONArray(i) != null) {
                    result.updates.add(new Update(updates.getJSONArray(i)));
                }
            }
            return result;
        } catch (ExceptionWithErrorCode e) {
            throw e;
        } catch (Exception e) {
            // I/O and JSON failures end as type 1, code 1, the same pair ApiRequest uses for an
            // unreachable server.
            throw new ExceptionWithErrorCode(e).setErrorType(1).setApiErrorCode(1);
        }
    }
}
