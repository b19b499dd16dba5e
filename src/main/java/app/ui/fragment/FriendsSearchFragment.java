/*
 * Searches for users and acts on the one the user taps. The search runs locally over a friend list
 * passed in the arguments or a NewsStorage query, or on the server with extended filters (photo,
 * online, age, sex, relationship, country, city). The factory methods pack everything into the
 * arguments bundle, and onActivityCreated reads it back and configures the views found in
 * onCreateView. getItems2 serves local matches, while getMainRequestTag and getMoreRequestTag
 * start server pages whose responses arrive in showResult, which appends them to the adapter and
 * advances its offset. A label list kept parallel to the users is passed through setSelectedItems
 * and getSelectedItems.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.welvevik.vkfree.ui.view.ArrowDrawable;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiCity;
import com.vk.sdk.api.model.VKApiCountry;
import com.vk.sdk.api.model.VKApiFriendsSearch;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

import app.newsfeed.BaseAdapter2;
import app.newsfeed.FriendsAdapter;
import api.ApiRequests;
import api.IntentFactory;
import net.ApiRequest;
import util.IoUtils;
import util.Logger;

public class FriendsSearchFragment extends BaseListFragment<VKUsersArray> {

	/**
	 * Action codes read from args.action. They choose what a tap does in adapterListener, and only
	 * ACTION_SELECT_FRIENDS offers the extended search panel and its filters.
	 */
	private static final int ACTION_SELECT_FRIENDS = 0;
	private static final int ACTION_FORWARD_MESSAGE = 1;
	private static final int ACTION_SELECT_FRIEND = 3;

	/**
	 * Request codes for the country and city pickers, matched again in onActivityResult.
	 */
	private static final int REQUEST_SELECT_COUNTRY = 0;
	private static final int REQUEST_SELECT_CITY = 1;

	/**
	 * When non-null, getItems2 filters the in-memory friends list instead of querying NewsStorage.
	 */
	private String userId;
	/**
	 * Read from the arguments once and then removed from the bundle in onActivityCreated.
	 */
	private ArrayList<VKApiUserFull> friends;
	/**
	 * When false, both request-tag methods return null, so no server request is ever built.
	 */
	private boolean globalSearch;
	private int action;
	private VKList<VKApiMessage> forwardMessages;
    private ArrayList<AuthorHolder> forwardAuthors;
	private VKAttachments attachments;
	/**
	 * -1 means no sex filter in getItems2. The value is also handed unchanged to
	 * NewsStorage.queryFriends and ApiRequests.searchFriends.
	 */
	private int sex;
	private String searchText;
	private Uri file;
	private int groupId;

    private ArrayList<Uri> photos;

    private AppCompatTextView extendedSearchButton;
	private View extendedSearchLayout;
	private View extendedSearchOption;
	private AppCompatCheckBox photoCheckBox;
	private AppCompatCheckBox onlineCheckBox;
	private Spinner ageFromSpinner;
	private Spinner ageToSpinner;
	private Spinner sexSpinner;
	private Spinner relationshipSpinner;
	private TextView countryView;
	private TextView cityView;
	/**
	 * A null country or city, or one with id 0, counts as no filter in isSearchRequired and
	 * buildSearchUrl.
	 */
	private VKApiCountry country;
	private VKApiCity city;
	private ArrayAdapter<CharSequence> maleRelationAdapter;
	private ArrayAdapter<CharSequence> femaleRelationAdapter;
	/**
	 * loadThemeTextColor sets either textColorStateList or textColor, depending on how the theme
	 * attribute resolves; the posted runnable prefers the state list when it is set.
	 */
	private ColorStateList textColorStateList;
	private int textColor;

	/**
	 * Only onUserClick does anything; long clicks, count changes and selection clearing are
	 * ignored.
	 */
	private FriendsAdapter.UserSelectionListener adapterListener = new FriendsAdapter.UserSelectionListener() {

		@Override
		public void onUserLongClick(VKApiUserFull user) {
		}

		@Override
		public void onUserClick(VKApiUserFull user) {
			if (action == ACTION_SELECT_FRIENDS) {
				Intent data = IntentFactory.createProfileIntent(user);
				startActivity(data);
            } else if (action == ACTION_FORWARD_MESSAGE) {
                // Hands the forwarded messages, authors, attachments, text, photos and file to the
                // chosen user's dialog, then finishes the host so the picker does not stay on the
                // back stack.
                Intent intent = IntentFactory.createForwardIntent(user, forwardMessages, forwardAuthors, attachments, searchText, photos, file);
				startActivity(intent);
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			} else if (action == ACTION_SELECT_FRIEND) {
				Activity activity = getActivity();
				if (activity != null) {
					// Returns the picked user to the caller both as the "user_id" extra and as the
					// whole "user" object.
					Intent data = new Intent();
					data.putExtra("user_id", user.id);
					data.putExtra("user", user);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			}
		}

		@Override
		public void onCountChanged(int count) {
		}

		@Override
		public void onClearSelection() {
		}
	};

	/**
	 * Copies the response into a new list and builds one friends label per user for
	 * setSelectedItems. A null response yields null, not an empty list.
	 */
	@Override
	protected ArrayList<VKApiUserFull> convertData(VKUsersArray response) {
		if (response == null) {
			return null;
		}
		ArrayList<VKApiUserFull> users = new ArrayList<>();
		ArrayList<String> selectedItems = new ArrayList<>();

		String label = TheApp.getContext().getString(R.string.title_friends);
		for (VKApiUserFull owner : response) {
			users.add(owner);
			selectedItems.add(label);
		}

		// The comparator orders by last_name and treats any pair with a missing last name as
		// equal.
		Collections.sort(response, new Comparator<VKApiUserFull>() {
			@Override
			public int compare(VKApiUserFull o1, VKApiUserFull o2) {
				if (o1.last_name != null && o2.last_name != null) {
					return o1.last_name.compareTo(o2.last_name);
				}
				return 0;
			}
		});

		setSelectedItems(selectedItems);

		return users;
	}

	/**
	 * Hides the filter panel and resets the toggle arrow to point down; reload calls this so every
	 * reload starts collapsed.
	 */
	public void collapseExtendedSearch() {
		extendedSearchLayout.setVisibility(View.GONE);
		extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_down_svg, 0);
	}

	@Override
	protected BaseAdapter2 createAdapter() {
		return new FriendsAdapter(getActivity(), adapterListener, false, getStatusColor());
	}

	/**
	 * Local search path. Returns null when there is no query or when extended filters are set,
	 * because those cases are served by the server requests.
	 */
	@Override
	protected ArrayList<VKApiUserFull> getItems2() {
		//noinspection UnusedAssignment
		Cursor cursor = null;
		ArrayList<VKApiUserFull> users = null;
		String constraint = getSearchQuery();
		if (constraint == null || isSearchRequired()) {
			return users;
		}

        users = new ArrayList<>();
        ArrayList<String> selectedItems = new ArrayList<>();

		String label = TheApp.getContext().getString(R.string.title_friends);
		if (userId != null) {
			// A recreated fragment has no friends list, because onActivityCreated removes it from
			// the arguments; this returns null rather than an empty list.
			if (friends == null) {
				return null;
			}

			for (VKApiUserFull friend : friends) {
				// String.contains is case-sensitive, so "An" matches "Anna" but not "anna".
				// Friends without fields JSON are skipped because the result item is rebuilt from
				// it.
				if (friend.full_name != null && friend.full_name.contains(constraint) && friend.fields != null) {
					if (sex != -1 && friend.sex != sex) {
						continue;
					}

					try {
						// Building a new object from the JSON means setting mIsSpecialId leaves
						// the items of the argument list untouched.
						VKApiUserFull arrayItem = new VKApiUserFull(friend.fields);
						arrayItem.mIsSpecialId = true;
						users.add(arrayItem);
						selectedItems.add(label);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				cursor = NewsStorage.queryFriends(constraint, sex);
				// A null or empty cursor leaves the list empty, so the method returns an empty
				// list rather than null.
				if (cursor != null && cursor.moveToFirst()) {
					Logger.logValue(128, "LoadCursorAsyncTask from database, count", cursor.getCount());
					do {
						VKApiUserFull user = NewsStorage.readUser(cursor);
						user.mIsSpecialId = true;
						users.add(user);
						selectedItems.add(label);
					} while (cursor.moveToNext());
				}
			} finally {
				// Runs in finally, so the cursor is closed even if readUser throws partway
				// through.
				IoUtils.closeQuietly(cursor);
			}
		}
		setSelectedItems(selectedItems);
		return users;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_search;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		extendedSearchButton = (AppCompatTextView) layout.findViewById(R.id.btn_extended_search);
		extendedSearchLayout = layout.findViewById(R.id.layout_extended_search);
		extendedSearchOption = layout.findViewById(R.id.extended_search_option);
		extendedSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing refreshes the list through updateView, and expanding shows the
				// keyboard; the arrow icon is flipped each way to match.
				if (extendedSearchLayout.getVisibility() == View.VISIBLE) {
					extendedSearchLayout.setVisibility(View.GONE);
					extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_down_svg, 0);
					updateView();
				} else {
					extendedSearchLayout.setVisibility(View.VISIBLE);
					extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_up_svg, 0);
					showKeyboard();
				}
			}
		});

		ageFromSpinner = (Spinner) layout.findViewById(R.id.spinner_age_from);
		ageToSpinner = (Spinner) layout.findViewById(R.id.spinner_age_to);
		relationshipSpinner = (Spinner) layout.findViewById(R.id.spinner_relationship);
		sexSpinner = (Spinner) layout.findViewById(R.id.spinner_sex);
		countryView = (TextView) layout.findViewById(R.id.spinner_country);
		// The country picker starts hidden, while the city picker stays clickable.
		countryView.setVisibility(View.GONE);
		cityView = (TextView) layout.findViewById(R.id.spinner_city);
		countryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(IntentFactory.createCountrySelectIntent(), REQUEST_SELECT_COUNTRY);
			}
		});
		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(IntentFactory.createCitySelectIntent(0), REQUEST_SELECT_CITY);
			}
		});

		photoCheckBox = (AppCompatCheckBox) layout.findViewById(R.id.checkbox_photo);
		// setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws nothing useful until
		// bounds are set, so each checkbox gets its own drawable sized to its intrinsic
		// dimensions.
		Drawable d = new ArrowDrawable(getActivity());
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		photoCheckBox.setCompoundDrawables(null, null, d, null);
		onlineCheckBox = (AppCompatCheckBox) layout.findViewById(R.id.checkbox_online);
		d = new ArrowDrawable(getActivity());
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		onlineCheckBox.setCompoundDrawables(null, null, d, null);

		return layout;
	}

	/**
	 * A follow-up page is appended to the adapter, while onDataLoaded below replaces its items.
	 */
	@Override
	protected void onMoreDataLoaded(Object data) {
		((FriendsAdapter) adapter).addItems((ArrayList<VKApiUserFull>) data);
	}

	@Override
	protected void onDataLoaded(Object data) {
		((FriendsAdapter) adapter).setItems((ArrayList<VKApiUserFull>) data);
	}

	@Override
	protected void reload() {
		super.reload();
		collapseExtendedSearch();
		System.out.println("FriendsSearchFragment.init()");
	}

	/**
	 * Returns null for a non-global search. With filters set, the server user search starts at
	 * offset 0; otherwise the friends search starts at offset 0 with a page of 20.
	 */
	@Override
	public String getMainRequestTag(boolean isRefresh) {
		if (!globalSearch) {
			return null;
		}

		if (isSearchRequired()) {
			// search on Server
			return buildSearchUrl(0);
		} else {
			final String query = getSearchQuery();
			return ApiRequests.searchFriends(query, 0, 20, sex, commandReceiver);
		}
	}

	/**
	 * Continues from the adapter's current offset. With an empty query and no filters it returns
	 * null, so no further page is requested.
	 */
	@Override
	public String getMoreRequestTag() {
		final String query = getSearchQuery();
		String requestTag = null;
		if (globalSearch) {
			if (isSearchRequired()) {
				// search on Server
				requestTag = buildSearchUrl(((FriendsAdapter) adapter).getOffset());
			} else if (!TextUtils.isEmpty(query)) {
				requestTag = ApiRequests.searchFriends(query, ((FriendsAdapter) adapter).getOffset(), 20, sex, commandReceiver);
			}
		}
		return requestTag;
	}

	@Override
	protected void clearSelection() {
		super.clearSelection();
		((FriendsAdapter) adapter).clear();
	}

	/**
	 * Returns false for every action except ACTION_SELECT_FRIENDS, so the spinners, which only
	 * that action gives adapters, are never read otherwise. Position 0 of each spinner is its
	 * placeholder, so selecting "from" position 3 alone makes this true.
	 */
	@Override
	protected boolean isSearchRequired() {
		if (action != 0) {
			return false;
		}

		return (photoCheckBox.isChecked() || onlineCheckBox.isChecked() ||
				ageFromSpinner.getSelectedItemPosition() > 0 || ageToSpinner.getSelectedItemPosition() > 0 || sexSpinner.getSelectedItemPosition() > 0 || (country != null && country.id > 0) || (city != null && city.id > 0) || relationshipSpinner.getSelectedItemPosition() > 0);
	}

	@Override
	public void onRequestError(String requestTag, ExceptionWithErrorCode exceptionWithErrorCode, ApiRequest<?> request) {
		super.onRequestError(requestTag, exceptionWithErrorCode, request);
	}

	@Override
	public void showResult(String requestTag, Object res) {
		// Drops a response whose tag matches neither the current main nor the current more
		// request, for example one from a query the user has since replaced.
		if (!TextUtils.equals(requestTag, moreRequestTag) && !TextUtils.equals(requestTag, mainRequestTag)) {
			return;
		}

		moreRequestTag = null;
		// Results are only added while there is a query or an active filter. Otherwise the
		// response is discarded and just the loading flag is reset.
		if (!TextUtils.isEmpty(getSearchQuery()) || isSearchRequired()) {
			ArrayList<VKApiUserFull> users = new ArrayList<>();
			List<String> selectedItems;
			String label;
			int dataSize = 0;
			int totalCount = 0;
			// A friends-search response adds its profiles and its search list, but only the search
			// list counts toward offset and totalCount. For example, 3 profiles and 20 search hits
			// add 23 rows and move the offset by 20.
			if (res instanceof VKApiFriendsSearch) {
				// global search response
				VKApiFriendsSearch search = (VKApiFriendsSearch)res;

				if (search.profiles != null) {
					users.addAll(search.profiles);
				}

				if (search.search != null) {
					dataSize = search.search.size();
					totalCount = search.search.getCount();
					users.addAll(search.search);
				}
			} else {
				// search on server response
				VKUsersArray array = (VKUsersArray) res;
				if (array != null) {
					dataSize = array.size();
					totalCount = array.getCount();
				}
				users.addAll(array);
			}

			if (users.size() > 0) {
				// Labels are appended to the existing list one per new user, so they stay aligned
				// with the items addItems appends.
				selectedItems = getSelectedItems();
				label = TheApp.getContext().getString(R.string.label_global_search);

				for (VKApiUserFull user : users) {
					selectedItems.add(label);
				}

				((FriendsAdapter) adapter).addItems(users);
				FriendsAdapter friendsAdapter = (FriendsAdapter) adapter;
				// The next getMoreRequestTag call starts from this advanced offset.
				friendsAdapter.setOffset(friendsAdapter.getOffset() + dataSize);
				friendsAdapter.setTotalCount(totalCount);
			}

			updateEmptyText();
			setLoading(false);
			loadingInProgress = false;
		} else {
			loadingInProgress = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		userId = getArguments().getString("args.user_id");
		groupId = getArguments().getInt("args.group_id", 0);
		friends = getArguments().getParcelableArrayList("args.friends");
		// Removing the list means it is not saved with the fragment state, so after recreation
		// friends is null.
		getArguments().remove("args.friends");
		globalSearch = getArguments().getBoolean("args.global_search");
		boolean isExtendedSearch = getArguments().getBoolean("args.is_extended");
		action = getArguments().getInt("args.action");
		forwardMessages = getArguments().getParcelable("args.fwd_messages");
		attachments = getArguments().getParcelable("args.attachments");
		// A missing sex argument becomes -1, meaning no filter.
		sex = getArguments().getInt("args.sex", -1);
		searchText = getArguments().getString("args.text");
		file = getArguments().getParcelable("args.file");
		photos = getArguments().getParcelableArrayList("args.photos");
		forwardAuthors = (ArrayList<AuthorHolder>) getArguments().getSerializable("args.fwd_messages_authors");

		// The extended search option is shown only for ACTION_SELECT_FRIENDS.
		if (action == ACTION_SELECT_FRIENDS) {
			extendedSearchOption.setVisibility(View.VISIBLE);
		} else {
			extendedSearchOption.setVisibility(View.GONE);
		}

		// The filter spinners get adapters only for ACTION_SELECT_FRIENDS, which is also the only
		// action for which isSearchRequired reads them.
		if (action == ACTION_SELECT_FRIENDS) {
			//noinspection ConstantConditions
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.entries_sex_search, R.layout.spinner_simple_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sexSpinner.setAdapter(adapter);
            //noinspection ConstantConditions
            maleRelationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.entries_relation_male, R.layout.spinner_simple_item);
            maleRelationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //noinspection ConstantConditions
            femaleRelationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.entries_relation_female, R.layout.spinner_simple_item);
            femaleRelationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			ArrayList<CharSequence> fromList = new ArrayList<>();
			fromList.add(TheApp.getContext().getString(R.string.label_friends_search_from));
			ArrayList<CharSequence> toList = new ArrayList<>();
			toList.add(TheApp.getContext().getString(R.string.label_friends_search_to));
			// Entry 0 of each list is the placeholder and entry p is age p + 13, covering ages 14
			// to 79; buildSearchUrl reverses this, so position 1 gives 14 and position 66 gives
			// 79.
			for (int i = 14; i < 80; i++) {
				fromList.add(TheApp.getContext().getString(R.string.label_friends_search_from_num, i));
				toList.add(TheApp.getContext().getString(R.string.label_friends_search_to_num, i));
			}
			//noinspection ConstantConditions
			adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_simple_item, fromList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ageFromSpinner.setAdapter(adapter);
			//noinspection ConstantConditions
			adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_simple_item, toList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ageToSpinner.setAdapter(adapter);

            // The relationship list starts with the male wording and is swapped by
            // sexSelectedListener when the sex choice changes.
            sexSpinner.setOnItemSelectedListener(sexSelectedListener);
            relationshipSpinner.setAdapter(maleRelationAdapter);
			loadThemeTextColor();
			// When opened in extended mode, the panel is expanded straight away with the arrow
			// pointing up and the keyboard shown.
			if (isExtendedSearch) {
				extendedSearchLayout.setVisibility(View.VISIBLE);
				extendedSearchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_list_up_svg, 0);
				showKeyboard();
			}
		}
	}

	/**
	 * With resolveRefs false, an attribute that points to a resource stays TYPE_REFERENCE and is
	 * loaded as a color state list; any other value is taken as a color int. Called on setup and
	 * after each country or city pick.
	 */
	private void loadThemeTextColor() {
		TypedValue tv = new TypedValue();
		//noinspection ConstantConditions
		getActivity().getTheme().resolveAttribute(R.attr.themeTextColor, tv, false);
		if (tv.type == TypedValue.TYPE_REFERENCE) {
			// это id ресурса из values файла темы
			textColorStateList = TheApp.getContext().getResources().getColorStateList(tv.data);
		} else {
			// это цвет
			textColor = tv.data;
		}

		//noinspection ConstantConditions
		loadingView.post(new Runnable() {
			// Posted to loadingView so it runs on the UI thread after the current pass. With a
			// city set, both views use the theme color and the city shows its title. Without one,
			// both show the gray "none" text.
			@Override
			public void run() {
				if (city != null) {
					if (textColorStateList != null) {
						countryView.setTextColor(textColorStateList);
					} else {
						countryView.setTextColor(textColor);
					}
					cityView.setEnabled(true);
					if (city != null) {
						if (textColorStateList != null) {
							cityView.setTextColor(textColorStateList);
						} else {
							cityView.setTextColor(textColor);
						}
						cityView.setText(city.title);
					} else {
						cityView.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
						cityView.setText(R.string.label_select_none);
					}
				} else {
					countryView.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
					countryView.setText(R.string.label_select_none);
					cityView.setEnabled(true);
					cityView.setTextColor(TheApp.getContext().getResources().getColor(R.color.gray_ca));
					cityView.setText(R.string.label_select_none);
				}
			}
		});
	}

	/**
	 * Only successful country or city picks are handled here; every other result goes to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_SELECT_COUNTRY || requestCode == REQUEST_SELECT_CITY) && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				int id = data.getIntExtra("extra.id", 0);
				String title = data.getStringExtra("extra.title");

				if (requestCode == REQUEST_SELECT_COUNTRY) {
					// id == 0 - special id for NONE
					if (id == 0) {
						country = null;
					} else {
						country = new VKApiCountry();
						country.id = id;
						// A newly chosen country, or clearing it, always clears the city below.
						country.title = title;
					}
					// clear City
					city = null;
				} else {
					// on City selected
					if (id == 0) {
						city = null;
					} else {
						city = new VKApiCity();
						city.id = id;
						city.title = title;
					}
				}
				// Refreshes the country and city texts and colors for the new choice, then brings
				// the keyboard back for the query field.
				loadThemeTextColor();
				showKeyboard();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Posts to loadingView so the visibility change happens on the UI thread; it does nothing
	 * before the view exists.
	 */
	@Override
	protected void setLoading(final boolean isLoading) {
		if (loadingView == null) {
			return;
		}

		loadingView.post(() -> updateLoadingViews(isLoading));
	}

	/**
	 * The full-screen progress appears only while the adapter is empty, and is hidden only when no
	 * follow-up page request is pending. The load-more footer is hidden whenever loading stops.
	 */
	private void updateLoadingViews(boolean isLoading) {
		if (isLoading) {
			// Loading is visible
			if (adapter.getItemCount() == 0) {
				// on first run (empty adapter) show special progress
				if (emptyTextView != null) {
					emptyTextView.setVisibility(View.GONE);
				}
				if (loadingView == null) {
					return;
				}
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			// Loading is not visible
			if (loadingView != null && moreRequestTag == null) {
				loadingView.setVisibility(View.GONE);
			}
			if (loadingMoreView != null) {
				loadingMoreView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns the filter controls into server parameters for one page of 20 users. Age positions are
	 * shifted by 13 and 0 means unset. Sex and relationship pass their raw spinner positions. A
	 * missing country or city becomes id 0.
	 */
	private String buildSearchUrl(int offset) {
		String q = getSearchQuery();

		boolean has_photo = photoCheckBox.isChecked();
		boolean online = onlineCheckBox.isChecked();
		int from_age = ageFromSpinner.getSelectedItemPosition() > 0 ? ageFromSpinner.getSelectedItemPosition() + 13 : 0;
		int to_age = ageToSpinner.getSelectedItemPosition() > 0 ? ageToSpinner.getSelectedItemPosition() + 13 : 0;
		int sex = sexSpinner.getSelectedItemPosition();
		int country_id = country != null ? country.id : 0;
		int city_id = city != null ? city.id : 0;
		int status = relationshipSpinner.getSelectedItemPosition();

        return ApiRequests.searchUsers(q, groupId, has_photo, online,
                to_age, from_age, status, country_id, city_id,
                sex, offset, 20, commandReceiver);
	}

	/**
	 * Packs every argument under the keys that onActivityCreated reads back.
	 */
	private static FriendsSearchFragment newInstance(String userId, String groupId, ArrayList<VKApiUserFull> friends, boolean globalSearch,
                                                     int action, VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> forwardAuthors, VKAttachments attachments,
                                                     int sex, String text, Uri file, ArrayList<Uri> photos, boolean isExtendedSearch) {
		Logger.debug("FriendsSearchFragment newInstance()");

		FriendsSearchFragment friendsSearchFragment = new FriendsSearchFragment();
		Bundle args = new Bundle();
		args.putString("args.user_id", userId);
		args.putString("args.group_id", groupId);
		args.putParcelableArrayList("args.friends", friends);
		args.putBoolean("args.global_search", globalSearch);
		args.putInt("args.action", action);
		args.putParcelable("args.fwd_messages", forwardMessages);
		args.putSerializable("args.fwd_messages_authors", forwardAuthors);
		args.putParcelable("args.attachments", attachments);
		args.putInt("args.sex", sex);
		args.putString("args.text", text);
        args.putParcelableArrayList("args.photos", photos);
		args.putParcelable("args.file", file);
		args.putBoolean("args.is_extended", isExtendedSearch);

		friendsSearchFragment.setArguments(args);

		return friendsSearchFragment;
	}

	/**
	 * Keeps the given sex filter and never opens the extended panel; the group argument is null.
	 */
	public static FriendsSearchFragment newInstanceWithSex(String userId, ArrayList<VKApiUserFull> friends, boolean globalSearch,
                                                      int action, VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> forwardAuthors, VKAttachments attachments,
                                                      int sex, String text, Uri file, ArrayList<Uri> photos) {
		return newInstance(userId, null, friends, globalSearch, action, forwardMessages, forwardAuthors, attachments, sex, text, file, photos, false);
	}

	/**
	 * Uses sex -1, meaning no sex filter, and lets the caller choose whether the panel opens
	 * expanded.
	 */
	public static FriendsSearchFragment newInstanceWithExtended(String userId, ArrayList<VKApiUserFull> friends, boolean globalSearch,
                                                                int action, VKList<VKApiMessage> forwardMessages, ArrayList<AuthorHolder> forwardAuthors, VKAttachments attachments,
                                                                String text, Uri file, ArrayList<Uri> photos, boolean isExtendedSearch) {
		return newInstance(userId, null, friends, globalSearch, action, forwardMessages, forwardAuthors, attachments, -1, text, file, photos, isExtendedSearch);
	}

	/**
	 * Attached to sexSpinner in onActivityCreated, only for ACTION_SELECT_FRIENDS.
	 */
	private AdapterView.OnItemSelectedListener sexSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int firstVisibleItem, long id) {
			// Sex position 1 uses the female relationship wording and any other position uses the
			// male one. Replacing the adapter resets the relationship choice.
			relationshipSpinner.setAdapter(firstVisibleItem == 1 ? femaleRelationAdapter : maleRelationAdapter);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
}
