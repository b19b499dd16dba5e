/*
 * Shows a community profile screen. newInstance puts the community into the arguments.
 * onActivityCreated reads it back and starts requestCommunity, and onSuccess, when the request id
 * matches, replaces mCommunity with the response, tells the host activity and fills every view
 * through showCommunity. The host activity supplies the header gap and a scroll offset in
 * onAttach; these shift the gap view, the loading view and the refresh indicator, and the offset
 * is restored once after the first load. Views are bound in onCreateView and must exist before any
 * response arrives; pull-to-refresh and refresh() send the same request again.
 */
package app.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.ui.view.ScrollViewExt;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiUser;

import api.ApiRequests;
import api.IntentFactory;

import app.ui.fragment.BaseProfileFragment;

import util.ClipboardUtils2;
import util.HeaderScrollCallback;
import util.Logger;
import util.Refreshable;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.ApiRequest;

/**
 * Fields used here but not declared, such as mScrollView, mLoading, mStatus and commandReceiver,
 * come from the base class. The base class also calls the hook overrides below, and each of them
 * dereferences mCommunity.
 */
public class ProfileCommunityFragment extends BaseProfileFragment implements Refreshable {
    /**
     * Bundle key under which newInstance stores the community and onActivityCreated reads it back.
     */
    private static String ARG_COMMUNITY = "arg.community";

    /**
     * Community being shown. It is null until onActivityCreated reads the arguments, and each
     * matching onSuccess replaces it with the response, so every hook that reads it needs one of
     * those to have run first.
     */
    private VKApiCommunityFull mCommunity;

    private TextView mNameView;
    private TextView mLocation;
    private TextView mSubtitleView;
    private TextView mDescription;
    private TextView mEventDate;
    private TextView mVkIdValue;
    private TextView mSiteValue;

    private View mSubscribersLink;
    private TextView mSubscribersCount;
    private View mTopicsLink;
    private TextView mTopicsCount;
    private View mVideosLink;
    private TextView mVideosCount;
    private View mDocsLink;
    private TextView mDocsCount;
    private View mLinksLink;
    private TextView mLinksCount;
    private View mStoriesLink;
    private TextView mStoriesCount;

    private ViewGroup mRelatedContainer;

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Id of the latest community request. A new request overwrites it, so a response to an older
     * request no longer matches and is ignored by onSuccess and onError.
     */
    private String mRequestRelated;

    private View mGap;

    private View mDescriptionSection;

    private View mSectionMainSeparator;
    private View mSectionMainTitle;
    private View mSectionContacts;
    private View mSectionContactsTitle;
    private View mSectionOtherSeparator;
    private View mSectionOtherTitle;

    /**
     * Height of the host's header that overlaps the content. It comes from the host in onAttach,
     * or from saved state, which overrides it in onActivityCreated.
     */
    private int mHeaderBarGap;
    /**
     * Scroll position to restore after the first successful load; onSuccess resets it to 0 so
     * later refreshes do not jump.
     */
    private int mScrollToY;

    /**
     * Held weakly so the fragment does not keep the host activity reachable; it is cleared to null
     * on the fragment's side only if the activity is collected.
     */
    private WeakReference<CommunityListener> mListener;

    /**
     * Implemented by a host activity that wants the full community each time a load succeeds.
     */
    public interface CommunityListener {
        void onCommunityLoaded(VKApiCommunityFull community);
    }

    /**
     * Click handler that starts one fixed intent. A null intent makes the click do nothing, and a
     * missing activity for the intent is not caught here.
     */
    static class IntentClickListener implements View.OnClickListener {
        Intent mIntent;

        public IntentClickListener(final Intent intent) {
            mIntent = intent;
        }

        @Override
        public void onClick(final View v) {
            if (mIntent != null) {
                v.getContext().startActivity(mIntent);
            }
        }
    }

    /**
     * The community goes into the arguments so the fragment can be recreated with it;
     * onActivityCreated later reads it back as a full community.
     */
    public static ProfileCommunityFragment newInstance(final VKApiCommunity community) {
        ProfileCommunityFragment fragment = new ProfileCommunityFragment();
        Bundle args = new Bundle();
        Logger.log("ProfileCommunityFragment newInstance()");
        args.putParcelable(ARG_COMMUNITY, community);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Base-class hook answering from the latest loaded community.
     */
    @Override
    protected boolean isAdmin() {
        return mCommunity.is_admin;
    }

    @Override
    protected VKApiAudio getStatusAudio() {
        return mCommunity.status_audio;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The scroll view stays invisible until setLoading(false) runs after the first response or
        // error.
        View rootView = inflater.inflate(R.layout.fragment_profile_community, container, false);

        ScrollViewExt scroll = (ScrollViewExt) rootView.findViewById(R.id.profile_scroll);
        // Scroll changes come back to onScrollChanged, which forwards them to the host header.
        scroll.setListener(this);
        scroll.setVisibility(View.INVISIBLE);
        mScrollView = scroll;

        mLoading = rootView.findViewById(R.id.loading);

        mSectionMainSeparator = rootView.findViewById(R.id.profile_section_main_separator);
        mSectionMainTitle = rootView.findViewById(R.id.profile_section_main_title);
        mSectionContacts = rootView.findViewById(R.id.profile_section_contacts_separator);
        mSectionContactsTitle = rootView.findViewById(R.id.profile_section_contacts_title);
        mSectionOtherSeparator = rootView.findViewById(R.id.profile_section_other_separator);
        mSectionOtherTitle = rootView.findViewById(R.id.profile_section_other_title);

        mNameView = (TextView) rootView.findViewById(R.id.profile_name);
        mSubtitleView = (TextView) rootView.findViewById(R.id.profile_subtitle);

        mStatus = (TextView) rootView.findViewById(R.id.profile_status);

        mDescriptionSection = rootView.findViewById(R.id.profile_section_description);
        mDescription = (TextView) rootView.findViewById(R.id.profile_section_description_value);

        mLocation = (TextView) rootView.findViewById(R.id.profile_location_value);
        mEventDate = (TextView) rootView.findViewById(R.id.profile_event_date);
        mVkIdValue = (TextView) rootView.findViewById(R.id.profile_vk_id_value);
        mSiteValue = (TextView) rootView.findViewById(R.id.profile_site_value);

        // Each link row is the same included item with a count view and a label view. The labels
        // are fixed here; counts, click targets and visibility are set in showCommunity.
        mSubscribersLink = rootView.findViewById(R.id.profile_link_subscribers);
        mSubscribersCount = (TextView) mSubscribersLink.findViewById(R.id.profile_link_item_count);
        TextView textView = (TextView) mSubscribersLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.profile_link_subscribers);

        mTopicsLink = rootView.findViewById(R.id.profile_link_topics);
        mTopicsCount = (TextView) mTopicsLink.findViewById(R.id.profile_link_item_count);
        textView = (TextView) mTopicsLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.profile_link_topics);

        mVideosLink = rootView.findViewById(R.id.profile_link_videos);
        mVideosCount = (TextView) mVideosLink.findViewById(R.id.profile_link_item_count);
        textView = (TextView) mVideosLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.profile_link_videos);

        mStoriesLink = rootView.findViewById(R.id.profile_link_stories);
        mStoriesCount = (TextView) mStoriesLink.findViewById(R.id.profile_link_item_count);
        textView = (TextView) mStoriesLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.label_profile_black_user_stories);

        mDocsLink = rootView.findViewById(R.id.profile_link_documents);
        mDocsCount = (TextView) mDocsLink.findViewById(R.id.profile_link_item_count);
        textView = (TextView) mDocsLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.profile_link_documents);

        mLinksLink = rootView.findViewById(R.id.profile_link_links);
        mLinksCount = (TextView) mLinksLink.findViewById(R.id.profile_link_item_count);
        textView = (TextView) mLinksLink.findViewById(R.id.profile_link_item_label);
        textView.setText(R.string.profile_link_links);

        // Holds one inflated row per contact; showCommunity clears and refills it on every load.
        mRelatedContainer = (ViewGroup) rootView.findViewById(R.id.profile_contacts_container);

        // Spacer whose height is set to the header gap so content starts below the host's header.
        mGap = rootView.findViewById(R.id.header_bar_gap);

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        return rootView;
    }

    @Override
    protected String getStatus() {
        return mCommunity.status;
    }

    @Override
    protected int getCommunityId() {
        return mCommunity.id;
    }

    /**
     * Reloads the same way as pull-to-refresh, hiding the content behind the loading view until
     * the response.
     */
    @Override
    public void refresh() {
        requestCommunity();
    }

    /**
     * Changes only the local copy; the next load replaces it with whatever the server returns.
     */
    @Override
    protected void setStatus(final String status) {
        mCommunity.status = status;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the gap is saved; the scroll offset is read from the host again in onAttach.
        outState.putInt("mHeaderBarGap", mHeaderBarGap);
    }

    /**
     * Passes the new vertical position and the change since the last call; for example, t=120 and
     * oldt=100 give onHeaderScrolled(120, 20).
     */
    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        FragmentActivity a = getActivity();
        if (a instanceof HeaderScrollCallback) {
            ((HeaderScrollCallback) a).onHeaderScrolled(t, t - oldt);
        }
    }

    /**
     * The base class handles the error first; loading ends here only for this fragment's own
     * community request.
     */
    @Override
    public void onError(final String requestId, final ExceptionWithErrorCode ex, final ApiRequest<?> request) {
        super.onError(requestId, ex, request);

        if (StringUtils.areEqual(mRequestRelated, requestId)) {
            setLoading(false);
        }
    }

    /**
     * The base class sees every response; only the one matching the latest community request
     * updates this screen.
     */
    @Override
    public void onSuccess(final String requestId, final Object results) {
        super.onSuccess(requestId, results);

        if (StringUtils.areEqual(mRequestRelated, requestId)) {
            mCommunity = (VKApiCommunityFull) results;
            // The weak reference may already be cleared, in which case nobody is told.
            final CommunityListener listener = mListener != null ? mListener.get() : null;
            if (listener != null) {
                listener.onCommunityLoaded(mCommunity);
            }
            // Fills the views before setLoading makes the scroll view visible, so stale content is
            // never shown.
            showCommunity();

            setLoading(false);

            // Posted so the scroll runs after the now-visible content has been laid out; scrolling
            // earlier could be clamped to the old, shorter height.
            if (mScrollToY > 0) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, mScrollToY);
                        mScrollToY = 0;
                    }
                });
            }
        }
    }

    /**
     * Runs after onAttach and onCreateView, so the host values and all views are already in place.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved gap replaces the one taken from the host in onAttach.
        if (savedInstanceState != null) {
            mHeaderBarGap = savedInstanceState.getInt("mHeaderBarGap");
        }

        // Must be set before requestCommunity below, which reads its id.
        mCommunity = (VKApiCommunityFull) getArguments().getParcelable(ARG_COMMUNITY);

        // With no gap the spacer keeps its layout defaults.
        if (mHeaderBarGap > 0) {
            if (mLoading != null) {
                // Centres the loading view in the visible part of the header gap; for example, gap
                // 200 and offset 80 give a shift of 60 (integer division).
                mLoading.setTranslationY((mHeaderBarGap - mScrollToY) / 2);
            }
            mGap.getLayoutParams().height = mHeaderBarGap;
            mGap.setVisibility(View.VISIBLE);
            mGap.requestLayout();
        }

        if (mSwipeRefresh != null) {
            // Moves the refresh spinner below the header so it is not drawn under it.
            mSwipeRefresh.setProgressTranslationY(mHeaderBarGap);
            mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestCommunity();
                }
            });
        }
        // The first load; the screen shows the loading view until it answers.
        requestCommunity();
    }

    /**
     * Uses the Activity overload of onAttach; both host interfaces are optional.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CommunityListener) {
            mListener = new WeakReference<>((CommunityListener) activity);
        }

        if (activity instanceof HeaderHost) {
            HeaderHost a = (HeaderHost) activity;
            // Read on every attach, so a recreated fragment takes the host's current header state.
            mHeaderBarGap = a.getHeaderBarGap();
            mScrollToY = a.getHeaderScrollOffset();
        }
    }

    /**
     * Used both to start and to end loading. The swipe spinner is stopped in both cases because
     * the full-screen loading view takes its place during a request.
     */
    @Override
    protected void setLoading(final boolean isLoading) {
        mScrollView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        if (mLoading != null) {
            mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Each call sends a new request and overwrites mRequestRelated, so only the newest response is
     * shown.
     */
    private void requestCommunity() {
        setLoading(true);

        mRequestRelated = ApiRequests.getCommunityById(mCommunity.id, commandReceiver);
    }

    /**
     * Rebuilds the whole profile from mCommunity. The three flags record whether any row in the
     * main, contacts or other section became visible, and they decide at the end whether each
     * section's separator and title are shown.
     */
    @SuppressLint({"StringFormatInvalid", "SimpleDateFormat"})
    private void showCommunity() {
        boolean hasMain = false;
        boolean hasContacts = false;
        boolean hasOther = false;

        if (mCommunity.name != null) {
            mNameView.setText(mCommunity.name);
            // For any other type the subtitle keeps whatever text it had before.
            switch (mCommunity.type) {
                case VKApiCommunity.Type.GROUP:
                    mSubtitleView.setText(mCommunity.is_closed == 1
                            ? R.string.label_profile_closed_group
                            : R.string.label_profile_open_group);
                    break;
                case VKApiCommunity.Type.PAGE:
                    mSubtitleView.setText(R.string.label_profile_public_page);
                    break;
                case VKApiCommunity.Type.EVENT:
                    mSubtitleView.setText(R.string.label_profile_event);
                    break;
                default:
                    break;
            }
            mNameView.setVisibility(View.VISIBLE);
            mSubtitleView.setVisibility(View.VISIBLE);
        } else {
            mNameView.setVisibility(View.GONE);
            mSubtitleView.setVisibility(View.GONE);
        }

        // The base class fills the status view from getStatus.
        updateStatus();

        if (mCommunity.city != null) {
            mLocation.setText(mCommunity.city.title);
            mLocation.setVisibility(View.VISIBLE);
            hasMain = true;
        } else {
            mLocation.setVisibility(View.GONE);
        }

        // Stays null when no date can be shown, which hides the date row below.
        DateFormat format = null;

        // The calendar starts at the current time, so any field a partial page date leaves unset
        // keeps today's value.
        Calendar c = Calendar.getInstance(getResources().getConfiguration().locale);
        if (mCommunity.start_date != 0L) {
            // public pages keep start_date as a YYYYMMDD number with optional parts
            if (mCommunity.type == VKApiCommunity.Type.PAGE) {
                // Splits the number into parts; for example, 20150312 gives year 2015, month 3 and
                // day 12, and 312 gives year 0, month 3 and day 12.
                int date = (int) mCommunity.start_date / 10000;
                int month = (int) mCommunity.start_date % 10000;
                int monthDay = month / 100;
                int day = month % 100;
                // The chosen format matches the parts present; a part stored as 0 is treated as
                // missing.
                if (day > 0 && monthDay > 0 && date > 0) {
                    // Calendar months count from 0, so month 3 becomes 2.
                    c.set(date, monthDay - 1, day);
                    String pattern = getString(R.string.event_full_date_format_no_time,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                    hasMain = true;
                } else if (day > 0 && monthDay > 0) {
                    c.set(Calendar.DAY_OF_MONTH, day);
                    c.set(Calendar.MONTH, monthDay - 1);
                    String pattern = getString(R.string.event_day_month_date_format,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                    hasMain = true;
                } else if (monthDay > 0 && date > 0) {
                    c.set(Calendar.MONTH, monthDay - 1);
                    c.set(Calendar.YEAR, date);
                    String pattern = getString(R.string.event_month_year_date_format,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                    hasMain = true;
                } else if (date > 0) {
                    c.set(Calendar.YEAR, date);
                    String pattern = getString(R.string.event_year_date_format,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                    hasMain = true;
                }
            } else {
                // Other community types store start_date as seconds since the epoch, hence the
                // multiplication by 1000 to get milliseconds.
                Calendar now = Calendar.getInstance(getResources().getConfiguration().locale);
                c.setTimeInMillis(mCommunity.start_date * 1000);
                String pattern;
                // Dates in the current year use the short pattern; any other year uses the full
                // pattern.
                if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    pattern = getString(R.string.event_short_date_format,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                } else {
                    pattern = getString(R.string.event_full_date_format,
                            TheApp.getInstance().getResources().getConfiguration().locale);
                    format = new SimpleDateFormat(pattern);
                }
                hasMain = true;
            }
        }
        // A page date whose parts are all zero leaves format null and hides the row, but without
        // setting hasMain.
        if (format != null) {
            mEventDate.setText(format.format(c.getTime()));
            mEventDate.setVisibility(View.VISIBLE);
        } else {
            mEventDate.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mCommunity.site)) {
            mSiteValue.setText(mCommunity.site);
            mSiteValue.setVisibility(View.VISIBLE);
            mSiteValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Builds the link intent at click time from the current mCommunity. A null
                    // intent is skipped, so the click does nothing.
                    Intent intent = IntentFactory.getLinkIntent(getActivity(), mCommunity.name, mCommunity.site,
                            getLinkOptions());
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
            mSiteValue.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ClipboardUtils2.copyToClipboard(getActivity(), mCommunity.site);
                    // Returning true consumes the long press, so the normal click does not fire as
                    // well.
                    return true;
                }
            });
            hasMain = true;
        } else {
            mSiteValue.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mCommunity.screen_name)) {
            mVkIdValue.setText(mCommunity.screen_name);
            mVkIdValue.setVisibility(View.VISIBLE);
            mVkIdValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Copies a profile address built from screen_name instead of opening it.
                    ClipboardUtils2.copyToClipboard(getActivity(), "http://vk.ru/" + mCommunity.screen_name);
                }
            });
            hasMain = true;
        } else {
            mVkIdValue.setVisibility(View.GONE);
        }

        // Counts from 100000 upward are shown in thousands through the kilo string; for example,
        // 250000 shows as 250 and 123456 as 123, while 99999 is shown in full.
        if (mCommunity.members_count > 0) {
            if (mCommunity.members_count >= 100000) {
                mSubscribersCount.setText(String.format(getString(R.string.label_kilo_count),
                        mCommunity.members_count / 1000));
            } else {
                mSubscribersCount.setText(Integer.toString(mCommunity.members_count));
            }

            // The members screen gets the admin flag along with the community id.
            Intent intent = IntentFactory.getMembersIntent(mCommunity.id, mCommunity.is_admin);
            mSubscribersLink.setOnClickListener(new IntentClickListener(intent));
            mSubscribersLink.setVisibility(View.VISIBLE);
            hasOther = true;
        } else {
            mSubscribersLink.setVisibility(View.GONE);
        }

        // The count is the number of links in the loaded list; an empty or missing list hides the
        // row.
        if (mCommunity.links != null && mCommunity.links.size() > 0) {
            mLinksCount.setText(Integer.toString(mCommunity.links.size()));
            Intent intent = IntentFactory.getCommunityLinksIntent(mCommunity);
            mLinksLink.setOnClickListener(new IntentClickListener(intent));
            mLinksLink.setVisibility(View.VISIBLE);
            hasOther = true;
        } else {
            mLinksLink.setVisibility(View.GONE);
        }

        // When counters is missing, these four rows are left exactly as they were.
        if (mCommunity.counters != null) {
            if (mCommunity.counters.topics > 0) {
                mTopicsCount.setText(Integer.toString(mCommunity.counters.topics));
                // Topics take the id as it is, while the videos, stories and documents intents
                // below take the negated id.
                Intent intent = IntentFactory.getTopicsIntent(mCommunity.id, mCommunity);
                mTopicsLink.setOnClickListener(new IntentClickListener(intent));
                mTopicsLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                mTopicsLink.setVisibility(View.GONE);
            }
            if (mCommunity.counters.videos > 0) {
                mVideosCount.setText(Integer.toString(mCommunity.counters.videos));
                Intent intent = IntentFactory.getVideosIntent(-mCommunity.id);
                mVideosLink.setOnClickListener(new IntentClickListener(intent));
                mVideosLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                mVideosLink.setVisibility(View.GONE);
            }
            if (mCommunity.counters.stories > 0) {
                mStoriesCount.setText(Integer.toString(mCommunity.counters.stories));
                Intent intent = IntentFactory.getStoriesIntent(-mCommunity.id);
                mStoriesLink.setOnClickListener(new IntentClickListener(intent));
                mStoriesLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                mStoriesLink.setVisibility(View.GONE);
            }
            if (mCommunity.counters.docs > 0) {
                mDocsCount.setText(Integer.toString(mCommunity.counters.docs));
                Intent intent = IntentFactory.getDocumentsIntent(-mCommunity.id);
                mDocsLink.setOnClickListener(new IntentClickListener(intent));
                mDocsLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                mDocsLink.setVisibility(View.GONE);
            }
        }

        // always remove the previous items
        mRelatedContainer.removeAllViews();

        // The inflater is taken from the container's own context for the rows added below.
        LayoutInflater vi = (LayoutInflater) mRelatedContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 1st show contacts
        if (mCommunity.contacts != null && !mCommunity.contacts.isEmpty()) {
            // Contacts without a user record are skipped, so the count of rows can be smaller than
            // the list.
            for (VKApiCommunityFull.Contact u : mCommunity.contacts) {
                if (u.user == null) {
                    continue;
                }

                // Inflated without attaching so the row gets its layout params from the container;
                // addView below attaches it.
                View userView = vi.inflate(R.layout.profile_related_user_item, mRelatedContainer, false);

                TextView name = (TextView) userView.findViewById(R.id.user_name);
                TextView role = (TextView) userView.findViewById(R.id.user_role);
                ImageView ivAvatar = (ImageView) userView.findViewById(R.id.user_avatar);

                name.setText(u.user.first_name + " " + u.user.last_name);
                // Uses the 100-pixel photo when present and the 50-pixel one otherwise; the
                // placeholder shows until or unless one loads.
                getImageLoader().loadImage(u.user.photo_100 == null ? u.user.photo_50 : u.user.photo_100,
                        ivAvatar, R.drawable.person_image_empty_small_svg);

                // Each row is freshly inflated, so the role view only needs hiding when there is
                // no description.
                if (TextUtils.isEmpty(u.desc)) {
                    role.setVisibility(View.GONE);
                } else {
                    role.setText(u.desc);
                }

                // The user rides on the view tag and is read back in the click handler, so one
                // handler shape serves every row.
                userView.setTag(u.user);
                userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        VKApiUser user = (VKApiUser) v.getTag();
                        if (user == null) {
                            return;
                        }

                        Intent intent = IntentFactory.getProfileIntent(user);
                        startActivity(intent);
                    }
                });
                mRelatedContainer.addView(userView);
                hasContacts = true;
            }
        }
        // Second pass over full_contacts. Only entries with an email and an id of 0 are added, so
        // contacts tied to a user record are not shown twice.
        if (mCommunity.full_contacts != null && !mCommunity.full_contacts.isEmpty()) {
            for (VKApiCommunityFull.Contact u : mCommunity.full_contacts) {
                if (u.email == null || u.getId() != 0) {
                    continue;
                }
                // Set before the row is built; every entry that passes the filter above adds
                // exactly one row.
                hasContacts = true;

                View userView = vi.inflate(R.layout.profile_related_user_item, mRelatedContainer, false);
                TextView role = (TextView) userView.findViewById(R.id.user_role);
                role.setVisibility(View.GONE);
                TextView name = (TextView) userView.findViewById(R.id.user_name);
                ImageView ivAvatar = (ImageView) userView.findViewById(R.id.user_avatar);

                name.setText(u.email);
                // A null image address leaves the email placeholder icon in place.
                getImageLoader().loadImage(null, ivAvatar, R.drawable.ic_email_image_svg);

                userView.setTag(u.email);
                userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The tag holds the email string set above for this row.
                        String email = (String) v.getTag();
                        if (email == null) {
                            return;
                        }

                        Intent intent = IntentFactory.getEmailIntent(email);
                        // With no app able to handle the email intent, a short toast is shown
                        // instead of crashing.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), getString(R.string.email_activity_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                mRelatedContainer.addView(userView);
            }
        }
        // Hidden when no row was added, so an empty container takes no space.
        if (mRelatedContainer.getChildCount() > 0) {
            mRelatedContainer.setVisibility(View.VISIBLE);
        } else {
            mRelatedContainer.setVisibility(View.GONE);
        }

        // The description has its own section and does not affect any of the three section flags.
        if (TextUtils.isEmpty(mCommunity.description)) {
            mDescriptionSection.setVisibility(View.GONE);
        } else {
            mDescription.setText(mCommunity.description);
            mDescriptionSection.setVisibility(View.VISIBLE);
        }

        // Each section's separator and title appear only when at least one of its rows was shown
        // in this pass.
        mSectionMainSeparator.setVisibility(hasMain ? View.VISIBLE : View.GONE);
        mSectionMainTitle.setVisibility(hasMain ? View.VISIBLE : View.GONE);

        mSectionContacts.setVisibility(hasContacts ? View.VISIBLE : View.GONE);
        mSectionContactsTitle.setVisibility(hasContacts ? View.VISIBLE : View.GONE);

        mSectionOtherSeparator.setVisibility(hasOther ? View.VISIBLE : View.GONE);
        mSectionOtherTitle.setVisibility(hasOther ? View.VISIBLE : View.GONE);
    }
}
