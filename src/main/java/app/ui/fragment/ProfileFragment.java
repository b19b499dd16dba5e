/*
 * Shows a user's full profile in a scrollable screen and keeps it fresh by requesting it again
 * from the API. The user passed in the arguments is bound at once, unless a forced reload was
 * asked for, and a request is then sent; only the response whose key matches the latest stored
 * request key is applied, and it replaces the profile and rebinds every view. bindProfile fills
 * each row, hides rows with no data, and shows a section's separator and title only when at least
 * one of its rows is visible. Header gap and scroll offset come from a hosting activity in
 * onAttach and position the loading view, the header gap view and the first scroll.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.refresh.SwipeRefreshLayout;
import com.welvevik.vkfree.ui.view.HeaderHost;
import com.welvevik.vkfree.ui.view.ScrollViewExt;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VKApiCity;
import com.vk.sdk.api.model.VKApiUniversity;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiUserFull;

import api.ApiRequests;
import api.IntentFactory;
import net.ApiRequest;
import util.ClipboardUtils2;
import util.DisplayUtils;
import util.HeaderScrollCallback;
import util.Logger;
import util.Refreshable;
import util.UserFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs as a Refreshable, so reload() re-requests the profile without showing the loading view. It
 * also fills the status hooks of BaseProfileFragment from the bound profile.
 */
public class ProfileFragment extends BaseProfileFragment implements Refreshable {

    private TextView nameView;
    private TextView ageLocationView;
    private TextView twitterView;
    private TextView instagramView;

    private View mainSeparator;
    private View mainSectionTitle;

    private View contactsSeparator;
    private View contactsSectionTitle;

    private View otherSeparator;
    private View otherSectionTitle;

    private View relatedUserView;
    private TextView relatedNameView;
    private TextView relatedRoleView;
    private ImageView relatedAvatarView;
    private TextView relationshipView;

    private TextView phoneView;
    private TextView skypeView;

    private TextView friendsCount;
    private TextView pagesCount;
    private TextView videosCount;
    private TextView storiesCount;
    private TextView followersCount;
    private TextView docsCount;
    private View friendsLink;
    private View pagesLink;
    private View videosLink;
    private View storiesLink;
    private View followersLink;
    private View docsLink;

    private TextView vkIdView;

    private TextView birthdayView;
    private TextView universityView;
    private TextView facultyView;
    private View headerBarView;

    private SwipeRefreshLayout swipeRefresh;

    private View spacer;
    private LinearLayout contentLayout;

    /**
     * Profile being shown. It starts as the user from the arguments, or as the current user when
     * this is the viewer's own profile, and is replaced by each matching request result.
     */
    private VKApiUserFull profile;

    /**
     * Set in onActivityCreated, either when no user was passed or when the passed id equals the
     * current user's id. It picks which request loadProfile sends.
     */
    private boolean isOwnProfile;

    /**
     * Height in pixels reserved above the content for the host's header. It comes from HeaderHost
     * in onAttach or from saved state, and is reapplied in onActivityCreated.
     */
    private int headerBarGap;
    /**
     * Scroll position to restore once content is bound. It is set to 0 after the first scroll so
     * that later rebinds do not jump.
     */
    private int scrollOffset;

    /**
     * Key of the most recent request; callbacks carrying any other key are ignored.
     */
    private String requestKey;
    /**
     * Held weakly so the fragment does not keep the activity reachable after it is gone.
     */
    private WeakReference<ProfileLoadListener> listenerRef;

    /**
     * Lets the hosting activity receive each freshly loaded profile, for example to update its own
     * header.
     */
    public interface ProfileLoadListener {
        void onProfileLoaded(VKApiUserFull profile);
    }

    /**
     * The two argument keys are read back in onActivityCreated. With forceReload true, the passed
     * user is not shown until the request returns.
     */
    public static ProfileFragment newInstance(VKApiUser user, boolean forceReload) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle b = new Bundle();
        Logger.log("ProfileFragment newInstance()");
        b.putParcelable("arg.user", user);
        b.putBoolean("arg.force_reload", forceReload);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Shows a non-empty value and attaches the given listeners, or hides the view when the value
     * is empty or null. It returns whether the row is visible, so callers can OR it into a section
     * flag. A null listener leaves any listener already set on the view in place.
     */
    private boolean bindRow(TextView tv, String value,
                            View.OnClickListener primaryAction,
                            View.OnLongClickListener altAction) {
        if (!TextUtils.isEmpty(value)) {
            tv.setText(value);
            tv.setVisibility(View.VISIBLE);

            if (primaryAction != null) {
                tv.setOnClickListener(primaryAction);
            }
            if (altAction != null) {
                tv.setOnLongClickListener(altAction);
            }
            return true;
        } else {
            tv.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * With anotherUser true, the content is hidden and the loading view is shown until the request
     * finishes; with false, the request runs while the current data stays visible. The returned
     * key is stored so onRequestSuccess and onRequestError can match it.
     */
    private void loadProfile(boolean anotherUser) {
        if (anotherUser) {
            setLoading(true);
        }

        if (isOwnProfile) {
            // Own profile is requested through the current-user call with the id as a string;
            // other users go through requestUser with the numeric id.
            requestKey = ApiRequests.requestCurrentUser(String.valueOf(profile.id), false, commandReceiver);
        } else {
            requestKey = ApiRequests.requestUser(profile.id, commandReceiver);
        }
    }

    /**
     * Rebuilds every row from the profile field. It is called again after each successful load, so
     * each branch sets visibility both ways instead of assuming the layout defaults. It tracks
     * three flags, one per section (main, contacts, other), which decide at the end whether each
     * section header shows.
     */
    private void bindProfile() {
        final VKApiUser user = profile;
        boolean hasPrimaryContent = false;

        if (user.first_name != null && user.last_name != null) {
            nameView.setText(UserFormatter.getFullName(user));
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        updateStatus();

        StringBuilder ageAndLocation = new StringBuilder();

        Date dateValue = null;
        // The pair holds the birth date and the age; an age of 0 or less adds no age text, but the
        // date can still be shown later.
        Pair<Date, Integer> ai = UserFormatter.getBirthday(profile);
        if (ai != null) {
            int age = 0;

            if (ai.second > 0) {
                age = ai.second;
                // Quantity string picks the plural form for the age, for example 25 gives the
                // resource's form for 25.
                ageAndLocation.append(TheApp.getContext().getResources().getQuantityString(R.plurals.plural_age, age, age));
            }

            dateValue = ai.first;
        }

        VKApiCity mcity = profile.city;
        if (mcity != null && !TextUtils.isEmpty(mcity.title)) {
            // Joins age and city with a comma, so age 25 with a city gives "25 <plural>, City",
            // while city alone has no leading comma.
            if (ageAndLocation.length() > 0) {
                ageAndLocation.append(", ");
            }
            ageAndLocation.append(profile.city.title);
        }

        if (ageAndLocation.length() > 0) {
            ageLocationView.setText(ageAndLocation);
            ageLocationView.setVisibility(View.VISIBLE);
        } else {
            ageLocationView.setVisibility(View.GONE);
        }

        if (profile.counters != null && profile.counters.followers > 0) {
            // From 100000 followers up, the count is shown in thousands with integer division, so
            // 123456 becomes 123 inside the kilo label. Smaller counts are shown in full.
            if (profile.counters.followers >= 100000) {
                followersCount.setText(String.format(getString(R.string.label_kilo_count), profile.counters.followers / 1000));
            } else {
                followersCount.setText(Integer.toString(profile.counters.followers));
            }

            Intent intent = IntentFactory.followersIntent(profile.id);
            followersLink.setOnClickListener(new IntentClickListener(intent));
            followersLink.setVisibility(View.VISIBLE);
        } else {
            followersLink.setVisibility(View.GONE);
        }

        if (profile.relation > 0) {
            // A known partner gets a clickable user row with avatar, and the plain relationship
            // text is hidden. Without a partner, only the relationship text is shown.
            if (profile.relationPartner != null) {
                relatedUserView.setVisibility(View.VISIBLE);

                relatedNameView.setText(profile.relationPartner.first_name + " "
                        + profile.relationPartner.last_name);
                // Role text is set only for sex values 1 and 2.
                if (profile.sex == 2 || profile.sex == 1) {
                    relatedRoleView.setText(UserFormatter.getRelationText(profile));
                }

                // The partner is kept in the view tag so the click handler reads whoever is bound
                // at click time, not a captured copy.
                relatedUserView.setTag(profile.relationPartner);
                relatedUserView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VKApiUser user = (VKApiUser) v.getTag();
                        if (user == null) return;

                        Intent intent = IntentFactory.profileIntent(user);
                        startActivity(intent);
                    }
                });

                getImageLoader().loadImage(profile.relationPartner.photo_100, relatedAvatarView,
                        R.drawable.person_image_empty_small_svg);

                relationshipView.setVisibility(View.GONE);
            } else {
                relatedUserView.setVisibility(View.GONE);

                relationshipView.setText(UserFormatter.getRelationText(profile));
                relationshipView.setVisibility(View.VISIBLE);
            }

            hasPrimaryContent = true;
        } else {
            relatedUserView.setVisibility(View.GONE);
            relationshipView.setVisibility(View.GONE);
        }

        // The date is formatted with the configuration locale. When age is positive the format
        // string comes from resources; otherwise only the day and the full month name are shown.
        if (dateValue != null) {
            DateFormat formatter;
            if (ai.second > 0) {
                formatter = new SimpleDateFormat(getString(R.string.birth_date_format),
                        TheApp.getContext().getResources().getConfiguration().locale);
            } else {
                formatter = new SimpleDateFormat("d MMMM",
                        TheApp.getContext().getResources().getConfiguration().locale);
            }

            birthdayView.setText(formatter.format(dateValue));
            birthdayView.setVisibility(View.VISIBLE);
            hasPrimaryContent = true;
        } else {
            birthdayView.setVisibility(View.GONE);
        }

        boolean hasContacts = false;

        // Only the first university entry is shown. A positive graduation value is appended after
        // a space, and the faculty row is handled separately from the name row.
        if (profile.universities != null && profile.universities.size() > 0) {
            VKApiUniversity university = profile.universities.get(0);
            if (!TextUtils.isEmpty(university.name)) {
                if (university.graduation > 0) {
                    universityView.setText(university.name + " " + university.graduation);
                } else {
                    universityView.setText(university.name.trim());
                }

                universityView.setVisibility(View.VISIBLE);
                hasPrimaryContent = true;
            } else {
                universityView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(university.faculty_name)) {
                facultyView.setText(university.faculty_name.trim());
                facultyView.setVisibility(View.VISIBLE);
                hasPrimaryContent = true;
            } else {
                facultyView.setVisibility(View.GONE);
            }
        } else {
            facultyView.setVisibility(View.GONE);
            universityView.setVisibility(View.GONE);
        }

        // Tapping the phone number opens the dialer; if starting that activity throws, for
        // instance with no dialer app, the number is copied to the clipboard instead.
        if (!TextUtils.isEmpty(profile.mobile_phone)) {
            phoneView.setText(profile.mobile_phone);

            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + profile.mobile_phone));
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        ClipboardUtils2.copyToClipboard(getActivity(), profile.mobile_phone);
                    }
                }
            });

            phoneView.setVisibility(View.VISIBLE);
            hasContacts = true;
        } else {
            phoneView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(profile.skype)) {
            skypeView.setText(profile.skype);
            skypeView.setVisibility(View.VISIBLE);

            skypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtils2.copyToClipboard(getActivity(), profile.skype);
                }

            });

            hasContacts = true;
        } else {
            skypeView.setVisibility(View.GONE);
        }

        // The Skype row tries a call intent on tap and ignores any failure; a long press copies
        // the Skype name.
        hasContacts |= bindRow(skypeView, profile.skype,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(IntentFactory.skypeCallIntent(profile.skype));
                        } catch (Exception ignore) {
                        }
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardUtils2.copyToClipboard(getActivity(), profile.skype);
                        return true;
                    }
                });
        // Twitter and Instagram rows open the site URL from resources with the handle appended,
        // and a long press copies that same full URL.
        hasContacts |= bindRow(twitterView, profile.twitter,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(IntentFactory.viewUrlIntent(getString(R.string.twitter_url)
                                + profile.twitter));
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardUtils2.copyToClipboard(getActivity(),
                                getString(R.string.twitter_url) + profile.twitter);
                        return true;
                    }
                });
        hasContacts |= bindRow(instagramView, profile.instagram,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(IntentFactory.viewUrlIntent(getString(R.string.instagram_url)
                                + profile.instagram));
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardUtils2.copyToClipboard(getActivity(),
                                getString(R.string.instagram_url) + profile.instagram);
                        return true;
                    }
                });

        // Both tap and long press copy the VK URL with the screen name appended.
        hasContacts |= bindRow(vkIdView, profile.screen_name,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardUtils2.copyToClipboard(getActivity(), getString(R.string.vk_url) + profile.screen_name);
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardUtils2.copyToClipboard(getActivity(), getString(R.string.vk_url) + profile.screen_name);
                        return true;
                    }
                });
        boolean hasOther = false;
        // Each counter row is shown only for a positive count, wired to open its list, and marks
        // the "other" section as having content.
        if (profile.counters != null) {
            final int count = profile.counters.friends;
            if (count > 0) {
                friendsCount.setText(Integer.toString(count));

                Intent intent = IntentFactory.friendsIntent(String.valueOf(profile.id));
                friendsLink.setOnClickListener(new IntentClickListener(intent));
                friendsLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                friendsLink.setVisibility(View.GONE);
            }

            // Pages shows pages plus subscriptions, so 3 pages and 5 subscriptions display 8.
            final int pageCount = profile.counters.pages + profile.counters.subscriptions;
            if (pageCount > 0) {
                pagesCount.setText(Integer.toString(pageCount));

                Intent intent = IntentFactory.pagesIntent(profile.id);
                pagesLink.setOnClickListener(new IntentClickListener(intent));
                pagesLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                pagesLink.setVisibility(View.GONE);
            }

            int videosCount = profile.counters.videos;
            if (videosCount > 0) {
                this.videosCount.setText(Integer.toString(videosCount));

                Intent intent = IntentFactory.videosIntent(profile.id);
                videosLink.setOnClickListener(new IntentClickListener(intent));
                videosLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                videosLink.setVisibility(View.GONE);
            }

            int stories = profile.counters.stories;
            if (stories > 0) {
                storiesCount.setText(Integer.toString(stories));

                Intent intent = IntentFactory.storiesIntent(profile.id);
                storiesLink.setOnClickListener(new IntentClickListener(intent));
                storiesLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                storiesLink.setVisibility(View.GONE);
            }

            int docsCount = profile.counters.docs;
            if (docsCount > 0) {
                this.docsCount.setText(Integer.toString(docsCount));

                Intent intent = IntentFactory.documentsIntent(profile.id);
                docsLink.setOnClickListener(new IntentClickListener(intent));
                docsLink.setVisibility(View.VISIBLE);
                hasOther = true;
            } else {
                docsLink.setVisibility(View.GONE);
            }
        }

        // Each section's separator and title follow the section flag, so a section with no visible
        // rows leaves no empty header.
        mainSeparator.setVisibility(hasPrimaryContent ? View.VISIBLE : View.GONE);
        mainSectionTitle.setVisibility(hasPrimaryContent ? View.VISIBLE : View.GONE);

        contactsSeparator.setVisibility(hasContacts ? View.VISIBLE : View.GONE);
        contactsSectionTitle.setVisibility(hasContacts ? View.VISIBLE : View.GONE);

        otherSeparator.setVisibility(hasOther ? View.VISIBLE : View.GONE);
        otherSectionTitle.setVisibility(hasOther ? View.VISIBLE : View.GONE);

        // Size the spacer to the screen height left below the content, but at least 24dp.
        contentLayout.postDelayed(new Runnable() {
            // Runs 500 ms later so contentLayout has a measured height after the visibility
            // changes above. The height is screen minus status bar, action bar and content, plus
            // the header image height. For example, 1920 - 72 - 168 - 1200 + 300 gives 780; any
            // result under 24dp is raised to 24dp.
            @Override
            public void run() {
                int sbHeight = DisplayUtils.getStatusBarHeight(getActivity());
                int headerHeight = TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.header_bar_image_height);
                int minHeight = DisplayUtils.dpToPx(24);

                int height = DisplayUtils.getScreenHeight() - sbHeight
                        - DisplayUtils.getActionBarHeight() - contentLayout.getMeasuredHeight() + headerHeight;

                if (height < minHeight) {
                    height = minHeight;
                }

                ViewGroup.LayoutParams lp = spacer.getLayoutParams();
                lp.height = height;

                spacer.setLayoutParams(lp);
            }
        }, 500);
    }

    @Override
    protected boolean isOwnProfile() {
        return isOwnProfile;
    }

    @Override
    protected int getScrollViewId() {
        return R.id.profile_scroll;
    }

    @Override
    protected VKApiAudio getStatusAudio() {
        return profile.status_audio;
    }

    /**
     * Falls back to the status audio when the text status is empty, giving "artist - title", or
     * just the title when the artist is empty. It returns the empty or null status unchanged when
     * there is no audio either.
     */
    @Override
    protected String getStatusText() {
        String status = profile.status;
        if (TextUtils.isEmpty(status) && getStatusAudio() != null) {
            VKApiAudio audio = getStatusAudio();
            StringBuilder audioStatus = new StringBuilder();
            if (!TextUtils.isEmpty(audio.artist)) {
                audioStatus.append(audio.artist);
                audioStatus.append(" - ");
            }
            audioStatus.append(audio.title);

            status = audioStatus.toString();
        }
        return status;
    }

    /**
     * Only updates the in-memory profile; the next load replaces it with whatever the server
     * returns.
     */
    @Override
    protected void setStatusText(String newStatus) {
        profile.status = newStatus;
    }

    @Override
    public void reload() {
        loadProfile(false);
    }

    /**
     * Finds every view that bindProfile writes to. The scroll view starts invisible so nothing
     * unbound is shown. Link rows share one item layout, and each one's label is set here while
     * its count child is kept for binding.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        scrollView = (ScrollViewExt) v.findViewById(R.id.profile_scroll);
        scrollView.setListener(this);
        scrollView.setVisibility(View.INVISIBLE);

        loadingView = v.findViewById(R.id.loading);

        contentLayout = (LinearLayout) v.findViewById(R.id.linear_layout);
        spacer = v.findViewById(R.id.spacer);
        nameView = (TextView) v.findViewById(R.id.profile_name);
        ageLocationView = (TextView) v.findViewById(R.id.profile_age_and_location);
        statusView = (TextView) v.findViewById(R.id.profile_status);
        mainSeparator = v.findViewById(R.id.profile_section_main_separator);
        mainSectionTitle = v.findViewById(R.id.profile_section_main_title);
        contactsSeparator = v.findViewById(R.id.profile_section_contacts_separator);
        contactsSectionTitle = v.findViewById(R.id.profile_section_contacts_title);
        otherSeparator = v.findViewById(R.id.profile_section_other_separator);
        otherSectionTitle = v.findViewById(R.id.profile_section_other_title);

        relatedUserView = v.findViewById(R.id.profile_related_user);
        relatedNameView = (TextView) relatedUserView.findViewById(R.id.user_name);
        relatedRoleView = (TextView) relatedUserView.findViewById(R.id.user_role);
        relatedAvatarView = (ImageView) relatedUserView.findViewById(R.id.user_avatar);

        relationshipView = (TextView) v.findViewById(R.id.profile_relationship_value);

        birthdayView = (TextView) v.findViewById(R.id.profile_birthday_value);
        universityView = (TextView) v.findViewById(R.id.profile_education_university_value);
        facultyView = (TextView) v.findViewById(R.id.profile_education_faculty_value);

        phoneView = (TextView) v.findViewById(R.id.profile_phone_value);
        vkIdView = (TextView) v.findViewById(R.id.profile_vk_id_value);
        skypeView = (TextView) v.findViewById(R.id.profile_skype_value);
        twitterView = (TextView) v.findViewById(R.id.profile_twitter_value);
        instagramView = (TextView) v.findViewById(R.id.profile_instagram_value);

        friendsLink = v.findViewById(R.id.profile_link_friends);
        friendsCount = (TextView) friendsLink.findViewById(R.id.profile_link_item_count);
        ((TextView) friendsLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.profile_link_friends);

        followersLink = v.findViewById(R.id.profile_link_subscribers);
        followersCount = (TextView) followersLink.findViewById(R.id.profile_link_item_count);
        ((TextView) followersLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.profile_link_followers);

        pagesLink = v.findViewById(R.id.profile_link_pages);
        pagesCount = (TextView) pagesLink.findViewById(R.id.profile_link_item_count);
        ((TextView) pagesLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.profile_link_pages);

        videosLink = v.findViewById(R.id.profile_link_videos);
        videosCount = (TextView) videosLink.findViewById(R.id.profile_link_item_count);
        ((TextView) videosLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.profile_link_videos);
        storiesLink = v.findViewById(R.id.profile_link_stories);
        storiesCount = (TextView) storiesLink.findViewById(R.id.profile_link_item_count);
        ((TextView) storiesLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.label_profile_black_user_stories);
        docsLink = v.findViewById(R.id.profile_link_documents);
        docsCount = (TextView) docsLink.findViewById(R.id.profile_link_item_count);
        ((TextView) docsLink.findViewById(R.id.profile_link_item_label))
                .setText(R.string.profile_link_documents);

        headerBarView = (View) v.findViewById(R.id.header_bar_gap);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        // Compact mode hides the whole "other" section and the spacer; bindProfile still sets the
        // links' own visibility, but their parent stays hidden.
        if (TheApp.isCompactMode()) {
            View root = v.findViewById(R.id.section_other);
            root.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Needs onAttach to have run first for headerBarGap and scrollOffset; a saved gap takes their
     * place after recreation. It picks the profile to show, lays out the header gap, wires
     * pull-to-refresh, and then either loads with the loading view or binds right away and
     * refreshes in the background.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            headerBarGap = savedInstanceState.getInt("mHeaderBarGap");
        }

        profile = (VKApiUserFull) getArguments().getParcelable("arg.user");

        VKApiUserFull current = ApiRequests.getInstance().getCurrentUser();
        isOwnProfile = profile == null || (current != null && profile.id == current.id);
        if (isOwnProfile) {
            profile = current;
        }

        if (headerBarGap > 0) {
            if (loadingView != null) {
                // Shifts the loading view by half the visible header, with integer division; gap
                // 300 and offset 100 give 100.
                loadingView.setTranslationY((headerBarGap - scrollOffset) / 2);
            }
            View v = headerBarView;
            v.getLayoutParams().height = headerBarGap;
            v.setVisibility(View.VISIBLE);
            v.requestLayout();
        }

        if (swipeRefresh != null) {
            swipeRefresh.setProgressTranslationY(headerBarGap);

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh takes the loading path, and setLoading then stops the swipe
                    // indicator because the loading view takes over.
                    loadProfile(true);
                }
            });
        }

        if (getArguments().getBoolean("arg.force_reload")) {
            loadProfile(true);
        } else {
            bindProfile();
            scrollView.setVisibility(View.VISIBLE);
            if (scrollOffset > 0) {
                // Posted so the scroll happens after layout, when the content is tall enough to
                // scroll to the offset.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollOffset);
                        scrollOffset = 0;
                    }
                });
            }

            // Data from the arguments is shown at once, and this request replaces it with a fresh
            // copy without hiding the content.
            loadProfile(false);
        }
    }

    /**
     * Reads header gap and scroll offset from a HeaderHost activity before onActivityCreated uses
     * them, and keeps the activity as the load listener when it implements the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ProfileLoadListener) {
            listenerRef = new WeakReference<>((ProfileLoadListener) activity);
        }
        if (activity instanceof HeaderHost) {
            HeaderHost host = (HeaderHost) activity;
            headerBarGap = host.getHeaderBarGap();
            scrollOffset = host.getHeaderScrollOffset();
        }
    }

    /**
     * Switches between the content and the loading view. Both directions stop the swipe refresh
     * indicator, so it never stays spinning after a load starts or ends.
     */
    @Override
    protected void setLoading(boolean isLoading) {
        scrollView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Forwards the vertical position and its change to the activity, for example t 150 and oldt
     * 120 give position 150 and delta 30.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        FragmentActivity a = getActivity();
        if (a instanceof HeaderScrollCallback) {
            ((HeaderScrollCallback) a).onHeaderScrolled(t, t - oldt);
        }
    }

    /**
     * Stale request errors are passed to the base class but do not change the loading state.
     */
    @Override
    public void onRequestError(String requestKey, ExceptionWithErrorCode error,
                               ApiRequest<?> request) {
        super.onRequestError(requestKey, error, request);

        if (StringUtils.areEqual(this.requestKey, requestKey)) {
            setLoading(false);
        }
    }

    /**
     * Applies only the response of the latest request: it stores the profile, notifies the
     * listener while the activity is still attached, rebinds, shows the content, and restores any
     * pending scroll offset once.
     */
    @Override
    public void onRequestSuccess(String requestKey, Object result) {
        super.onRequestSuccess(requestKey, result);

        if (StringUtils.areEqual(this.requestKey, requestKey)) {
            profile = (VKApiUserFull) result;
            ProfileLoadListener listener = listenerRef != null ? listenerRef.get() : null;
            FragmentActivity a = getActivity();
            if (listener != null && a != null) {
                listener.onProfileLoaded(profile);
            }
            bindProfile();
            setLoading(false);
            if (scrollOffset > 0) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollOffset);
                        scrollOffset = 0;
                    }
                });
            }
        }
    }

    /**
     * Saves the header gap so onActivityCreated can restore it when the fragment is recreated
     * without going through onAttach's HeaderHost values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mHeaderBarGap", headerBarGap);
    }

    /**
     * Starts a prepared intent from the clicked view's context. A null intent makes the click do
     * nothing.
     */
    static class IntentClickListener implements View.OnClickListener {
        Intent intent;

        public IntentClickListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onClick(View v) {
            if (intent != null) {
                v.getContext().startActivity(intent);
            }
        }

    }
}
