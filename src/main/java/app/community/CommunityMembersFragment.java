/*
 * Lists a community's members, or only those who are friends, requesting 20 at a time with
 * getCommunityMembers. The first request starts at offset 0, and each further request starts at
 * the adapter's current item count. After each main load, totalCount goes to a host activity
 * implementing MembersCountListener, on the friends or members callback depending on friendsOnly.
 * Community id and friends flag are read back from the arguments in onActivityCreated.
 */
package app.community;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import api.ApiRequests;

import app.ui.fragment.UserListFragment;

public class CommunityMembersFragment extends UserListFragment
{
	private int communityId;
	private boolean friendsOnly;

	public static CommunityMembersFragment newInstance(int communityId, int paddingTop, boolean friendsOnly)
	{
		CommunityMembersFragment fragment = new CommunityMembersFragment();
		Bundle args = new Bundle();
		args.putInt("arg.community_id", communityId);
		args.putInt("arg.extra_top_padding", paddingTop);
		args.putBoolean("arg.friends_only", friendsOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getMainRequestTag(boolean loadPrev)
	{
		return ApiRequests.getCommunityMembers(communityId, 0, 20, friendsOnly, commandReceiver);
	}

	@Override
	protected void onDataLoaded(Object items)
	{
		super.onDataLoaded(items);

		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MembersCountListener) {
			if (friendsOnly) {
				((MembersCountListener)activity).onFriendsCount(totalCount);
			} else {
				((MembersCountListener)activity).onMembersCount(totalCount);
			}
		}
	}

	@Override
	public String getMoreRequestTag()
	{
		// The offset is the number of items already shown; with 40 items loaded, the next request
		// asks for 20 members starting at 40.
		return ApiRequests.getCommunityMembers(communityId, adapter.getItemCount(), 20, friendsOnly, commandReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		communityId = getArguments().getInt("arg.community_id");
		friendsOnly = getArguments().getBoolean("arg.friends_only");
	}
}
