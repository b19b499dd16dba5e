/*
 * Creates a new community from a title, a description, a type and a subtype. onActivityCreated
 * fills the type and subtype spinners and switches between the description field and the subtype
 * picker as the type changes. The done action sends the create request and shows the loading view.
 * showResult hides it, accepts only the response to that request, and returns the created
 * community to the calling activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiCommunityFull;

import api.ApiRequests;
import graphics.IconLoader;
import net.ApiRequest;

import app.ui.fragment.BaseFragment;

public class NewCommunityFragment extends BaseFragment {

    private EditText titleInput;
    private EditText descriptionInput;
    private Spinner typeSpinner;
    private Spinner subtypeSpinner;
    private View subtypeHolder;
    private View loadingView;
    /**
     * Id of the last create request; showResult compares against it so it can ignore other
     * responses.
     */
    private String requestId;

    public static NewCommunityFragment newInstance() {
        NewCommunityFragment fragment = new NewCommunityFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * The disabled-state icon is added first because a StateListDrawable uses the first state that
     * matches, and the empty state array matches every state.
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
        View root = inflater.inflate(R.layout.fragment_new_group, container, false);

        titleInput = (EditText) root.findViewById(R.id.edit_group_title);
        descriptionInput = (EditText) root.findViewById(R.id.edit_group_description);
        typeSpinner = (Spinner) root.findViewById(R.id.spinner_community_type);
        subtypeSpinner = (Spinner) root.findViewById(R.id.spinner_public_subtype);
        subtypeHolder = root.findViewById(R.id.public_subtype_holder);
        loadingView = root.findViewById(R.id.loading);

        return root;
    }

    /**
     * Done is always consumed, but an empty title sends nothing and shows no message. Other items
     * return false rather than going to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.id_done) {
            String title = titleInput.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                setLoading(true);

                // The type goes as its zero-based spinner position, while the subtype is shifted
                // by one, so the first subtype entry (position 0) is sent as 1. The description
                // text is sent even when the field is hidden.
                requestId = ApiRequests.createCommunity(title, descriptionInput.getText().toString(),
                        typeSpinner.getSelectedItemPosition(), subtypeSpinner.getSelectedItemPosition() + 1, getCommandReceiver());
            }
            return true;
        }

        return false;
    }

    @Override
    public void onRequestError(String requestId, ExceptionWithErrorCode errorCode, ApiRequest<?> rq) {
        super.onRequestError(requestId, errorCode, rq);
        setLoading(false);
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> rq) {
        super.onRequestFailed(requestId, exception, rq);
        setLoading(false);
    }

    /**
     * The loading view is hidden before the id check, so a stale response still clears it.
     */
    @Override
    public void showResult(String requestId, Object result) {
        setLoading(false);
        if (!StringUtils.areEqual(this.requestId, requestId)) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            Intent data = new Intent();
            // The community extra is added only when the result is a VKApiCommunityFull. Otherwise
            // the caller gets RESULT_OK with an empty intent.
            if (result instanceof VKApiCommunityFull) {
                data.putExtra("EXTRA_RESULT_COMMUNITY", (VKApiCommunityFull) result);
            }
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * Adapters are attached here and options are enabled last, so the spinners are filled before
     * done can be pressed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.entries_group_types,
                R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the second community type shows the subtype picker instead of the description
                if (position == 1) {
                    subtypeHolder.setVisibility(View.VISIBLE);
                    descriptionInput.setVisibility(View.GONE);
                } else {
                    subtypeHolder.setVisibility(View.GONE);
                    descriptionInput.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.entries_public_subtypes,
                R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        subtypeSpinner.setAdapter(adapter);

        setHasOptionsMenu(true);
    }

    /**
     * Posting to the loading view runs the visibility change on the UI thread, which lets request
     * callbacks call this from another thread.
     */
    @Override
    protected void setLoading(final boolean loading) {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
