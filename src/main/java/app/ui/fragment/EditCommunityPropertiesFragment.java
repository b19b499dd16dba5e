/*
 * Shows a menu of community settings sections. It passes each tap to the host activity, which
 * opens the matching section. The factory stores the community id and type in the arguments. The
 * dialog callbacks do nothing, and the failure callback only delegates.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.EditCommunityActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;
import util.Logger;

public class EditCommunityPropertiesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stores the id and type in the arguments, so they survive when the fragment is recreated.
     */
    public static EditCommunityPropertiesFragment newInstance(int communityId, int communityType) {
        EditCommunityPropertiesFragment fragment = new EditCommunityPropertiesFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_TARGET_COMMUNITY_ID", communityId);
        args.putInt("ARG_TARGET_COMMUNITY_TYPE", communityType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(32);
        // Each of the five rows uses this fragment as its click listener, so onClick must handle
        // every id registered here.
        View view = inflater.inflate(R.layout.fragment_edit_community_property_list, container, false);

        view.findViewById(R.id.item_information).setOnClickListener(this);
        view.findViewById(R.id.item_services).setOnClickListener(this);
        view.findViewById(R.id.item_members).setOnClickListener(this);
        view.findViewById(R.id.item_black_list).setOnClickListener(this);
        view.findViewById(R.id.item_links).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    protected int getListId() {
        return R.id.scroll_view;
    }

    @Override
    public void onConfirm(int dialogId, Object extra) {

    }

    @Override
    public void onCancel2(int dialogId, Object extra) {

    }

    @Override
    public void onRequestFailed(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        super.onRequestFailed(requestTag, exception, request);
    }

    @Override
    public void onClick(View view) {
        // The host must be an EditCommunityActivity, or this cast throws. The null check skips
        // taps that arrive while the fragment is detached.
        EditCommunityActivity activity = (EditCommunityActivity) getActivity();
        if (activity != null) {
            // Ids with no matching case are ignored.
            switch (view.getId()) {
                case R.id.item_information:
                    activity.showInfo();
                    break;

                case R.id.item_services:
                    activity.showServices();
                    break;

                case R.id.item_members:
                    activity.showMembers();
                    break;

                case R.id.item_black_list:
                    activity.showBlackList();
                    break;

                case R.id.item_links:
                    activity.showLinks();
                    break;
            }
        }
    }
}
