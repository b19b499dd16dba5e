/*
 * Base activity for playing either a document's video preview or a video that has several quality
 * links, plus a mode keyed by a YouTube id that only sets the toolbar title. onCreate reads the
 * item from the intent extras, builds the quality map and spinner for videos, and sets videoUri.
 * Subclasses supply the layout and the two source callbacks, which run in the order
 * onSourceChanged then onVideoReady whenever the user picks another quality. Menu actions start
 * add or remove requests, and their ids are kept so onRequestFailed and showResult can tell them
 * apart from the parent's requests. The toolbar is faded in and out by two shared animations.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiOwner;
import com.vk.sdk.api.model.VKApiVideo;

import java.util.LinkedHashMap;

import api.ApiRequests;
import api.IntentFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.ApiRequest;
import settings.AppSettings;
import util.Downloads;

public abstract class AbstractVideoActivity extends CommandActivity {

    /**
     * Item taken from the intent extras; when both are set, document takes precedence in onCreate,
     * getItemKey, the menu, sharing and downloading.
     */
    protected VKApiDocument document;
    protected String youtubeId;
    protected VKApiVideo video;

    /**
     * Current playback source, set in onCreate and replaced on each spinner selection; it stays
     * null in the YouTube mode.
     */
    protected Uri videoUri;
    /**
     * Quality label chosen in onCreate or from the spinner; it stays null unless a video with
     * links was loaded.
     */
    protected String quality;
    /**
     * Maps labels to URLs in insertion order, 1080 down to 240 and then hls; the spinner shows its
     * items in this same order, so a spinner position indexes straight into the keys.
     */
    private LinkedHashMap<String, String> qualityUrls = new LinkedHashMap<>();
    private Spinner qualitySpinner;

    private View contentView;

    /**
     * Ids returned by ApiRequests for this activity's own add and remove calls, compared against
     * incoming request ids in showResult and onRequestFailed.
     */
    protected String documentAddRequestId;
    protected String videoAddRequestId;
    protected String videoRemoveRequestId;

    /**
     * Builds owner_id + "_" + id, so owner -5 with id 42 gives "-5_42"; document is checked first,
     * and an empty string is returned when neither item is set.
     */
    protected String getItemKey() {
        if (document != null) {
            return document.owner_id + "_" + document.id;
        } else if (video != null) {
            return video.owner_id + "_" + video.id;
        }

        return "";
    }

    /**
     * Keeps only the scheme and host of the current source, dropping any port, path and query;
     * returns null before a source is set.
     */
    protected String getSourceBaseUrl() {
        if (videoUri != null) {
            return videoUri.getScheme() + "://" + videoUri.getHost();
        } else {
            return null;
        }
    }

    protected Uri getVideoUri() {
        return videoUri;
    }

    /**
     * Maps the quality label to a code: 1080 gives 6, stepping down to 2 for 240, hls gives 100,
     * and any other value, including null, gives 0.
     */
    protected byte getQualityCode() {
        if (TextUtils.equals(quality, "1080")) {
            return 6;
        } else if (TextUtils.equals(quality, "720")) {
            return 5;
        } else if (TextUtils.equals(quality, "480")) {
            return 4;
        } else if (TextUtils.equals(quality, "360")) {
            return 3;
        } else if (TextUtils.equals(quality, "240")) {
            return 2;
        } else if (TextUtils.equals(quality, "hls")) {
            return 100;
        }

        return 0;
    }

    protected abstract int getLayoutResId();

    /**
     * Only the three requests started from the menu close the progress dialog here; every failure,
     * whether ours or not, is still passed to the parent.
     */
    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        if (TextUtils.equals(documentAddRequestId, requestId)
                || TextUtils.equals(videoAddRequestId, requestId)
                || TextUtils.equals(videoRemoveRequestId, requestId)) {
            dismissProgressDialog();
        }

        super.onRequestFailed(requestId, exception, request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.black);

        setContentView(getLayoutResId());

        // Extras are read without checks and any of them may be absent; the branches below pick
        // the mode from the ones that arrived.
        document = getIntent().getParcelableExtra("com.welvevik.vkfree.video.EXTRA_DOCUMENT");
        youtubeId = getIntent().getStringExtra("com.welvevik.vkfree.ui.youtube.EXTRA_YOUTUBE_ID");
        video = getIntent().getParcelableExtra("com.welvevik.vkfree.video.EXTRA_VIDEO");

        // An empty or missing YouTube id selects local playback from the document or video;
        // otherwise only the toolbar title is set and videoUri stays null.
        if (TextUtils.isEmpty(youtubeId)) {
            if (document != null) {
                addToolbarTitleOptions(true, !TextUtils.isEmpty(document.title) ? document.title : "");

                videoUri = Uri.parse(document.preview.video.src);
            } else if (video != null) {
                View v = addCustomToolbarView(true, !TextUtils.isEmpty(video.title) ? video.title : "", R.layout.actionbar_title_video);

                qualitySpinner = (Spinner) v.findViewById(R.id.spinner);
                int selPose = 0;
                // This local variable shadows the quality field until the fallback below settles
                // it, and is then copied into the field.
                String quality = AppSettings.getVideoQuality();

                // Labels are inserted from highest to lowest resolution and then hls, skipping
                // empty links; this insertion order fixes the spinner order.
                if (!TextUtils.isEmpty(video.mp4_1080)) {
                    qualityUrls.put("1080", video.mp4_1080);
                }
                if (!TextUtils.isEmpty(video.mp4_720)) {
                    qualityUrls.put("720", video.mp4_720);
                }
                if (!TextUtils.isEmpty(video.mp4_480)) {
                    qualityUrls.put("480", video.mp4_480);
                }
                if (!TextUtils.isEmpty(video.mp4_360)) {
                    qualityUrls.put("360", video.mp4_360);
                }
                if (!TextUtils.isEmpty(video.mp4_240)) {
                    qualityUrls.put("240", video.mp4_240);
                }
                if (!TextUtils.isEmpty(video.hls)) {
                    qualityUrls.put("hls", video.hls);
                }

                if (qualityUrls.isEmpty()) {
                    // no playable links
                    finish();
                    return;
                }

                // fallback
                if (!qualityUrls.containsKey(quality)) {
                    // When the saved quality has no link, 480, then 360, then 240 are tried. If
                    // none of them exists, the saved label stays and the search below leaves
                    // position 0. Example: with links for 720 and 360 and a saved value of 1080,
                    // quality becomes 360.
                    if (qualityUrls.containsKey("480")) {
                        quality = "480";

                    } else if (qualityUrls.containsKey("360")) {
                        quality = "360";

                    } else if (qualityUrls.containsKey("240")) {
                        quality = "240";
                    }
                }

                this.quality = quality;

                {
                    // setup spinner
                    int pos = 0;
                    // Finds the chosen label's position in map order; with links for 720 and 360
                    // and quality 360, the loop gives selPose 1.
                    for (String qValue : qualityUrls.keySet()) {
                        if (TextUtils.equals(qValue, quality)) {
                            selPose = pos;
                            break;
                        }

                        pos ++;
                    }

                    // The key array keeps map order, so spinner position n holds the nth map key.
                    String[] qlist = new String[qualityUrls.size()];
                    qualityUrls.keySet().toArray(qlist);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_video, android.R.id.text1, qlist);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    qualitySpinner.setAdapter(adapter);
                    qualitySpinner.setSelection(selPose);
                    qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Updates the quality field, stores the label as the preferred quality
                            // and swaps videoUri, then lets the subclass reload through
                            // onSourceChanged before onVideoReady.
                            String qlabel = (String) qualitySpinner.getItemAtPosition(position);
                            AbstractVideoActivity.this.quality = qlabel;
                            String url = qualityUrls.get(qlabel);
                            AppSettings.setVideoQuality(qlabel, false);

                            videoUri = Uri.parse(url);
                            onSourceChanged();
                            onVideoReady();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }

                // The starting source comes from the spinner entry at selPose, not from quality,
                // so it is the first listed link when the fallback found no match.
                String uri = qualityUrls.get((String) qualitySpinner.getItemAtPosition(selPose));
                videoUri = Uri.parse(uri);

            } else {
                // no video data
                finish();
                return;
            }
        } else {
            addCustomToolbarView(true, !TextUtils.isEmpty(video.title) ? video.title : "", R.layout.actionbar_title_video);
        }

        // The toolbar is the view that the fade animations and animateContentVisibility act on.
        contentView = getToolbar();

        hideAnimation.setDuration(300);
        showAnimation.setDuration(300);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Order values 97, 98 and 99 place share first, the add or remove action second and
        // download last.
        menu.add(Menu.NONE, R.id.action_share_with_friend, 97, R.string.action_share_with_friend);

        if (document != null) {
            // The stored user id is parsed as an integer and compared with the owner, so a
            // document the signed-in user already owns gets no add action.
            int currentUserId = Integer.parseInt(AppSettings.getUserId());
            if (currentUserId != document.owner_id) {
                menu.add(Menu.NONE, R.id.action_add_to_documents, 98, R.string.label_add_to_documents);
            }
        } else {
            // Videos already in the user's list offer removal; other videos offer adding only when
            // the user is not the owner and can_add allows it.
            if (video.is_in_my_video) {
                menu.add(Menu.NONE, R.id.action_remove_from_my_videos, 98, R.string.label_remove_from_my_videos);
            } else {
                int currentUserId = Integer.parseInt(AppSettings.getUserId());
                if (currentUserId != video.owner_id && video.can_add) {
                    menu.add(Menu.NONE, R.id.action_add_to_videos, 98, R.string.label_add_to_videos);
                }
            }
        }

        // Download is hidden in the YouTube mode, where no local source is set.
        if (TextUtils.isEmpty(youtubeId)) {
            menu.add(Menu.NONE, R.id.action_download, 99, R.string.action_download);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share_with_friend: {
                // An IllegalStateException raised while building the share intent is swallowed, so
                // the tap does nothing.
                try {
                    Intent i = IntentFactory.createShareWithFriendIntent(document != null ? document : video);
                    startActivity(i);

                } catch (IllegalStateException ex) {
                    // do nothing
                }
                return true;
            }

            case R.id.action_download: {
                // A document is downloaded from its own data, while a video is passed together
                // with the currently selected videoUri. Any exception shows the storage write
                // error toast.
                try {
                    if (document != null) {
                        Downloads.downloadDocument(TheApp.getContext(), document);
                    } else {
                        Downloads.downloadVideo(TheApp.getContext(), video, videoUri);
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.label_error_write_sd, Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            case R.id.action_add_to_documents: {
                // The returned id is stored so that showResult and onRequestFailed can close the
                // dialog for this request.
                showDefaultProgressDialog();
                documentAddRequestId = ApiRequests.addDocument(document.owner_id, document.id, document.access_key, commandReceiver);
                return true;
            }

            case R.id.action_remove_from_my_videos: {
                // Removing and adding both need the current user; without one, nothing is sent but
                // the item is still reported as handled.
                VKApiOwner self = ApiRequests.getInstance().getCurrentUser();
                if (self != null && video != null) {
                    showDefaultProgressDialog();
                    videoRemoveRequestId = ApiRequests.deleteVideo(video.owner_id, video.id, self.id, commandReceiver);
                }
                return true;
            }

            case R.id.action_add_to_videos: {
                VKApiOwner self = ApiRequests.getInstance().getCurrentUser();
                if (self != null && video != null) {
                    showDefaultProgressDialog();
                    videoAddRequestId = ApiRequests.addVideo(self.id, video.id, video.owner_id, commandReceiver);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the selected video source has changed.
     */
    protected abstract void onSourceChanged();

    /**
     * Called after the new video source has been applied.
     */
    protected abstract void onVideoReady();

    @Override
    public void showResult(String requestId, Object data) {
        // Results for this activity's own requests are consumed here and are not passed to the
        // parent.
        if (TextUtils.equals(documentAddRequestId, requestId)
                || TextUtils.equals(videoAddRequestId, requestId)
                || TextUtils.equals(videoRemoveRequestId, requestId)) {
            dismissProgressDialog();

            if (TextUtils.equals(videoRemoveRequestId, requestId)) {
                // notify listeners that the video was removed
                Intent i = new Intent("com.welvevik.vkfree.VIDEO_DELETED");
                i.putExtra("com.welvevik.vkfree.EXTRA_VIDEO_ID", video.id);
                i.putExtra("com.welvevik.vkfree.EXTRA_OWNER_ID", video.owner_id);
                LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(i);
            }

            // A successful add or remove flips is_in_my_video, and rebuilding the menu swaps the
            // add and remove actions; after a document add, video is null and this step is
            // skipped.
            if (video != null) {
                video.is_in_my_video = !video.is_in_my_video;
                invalidateOptionsMenu();
            }

            return;
        }

        super.showResult(requestId, data);
    }

    /**
     * Package-private static accessors used by the animations below; they are also open to other
     * code in this package for reaching private state.
     */
    static View getContentView(AbstractVideoActivity inst) {
        return inst.contentView;
    }

    static Spinner getQualitySpinner(AbstractVideoActivity inst) {
        return inst.qualitySpinner;
    }

    static LinkedHashMap<String, String> getQualityUrls(AbstractVideoActivity inst) {
        return inst.qualityUrls;
    }

    /**
     * Fades the toolbar from opaque to clear and sets it to INVISIBLE, which keeps its layout
     * space, once interpolatedTime reaches 1.
     */
    protected Animation hideAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            getContentView(AbstractVideoActivity.this).setAlpha(1-interpolatedTime);

            if(interpolatedTime == 1) {
                getContentView(AbstractVideoActivity.this).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Fades the toolbar in; visibility is restored at interpolatedTime 0, so the view is shown
     * before its alpha rises.
     */
    protected Animation showAnimation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            getContentView(AbstractVideoActivity.this).setAlpha(interpolatedTime);

            if(interpolatedTime == 0) {
                getContentView(AbstractVideoActivity.this).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Cancels both fades before starting one, so a half-finished opposite fade does not keep
     * writing alpha over the new one.
     */
    protected void animateContentVisibility(boolean display) {
        hideAnimation.cancel();
        showAnimation.cancel();

        getContentView(this).startAnimation(display ? showAnimation : hideAnimation);
    }
}
