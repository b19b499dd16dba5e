/*
 * Shows the picked photo and publishes it as a story from the publish button. The tap shows a
 * progress dialog and keeps the request tag. showResult and onRequestFailed compare each answer
 * with that tag, and for the publish request they close the dialog and clear the tag. showResult
 * passes other answers on, while onRequestFailed hands every failure to the base fragment after
 * its own cleanup. Success sets RESULT_OK and finishes the activity.
 */
package fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import api.ApiRequests;
import app.ui.fragment.BaseFragment;
import net.ApiRequest;

/**
 * The story recorder's second step: the picked photo, published as the user's story
 * (stories.getPhotoUploadServer, the upload, stories.save); the recorder then closes.
 */
public class PreviewStoryFragment extends BaseFragment {

    /**
     * Tag of the pending publish request; null when none is running.
     */
    private String publishRequestTag;

    public static PreviewStoryFragment newInstance(Uri uri, boolean isVideo, String shareLink) {
        PreviewStoryFragment fragment = new PreviewStoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg.uri", uri);
        args.putBoolean("arg.is_video", isVideo);
        args.putString("arg.share_link", shareLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_story, container, false);
        Uri uri = getArguments().getParcelable("arg.uri");
        // A video gets no preview image; only a photo is loaded into the view.
        if (!getArguments().getBoolean("arg.is_video")) {
            getImageLoader().load(uri.toString(), (ImageView) view.findViewById(R.id.image), 0);
        }
        view.findViewById(R.id.btn_publish).setOnClickListener(v -> {
            showProgressDialog(false);
            publishRequestTag = ApiRequests.saveStoryPhoto(uri, getArguments().getString("arg.share_link"), commandReceiver);
        });
        return view;
    }

    @Override
    public void showResult(String tag, Object result) {
        if (TextUtils.equals(publishRequestTag, tag)) {
            // Cleared so that a later answer cannot be taken for this one.
            publishRequestTag = null;
            hideProgressDialog();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onRequestFailed(String tag, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (TextUtils.equals(publishRequestTag, tag)) {
            publishRequestTag = null;
            hideProgressDialog();
        }
        // The base fragment still gets the failure, the publish one included, after the dialog is
        // closed.
        super.onRequestFailed(tag, ex, request);
    }
}
