// Stand-in for androidx.activity.result.contract.ActivityResultContracts: the class of androidx.activity
// 1.2.4 (which the build has) plus the PickVisualMedia and PickMultipleVisualMedia contracts of
// activity 1.6, which the build can't take (it needs core 1.8, whose resources Debian's aapt can't
// link). A source class of this name replaces the library's, so it keeps the contracts that are called:
// the app's two, and StartActivityForResult, StartIntentSenderForResult and RequestMultiplePermissions,
// which the activity and fragment libraries use, with the members and behaviour of 1.2.4.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The standard activity result contracts.
 */
public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    /**
     * Starts an activity for its result, unparsed.
     */
    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {

        public static final String EXTRA_ACTIVITY_OPTIONS_BUNDLE = "androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE";

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Intent input) {
            return input;
        }

        @NonNull
        @Override
        public ActivityResult parseResult(int resultCode, @Nullable Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }

    /**
     * Starts an IntentSender for its result, unparsed.
     */
    public static final class StartIntentSenderForResult extends ActivityResultContract<IntentSenderRequest, ActivityResult> {

        public static final String ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST";
        public static final String EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST";
        public static final String EXTRA_SEND_INTENT_EXCEPTION = "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION";

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull IntentSenderRequest input) {
            return new Intent(ACTION_INTENT_SENDER_REQUEST).putExtra(EXTRA_INTENT_SENDER_REQUEST, input);
        }

        @NonNull
        @Override
        public ActivityResult parseResult(int resultCode, @Nullable Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }

    /**
     * Requests several permissions; the result maps each to whether it was granted.
     */
    public static final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {

        public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
        public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
        public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String[] input) {
            return createIntent(input);
        }

        @Nullable
        @Override
        public SynchronousResult<Map<String, Boolean>> getSynchronousResult(@NonNull Context context, @Nullable String[] input) {
            if (input == null || input.length == 0) {
                return new SynchronousResult<>(Collections.<String, Boolean>emptyMap());
            }
            Map<String, Boolean> grantState = new ArrayMap<>();
            boolean allGranted = true;
            for (String permission : input) {
                boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                grantState.put(permission, granted);
                if (!granted) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                return new SynchronousResult<>(grantState);
            }
            return null;
        }

        @NonNull
        @Override
        public Map<String, Boolean> parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != Activity.RESULT_OK) {
                return Collections.emptyMap();
            }
            if (intent == null) {
                return Collections.emptyMap();
            }
            String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            int[] grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
            if (grantResults == null || permissions == null) {
                return Collections.emptyMap();
            }
            Map<String, Boolean> result = new HashMap<>();
            for (int i = 0, size = permissions.length; i < size; i++) {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            return result;
        }

        @NonNull
        static Intent createIntent(@NonNull String[] input) {
            return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input);
        }
    }

    /**
     * The Uris of a result: its data Uri, then each clip data item's, without repeats.
     */
    @NonNull
    static List<Uri> getClipDataUris(@NonNull Intent intent) {
        LinkedHashSet<Uri> resultSet = new LinkedHashSet<>();
        if (intent.getData() != null) {
            resultSet.add(intent.getData());
        }
        ClipData clipData = intent.getClipData();
        if (clipData == null && resultSet.isEmpty()) {
            return Collections.emptyList();
        } else if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    resultSet.add(uri);
                }
            }
        }
        return new ArrayList<>(resultSet);
    }

    /**
     * From activity 1.6: picks one image; the result is its Uri, null when the pick was cancelled.
     * Without the system photo picker of newer Android, this asks any app that can give content
     * of the request's mime type. Also holds the kinds of visual media a pick can offer.
     */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {

        public PickVisualMedia() {
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull PickVisualMediaRequest input) {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(getVisualMimeType(input.getMediaType()));
        }

        @Nullable
        @Override
        public final SynchronousResult<Uri> getSynchronousResult(@NonNull Context context, @NonNull PickVisualMediaRequest input) {
            return null;
        }

        @Nullable
        @Override
        public final Uri parseResult(int resultCode, @Nullable Intent intent) {
            if (intent == null || resultCode != Activity.RESULT_OK) {
                return null;
            }
            if (intent.getData() != null) {
                return intent.getData();
            }
            List<Uri> uris = getClipDataUris(intent);
            return uris.isEmpty() ? null : uris.get(0);
        }

        /**
         * A kind of visual media to pick.
         */
        public interface VisualMediaType {
        }

        /**
         * Images only.
         */
        public static final class ImageOnly implements VisualMediaType {

            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }
        }

        /**
         * The mime type a picker intent asks for, for the given media type.
         */
        static String getVisualMimeType(VisualMediaType input) {
            if (input instanceof ImageOnly) {
                return "image/*";
            }
            throw new IllegalArgumentException("Unknown visual media type: " + input);
        }
    }

    /**
     * From activity 1.6: picks several images, at most maxItems (more than one); the result is
     * their Uris, empty when the pick was cancelled. Without the system photo picker of newer
     * Android, this asks any app that can give content of the request's mime type, allowing
     * several items; that app can't be told the limit, so the result keeps the first maxItems.
     */
    public static class PickMultipleVisualMedia extends ActivityResultContract<PickVisualMediaRequest, List<Uri>> {

        private final int maxItems;

        /** A pick of at most the system's limit (MediaStore.getPickImagesMaxLimit: 100). */
        public PickMultipleVisualMedia() {
            this(100);
        }

        public PickMultipleVisualMedia(int maxItems) {
            if (maxItems <= 1) {
                throw new IllegalArgumentException("Max items must be higher than 1");
            }
            this.maxItems = maxItems;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull PickVisualMediaRequest input) {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(PickVisualMedia.getVisualMimeType(input.getMediaType()))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        @NonNull
        @Override
        public final List<Uri> parseResult(int resultCode, @Nullable Intent intent) {
            if (intent == null || resultCode != Activity.RESULT_OK) {
                return Collections.emptyList();
            }
            List<Uri> uris = getClipDataUris(intent);
            return uris.size() > maxItems ? new ArrayList<>(uris.subList(0, maxItems)) : uris;
        }
    }
}
