/*
 * Renames a forum topic passed in through the fragment arguments. onActivityCreated loads the
 * topic into the title field. The done action either finishes with RESULT_CANCELED when the title
 * is unchanged, or sends an edit request. showResult applies the new title only for the matching
 * request id and returns the topic to the calling activity with RESULT_OK.
 */
package app.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiTopic;

import api.ApiRequests;
import graphics.IconLoader;
import net.ApiRequest;
import util.Logger;

import app.ui.fragment.BaseFragment;

public class EditTopicFragment extends BaseFragment {

    private EditText titleInput;

    /**
     * pendingRequestId lets showResult ignore responses to other requests. pendingTitle holds the
     * new title until the rename succeeds.
     */
    private String pendingRequestId;
    private VKApiTopic topic;
    private String pendingTitle;

    /**
     * A null topic leaves the arguments empty; onActivityCreated reads the topic back under the
     * same "extra.topic_info" key.
     */
    public static EditTopicFragment newInstance(VKApiTopic topic) {
        EditTopicFragment fragment = new EditTopicFragment();
        Bundle b = new Bundle();
        if (topic != null) {
            Logger.log("EditTopicFragment newInstance()");
            b.putParcelable("extra.topic_info", topic);
        }
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The first matching state wins in a StateListDrawable, so the disabled icon must be added
     * before the catch-all empty state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done, menu);

        MenuItem item = menu.findItem(R.id.id_done);
        if (item != null) {

            StateListDrawable icon = new StateListDrawable();

            icon.addState(new int[]{-android.R.attr.state_enabled}, IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_30_svg));
            icon.addState(new int[]{}, IconLoader.getDrawable(TheApp.getContext(), R.drawable.ic_bar_check_svg));

            item.setIcon(icon);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_topic, container, false);

        titleInput = (EditText) root.findViewById(R.id.topic_title);

        return root;
    }

    /**
     * An unchanged title closes the screen without a request. An empty new title only shows a hint
     * toast and keeps the screen open. Any other title starts the rename request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.id_done) {

            String title = titleInput.getText().toString();
            if (!TextUtils.equals(title, topic.title)) {
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(getActivity(), TheApp.getContext().getString(R.string.label_topic_name_hint), Toast.LENGTH_SHORT).show();
                    return true;
                }

                showLoading();

                // The title is set on the local topic once the rename succeeds, because this same
                // object is returned in showResult; a failed rename leaves it as it was.
                pendingTitle = title;
                pendingRequestId = ApiRequests.editTopic(topic.id, topic.owner_id, title, commandReceiver);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> rq) {
        hideProgressDialog();
        super.onRequestFailed(requestId, exception, rq);
    }

    @Override
    public void showResult(String requestId, Object result) {
        hideProgressDialog();
        // Responses whose id differs from the last rename request are dropped after hiding the
        // progress dialog, so they never touch the topic.
        if (!TextUtils.equals(pendingRequestId, requestId)) {
            return;
        }

        topic.title = pendingTitle;
        Activity activity = getActivity();
        if (activity != null) {
            Intent data = new Intent();
            data.putExtra("extra.topic_info", topic);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * Reads the topic here, after the view exists, so the title field can be filled and the cursor
     * placed at the end of the text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        topic = getArguments().getParcelable("extra.topic_info");
        titleInput.setText(topic.title);
        titleInput.setSelection(titleInput.length());

        setHasOptionsMenu(true);
    }
}
