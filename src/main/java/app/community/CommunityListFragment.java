/*
 * Shows the current account's or another user's communities as a list, either groups (list type 0)
 * or events (list type 1). When no user id is set, getItems2 first fills the list from local
 * database cursors. API results then pass through convertData, which filters them by community
 * type and by the moderated flag. For events, both paths sort the items by start time and build a
 * parallel list of upcoming or past labels. Those labels go to sectionHeaders, which
 * onActivityCreated wires into a list decoration. A local broadcast receiver, live between
 * onAttach and onDetach, pushes single community updates into the adapter.
 */
package app.community;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import api.ApiRequests;
import api.IntentFactory;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import app.newsfeed.ItemSelection;
import app.ui.fragment.RecyclerListFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.PhotoStorage;
import com.welvevik.vkfree.ui.adapter.CommunityAdapter;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;

import decoration.ListDecoration;
import decoration.ListDecorationBuilder;

import util.EventStartComparator;
import util.IoUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommunityListFragment extends RecyclerListFragment<VKApiCommunityArray>
{
	/**
	 * If the host activity implements CommunityClickListener, it gets the raw id. Otherwise a
	 * community screen is opened directly. Long clicks do nothing.
	 */
	private CommunityAdapter.ItemListener	itemClickListener = new CommunityAdapter.ItemListener()
	{
		@Override
		public void onItemClick(CommunityAdapter.CommunityHolder holder)
		{
			FragmentActivity activity = getActivity();
			if(activity instanceof CommunityClickListener) {
				((CommunityClickListener)activity).onCommunityClick(holder.id);
			} else {
				// The id is negated only for the intent; the listener callback above receives it
				// unchanged.
				startActivity(IntentFactory.getCommunityIntent(-holder.id, holder.name, holder.photo));
			}
		}

		@Override
		public void onItemLongClick(CommunityAdapter.CommunityHolder holder)
		{
		}
	};

	/**
	 * 0 is groups and 1 is events. Any other value gives no main request, no cursor and the
	 * superclass's empty message.
	 */
	private int mListType;
	/**
	 * Null means the account's own lists, which use the local database and the own-community
	 * requests. Non-null selects the per-user group or event requests and disables the database
	 * step.
	 */
	private String userId;
	/**
	 * When true, API results keep only communities whose is_admin and is_member flags are both
	 * set. Own lists then use the moderated-communities request.
	 */
	boolean moderated = false;

	/**
	 * Created only for the events list, so every use is null-checked. It holds one label per
	 * adapter item, in the same order as the items.
	 */
	private ItemSelection sectionHeaders;
	private ListDecoration sectionDecoration;

	/**
	 * Intents without the "extra.community" parcelable are ignored; otherwise the adapter's
	 * matching item is updated.
	 */
	BroadcastReceiver communityUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			VKApiCommunityFull community = intent.getParcelableExtra("extra.community");
			if (community != null) {
				((CommunityAdapter)adapter).updateCommunity(community);
			}
		}
	};

	public static CommunityListFragment newInstance(int type, String userId, boolean moderated)
	{
		CommunityListFragment fragment = new CommunityListFragment();
		Bundle args = new Bundle();
		args.putInt("args.type", type);
		args.putString("args.user_id", userId);
		args.putBoolean("args.moderated", moderated);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns null for another user's list. For own lists it builds holders row by row from the
	 * groups or events cursor. The finally block closes the cursor even if a holder constructor
	 * throws.
	 */
	@Override
	protected ArrayList<CommunityAdapter.CommunityHolder> getItems2()
	{
		if (userId != null) {
			return null;
		}

		ArrayList<CommunityAdapter.CommunityHolder> list = new ArrayList<>();

		Cursor fromDB = null;
		try {
			List<String> sections = new ArrayList<>();
			// An unknown list type leaves the cursor null, giving an empty list and empty section
			// labels.
			switch (mListType) {
				case 0:
					fromDB = PhotoStorage.getGroupsCursor(moderated);
					break;

				case 1:
					fromDB = PhotoStorage.getEventsCursor(moderated);
					break;
			}
			if (fromDB != null) {
				if (fromDB.moveToFirst()) {
					Logger.logValue(128, "LoadCursorAsyncTask from database, count", fromDB.getCount());
					do {
						list.add(new CommunityAdapter.CommunityHolder(fromDB));
					} while (fromDB.moveToNext());

					// Labels are built only after all rows are read, because addSectionHeaders
					// sorts the list in place and the labels must follow that final order.
					if (mListType == 1) {
						addSectionHeaders(list, sections);
					}
				}
			}

			// For events with an empty cursor this stores an empty label list, which clears labels
			// left from an earlier load.
			if (sectionHeaders != null) {
				sectionHeaders.setItems(sections);
			}
		} finally {
			IoUtils.closeQuietly(fromDB);
		}

		return list;
	}

	/**
	 * Sorts the holders in place with EventStartComparator, then clears sections and adds exactly
	 * one label per holder. Because the test is inclusive, with now = 1000 an item starting at
	 * 1000 is labelled upcoming and one starting at 999 is labelled past.
	 */
	private static void addSectionHeaders(List<CommunityAdapter.CommunityHolder> list, List<String> sections)
	{
		Resources resources = TheApp.getContext().getResources();
		String upcomingHeader = resources.getString(R.string.label_upcoming_events);
		String pastHeader = resources.getString(R.string.label_past_events);

		// Converted to seconds because holder start dates are compared in seconds.
		int now = (int)(TheApp.currentTimeMillis() / 1000);
		Collections.sort(list, new EventStartComparator(now));

		sections.clear();
		for (CommunityAdapter.CommunityHolder item : list) {
			if (item.startDate >= now) {
				sections.add(upcomingHeader);
			} else {
				sections.add(pastHeader);
			}
		}
	}

	/**
	 * For own lists both types send the same communities request, and convertData later splits
	 * groups from events by type. loadPrev is not used. An unknown type returns null.
	 */
	@Override
	public String getMainRequestTag(boolean loadPrev)
	{
		switch (mListType) {
			case 0:
				if (userId == null) {
					if (moderated) {
						return ApiRequests.getModeratedCommunities(null, commandReceiver);
					} else {
						return ApiRequests.getCommunities(null, commandReceiver);
					}
				} else {
					return ApiRequests.getUserGroups(userId, commandReceiver);
				}

			case 1:
				if (userId == null) {
					if (moderated) {
						return ApiRequests.getModeratedCommunities(null, commandReceiver);
					} else {
						return ApiRequests.getCommunities(null, commandReceiver);
					}
				} else {
					return ApiRequests.getUserEvents(userId, commandReceiver);
				}
		}
		return null;
	}

	/**
	 * A null result yields null. Otherwise each community passes the moderated filter and then the
	 * type filter. For example, with types 0, 2 and 1, the groups list keeps two communities and
	 * the events list keeps one.
	 */
	@Override
	protected ArrayList<CommunityAdapter.CommunityHolder> convertData(VKApiCommunityArray result)
	{
		if (result == null) {
			return null;
		}

		ArrayList<CommunityAdapter.CommunityHolder> users = new ArrayList<>();
		List<String> sections = new ArrayList<>();
		for (VKApiCommunityFull community : result) {
			if (moderated) {
				if (!community.is_admin || !community.is_member) {
					continue;
				}
			}
			switch (mListType) {
				case 0:
					// everything except events (type 2)
					if (community.type != 2) {
						users.add(new CommunityAdapter.CommunityHolder(community));
					}
					break;

				case 1:
					// only events (type 2)
					if (community.type == 2) {
						users.add(new CommunityAdapter.CommunityHolder(community));
					}
					break;
			}
		}

		// Same sort-and-label step as the database path, so cached and fetched event lists share
		// one ordering.
		if (mListType == 1) {
			addSectionHeaders(users, sections);
		}

		if (sectionHeaders != null) {
			sectionHeaders.setItems(sections);
		}

		return users;
	}

	@Override
	protected BaseAdapter2 createAdapter()
	{
		return new CommunityAdapter(getActivity(), itemClickListener, true);
	}

	@Override
	protected boolean isToolbarShownOnCreate()
	{
		return true;
	}

	@Override
	protected String getEmptyMessage()
	{
		String msg = null;
		switch (mListType) {
			case 0:
				msg = TheApp.getContext().getString(R.string.label_no_groups);
				break;

			case 1:
				msg = TheApp.getContext().getString(R.string.label_no_events);
				break;

			default:
				msg = super.getEmptyMessage();
				break;
		}

		return msg;
	}

	/**
	 * The groups list always shows content when empty, while the events list does so only for
	 * another user's events.
	 */
	@Override
	protected boolean shouldShowContentOnEmpty()
	{
		return mListType == 0 || (mListType == 1 && userId != null);
	}

	/**
	 * Routes an empty list through onDataLoaded, so the adapter is cleared and a count of 0
	 * reaches the activity before the empty text is updated.
	 */
	@Override
	protected void onEmptyLoaded()
	{
		onDataLoaded(new ArrayList<CommunityAdapter.CommunityHolder>());
		updateEmptyText();
	}

	/**
	 * The count reported to a CommunityCountersListener activity is read from the adapter after
	 * setItems, so it equals the number of items kept by convertData or getItems2.
	 */
	@Override
	protected void onDataLoaded(Object items)
	{
		((CommunityAdapter)adapter).setItems((ArrayList<CommunityAdapter.CommunityHolder>)items);

		Activity activity = getActivity();
		if (activity != null && activity instanceof CommunityCountersListener) {
			switch (mListType) {
				case 0:
					((CommunityCountersListener)activity).onGroupsCount(adapter.getItemCount());
					break;

				case 1:
					((CommunityCountersListener)activity).onEventsCount(adapter.getItemCount());
					break;
			}
		}
	}

	@Override
	protected void onMoreDataLoaded(Object items)
	{
		((FriendsAdapter)adapter).addItems((ArrayList)items);

	}

	/**
	 * For the account's own events no reload is run; setModerated uses loadPage for that case
	 * instead.
	 */
	@Override
	protected void reload()
	{
		if (mListType == 1 && userId == null) {
			return;
		}

		super.reload();
	}

	@Override
	protected String getMoreRequestTag()
	{
		return null;
	}

	/**
	 * For events, the holder is placed by addSorted using now in seconds. A label is then inserted
	 * at index 0 if the event is upcoming, or appended if it is past. This relies on
	 * sectionHeaders, which exists only after onActivityCreated for list type 1.
	 */
	public void addCommunity(VKApiCommunityFull community)
	{
		if (mListType == 1) {
			// start dates are in seconds
			int now = (int)(TheApp.currentTimeMillis() / 1000);
			List<String> sections = sectionHeaders.getItems();
			((CommunityAdapter)adapter).addSorted(new CommunityAdapter.CommunityHolder(community), now);
			// Uses the same inclusive boundary as addSectionHeaders, so an event starting exactly
			// now counts as upcoming.
			if (community.start_date >= now) {
				sections.add(0, TheApp.getContext().getString(R.string.label_upcoming_events));
			} else {
				sections.add(TheApp.getContext().getString(R.string.label_past_events));
			}
		} else {
			((CommunityAdapter)adapter).addItems(Collections.singletonList(new CommunityAdapter.CommunityHolder(community)));
		}
	}

	/**
	 * For own lists this requests page 0 through loadPage. For another user's list it does
	 * nothing.
	 */
	public void loadIfEmpty()
	{
		if (userId == null) {
			loadPage(0, null);
		}
	}

	/**
	 * Clears the shown items, stores the flag and shows the loading state. It then refetches,
	 * using loadPage for own events because reload skips that case. getArguments must be non-null,
	 * as it is after newInstance.
	 */
	public void setModerated(boolean value)
	{
		moderated = value;
		((CommunityAdapter)adapter).setItems(null);
		// The flag is also written to the arguments, so onActivityCreated restores it when the fragment is
		// recreated.
		getArguments().putBoolean("args.moderated", moderated);
		setLoading(true);
		if (mListType == 1 && userId == null) {
			loadPage(0, null);
		} else {
			reload();
		}
	}

	/**
	 * Restores type, user id and moderated flag from the arguments. For events it also builds the
	 * header selection and a decoration bound to adapter and recyclerView, so labels are drawn
	 * with the rows.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		mListType = args.getInt("args.type");
		userId = args.getString("args.user_id");
		moderated = args.getBoolean("args.moderated");

		if (mListType == 1) {
			sectionHeaders = new ItemSelection();

			sectionDecoration = new ListDecorationBuilder()
					.setAdapter(adapter)
					.setRecyclerView(recyclerView)
					.setItemSelection(sectionHeaders)
					.build();
			recyclerView.addItemDecoration(sectionDecoration);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		LocalBroadcastManager.getInstance(TheApp.getContext()).unregisterReceiver(communityUpdateReceiver);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		IntentFilter filter = new IntentFilter("COMMUNITY_UPDATED");
		// Unregistered in onDetach, so community updates reach the adapter only between onAttach and onDetach.
		LocalBroadcastManager.getInstance(TheApp.getContext()).registerReceiver(communityUpdateReceiver, filter);
	}

	/**
	 * Forwards the event to a host activity implementing ListChangeListener; other activities are
	 * not told.
	 */
	@Override
	public void onPlaybackStarted()
	{
		Activity activity = getActivity();
		if (activity instanceof ListChangeListener) {
			((ListChangeListener)activity).onChanged();
		}
	}

	/**
	 * A host activity implementing this takes over item clicks from the default community screen
	 * launch.
	 */
	public interface CommunityClickListener
	{
		void onCommunityClick(int communityId);
	}

	public interface ListChangeListener
	{
		void onChanged();
	}
}
