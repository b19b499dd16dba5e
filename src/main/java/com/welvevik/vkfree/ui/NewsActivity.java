/*
 * Hosts the main news feed screen: a custom toolbar with a filter spinner, a tap-to-top area and a
 * search icon, above a single NewsFragment that is created on a fresh start or found again by tag.
 * The spinner lists the entries of the news_filter string array, then the user's lists from the
 * shared account info. Positions below 6 reach the fragment as plain filter numbers, and later
 * positions reach it as the negated list id. Each resume requests fresh account info, and
 * showResult rebuilds the spinner only when the lists differ. Scrolling swaps the search icon for
 * the scroll-up icon, and bus events and widget intents are forwarded to the fragment.
 */
package com.welvevik.vkfree.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import api.IntentFactory;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.github.mrengineer13.snackbar.SnackBar.Builder;
import com.github.mrengineer13.snackbar.SnackBar.OnMessageClickListener;
import com.github.mrengineer13.snackbar.SnackBar.Style;
import com.vk.sdk.api.model.VKApiInfo;
import com.vk.sdk.api.model.VKApiList;
import com.vk.sdk.api.model.VKApiNews;

import events.EventMessage;

import util.Analytics;
import util.EventBus;
import util.UserFormatter;

import tracking.Tracker;

import settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.NewsFragment;

public class NewsActivity extends BaseDrawerActivity {

    private View scrollUpIcon;
    private View searchIcon;
    /**
     * True after a scroll with a positive dx plus dy. It decides whether the search icon scrolls
     * to the top or opens search, and it stops repeated scrolls from restarting the fade
     * animations.
     */
    private boolean searchShown = false;
    /**
     * Set once the notification permission has been asked for, so onResume asks at most once for
     * this activity instance.
     */
    private boolean notificationPermissionRequested = false;

    /**
     * Created in onCreate, or looked up by the tag NewsFragment after recreation; it also serves
     * as the presenter and the content handler.
     */
    private NewsFragment newsFragment;
    private Spinner spinner;

    /**
     * Always shows the action bar; scrolling to the top and fading the search icon back in are
     * skipped while there is no fragment.
     */
    private void resetAndRefresh() {
        setActionBarVisible(true);

        if (newsFragment != null) {
            newsFragment.scrollToTop();
            hideSearch();
        }
    }

    @Override
    protected boolean isCustomRefresh() {
        return AppSettings.isCustomRefreshAvailable() && AppSettings.isCustomRefreshEnabled();
    }

    /**
     * Only this one command is passed to the base class; every other cancel is dropped here.
     */
    @Override
    public void onCancel2(int command, Object data) {
        if (command == 10066329) {
            super.onCancel2(command, data);
        }
    }

    /**
     * Rebuilds the spinner and selects the entry for the given filter, returning the filter
     * actually in effect. A negative filter means a list: for filter -42 the list with id 42 is
     * searched, and if it sits at index 2 the spinner selects 2 + 6 = 8. If no list matches, the
     * first entry is selected and 0 is returned. A non-negative filter is used directly as the
     * spinner position.
     */
    private int populateFilter(int filter) {
        String[] arrayTonar = TheApp.getContext().getResources().getStringArray(R.array.news_filter);
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(arrayTonar));
        int lPos = -1;
        // Before account info is loaded there are no lists, so only the fixed entries are shown
        // and any list filter falls back to 0.
        if (sharedInfo != null && sharedInfo.lists != null) {
            int c = 0;
            for (VKApiList list : sharedInfo.lists) {
                arrayList.add(list.title);
                if (list.id == -filter) {
                    lPos = c;
                }
                c++;
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(NewsActivity.this,
                R.layout.spinner_item,
                android.R.id.text1,
                arrayList);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        if (filter < 0) {
            if (lPos >= 0) {
                // The offset 6 must match the one in the selection listener, which subtracts it to
                // get back the list index.
                spinner.setSelection(lPos + 6);
            } else {
                spinner.setSelection(0);
                filter = 0;
            }
        } else {
            spinner.setSelection(filter);
        }
        return filter;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return newsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        TheApp.initialize();

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackgroundDark));

        ViewGroup toolBar = getToolbar();

        // The stored filter is read before the spinner exists. populateFilter may replace it with
        // 0, and its result is the filter the fragment is created with.
        int savedFilter = AppSettings.getNewsFilter();

        // Falls back to the account info kept in settings, so the spinner can show the user's
        // lists before the request made in onResume returns.
        if (BaseDrawerActivity.sharedInfo == null) {
            BaseDrawerActivity.sharedInfo = AppSettings.getUserInfo();
        }

        final View v = LayoutInflater.from(this).inflate(R.layout.actionbar_news, toolBar, false);

        scrollUpIcon = v.findViewById(R.id.scroll_up_icon);
        searchIcon = v.findViewById(R.id.search_icon);

        // Tapping anywhere on the custom toolbar view sends the feed back to the top.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAndRefresh();
            }
        });

        scrollUpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // While searchShown is true, this icon is faded out but still clickable and scrolls to the
        // top; otherwise it opens the search screen with a null argument.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchShown) {
                    resetAndRefresh();
                } else {
                    startActivity(IntentFactory.createSearchIntent(null));
                }
            }
        });

        spinner = (Spinner) v.findViewById(R.id.spinner);
        int filterPosition = populateFilter(savedFilter);
        // Positions 0 to 5 are passed as the filter number itself. From 6 on, the position minus 6
        // indexes the account lists and the negated list id is passed, so position 8 with list id
        // 42 at index 2 gives filter -42. An index past the end of the current lists is ignored.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (newsFragment != null) {
                    if (position >= 6) {
                        if(sharedInfo != null && sharedInfo.lists != null) {
                            int lPos = position - 6;
                            if (lPos < sharedInfo.lists.size()) {
                                VKApiList item = sharedInfo.lists.get(lPos);
                                newsFragment.setFilter(-item.getId());
                            }
                        }
                    } else {
                        newsFragment.setFilter(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        toolBar.addView(v, lp);

        // Only a fresh start creates and adds the fragment; after recreation the fragment manager
        // restores it under the same tag.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            newsFragment = NewsFragment.newInstance(filterPosition);
            // A launch from the widget action logs the click under two event names. It then passes
            // the widget type to the fragment before the fragment is added, and that type defaults
            // to 1 when the extra is missing.
            if (getIntent() != null &&
                    TextUtils.equals(getIntent().getAction(), "com.atmotube.app.service.ACTION_WIDGET")) {
                int widgetTheme = getIntent().getIntExtra("com.atmotube.app.service.ACTION_WIDGET_TYPE", 1);

                Analytics.logEvent("widget_notification_click", widgetTheme);
                Analytics.logEvent("feature_widget", "notification_click_" + widgetTheme);

                newsFragment.setWidgetType(widgetTheme);
            }
            transaction.add(R.id.fragment, newsFragment, "NewsFragment");
            transaction.commit();
        } else {
            newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag("NewsFragment");
        }
        // The fragment becomes the base class's presenter; this is null if the tag lookup finds
        // nothing.
        presenter = newsFragment;

        Tracker.track();
        // Every bus event makes the fragment reload, whatever the event holds; the subscription is
        // given this activity as its owner.
        EventBus.getInstance(TheApp.getContext()).observe(this, this::onEventReceived);
    }

    /**
     * Handles a widget intent that arrives while the activity already exists. Unlike onCreate, it
     * logs no analytics and only updates the widget type.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null &&
                TextUtils.equals(intent.getAction(), "com.atmotube.app.service.ACTION_WIDGET")) {
            int widgetTheme = intent.getIntExtra("com.atmotube.app.service.ACTION_WIDGET_TYPE", 1);

            if (newsFragment != null) {
                newsFragment.setWidgetType(widgetTheme);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Its result arrives in showResult, which may rebuild the spinner.
        requestInfo(false);

        // Night mode is re-evaluated on resume only when automatic night mode is on.
        if (TheApp.isAutoNightMode()) {
            updateNightMode();
        }

        // The notification permission exists only from API 33. It is requested at most once per
        // screen instance, and not while the system wants a rationale shown first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(TheApp.getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !notificationPermissionRequested
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                notificationPermissionRequested = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        34);
            }
        }
    }

    @Override
    protected int getSelectedNavItem() {
        return 1;
    }

    public boolean isMainScreen() {
        return true;
    }

    /**
     * Handles the answer to the request made in onResume. Lists count as changed only when both
     * the old and new info have lists and either their sizes differ or some position differs in id
     * or title. The new info replaces the shared info even when it is null. The spinner is rebuilt
     * only on a change, posted to the spinner's queue, and keeps the fragment's current filter. A
     * matching result with no fragment returns early and never reaches the base class.
     */
    @Override
    public void showResult(String tag, Object data) {
        if (TextUtils.equals(tag, pendingRequestTag)) {
            if (newsFragment == null) {
                return;
            }
            boolean changed = false;
            VKApiInfo info = (VKApiInfo)data;
            if (sharedInfo != null && sharedInfo.lists != null && info != null && info.lists != null) {
                if (sharedInfo.lists.size() != info.lists.size()) {
                    changed = true;
                } else {
                    for (int i = 0; i < sharedInfo.lists.size(); i++) {
                        VKApiList prev = sharedInfo.lists.get(i);
                        VKApiList curr = info.lists.get(i);
                        if (prev.id != curr.id || !TextUtils.equals(prev.title, curr.title)) {
                            changed = true;
                            break;
                        }
                    }
                }
            }

            sharedInfo = info;
            if (changed) {
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        populateFilter(newsFragment.getFilter());
                    }
                });
            }
        }
        super.showResult(tag, data);
    }

    /**
     * Routes dialog confirmations by command. 1101 and 1008 go to the fragment; 1101 also matches
     * no later branch, so it then reaches the base class too. 10 opens a user from a string, 11
     * carries two integers, and 12 carries an Integer preference.
     */
    @Override
    public void onConfirm(int command, Object data) {
        if (command == 1101) {
            newsFragment.handleConfirm(command, data);
        }
        if (command == 1008) {
            newsFragment.handleConfirm(command, data);
        } else if (command == 10) {
            UserFormatter.open(this, 0, (String) data);
        } else if (command == 11) {
            // Data such as "3_5" gives source 3 and target 5; parseInt throws if either part is
            // not a number.
            String[] params = ((String) data).split("_");
            int source = Integer.parseInt(params[0]);
            int target = Integer.parseInt(params[1]);
            if (newsFragment != null) {
                newsFragment.applySelection(source, target);
            }
        } else if (command == 12) {
            if (newsFragment != null) {
                newsFragment.applyPreference((Integer) data);
            }
        } else {
          super.onConfirm(command, data);
        }
    }

    /**
     * Fades the scroll-up icon in and the search icon out over 500 ms; hideSearch runs the reverse
     * fades.
     */
    public void showSearch() {
        if (!searchShown) {
            searchShown = true;
            scrollUpIcon.setVisibility(View.VISIBLE);
            scrollUpIcon.animate().alpha(1.0f).setDuration(500).start();
            searchIcon.animate().alpha(0f).setDuration(500).start();
        }
    }

    public void hideSearch() {
        if (searchShown) {
            searchShown = false;
            scrollUpIcon.animate().alpha(0f).setDuration(500).start();
            searchIcon.animate().alpha(1.0f).setDuration(500).start();
        }
    }

    /**
     * A positive dx plus dy shows the scroll-up state; a sum of zero or less restores the search
     * icon.
     */
    @Override
    public void onScrolled2(int dx, int dy) {
        super.onScrolled2(dx, dy);

        if (dx + dy > 0) {
            showSearch();
        } else {
            hideSearch();
        }
    }

    /**
     * Does nothing for null news or zero new items. Exactly 19 items use a fixed label, and other
     * counts use the plural string. Any current snackbar is dismissed first. The news object
     * travels as the snackbar token, so the click handler gets it back and shows it in the
     * fragment.
     */
    public void showNewPostsSnackbar(VKApiNews news) {
        if (news == null || news.items == null) {
            return;
        }
        int newPostsCount = news.items.getCount();
        if (newPostsCount == 0) {
            return;
        }

        String description;
        // REMEMBER 19!!!!
        if (newPostsCount == 19) {
            description = TheApp.getContext().getString(R.string.label_show_recent_news);
        } else {
            description = TheApp.getContext().getResources().getQuantityString(R.plurals.plural_new_posts, newPostsCount, newPostsCount);
        }

        dismissSnackbar();

        Builder newsSnackbar = new Builder(TheApp.getContext(), findViewById(R.id.snack_container));
        newsSnackbar
                .withOnClickListener(new OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable parcelable) {
                        setActionBarVisible(true);
                        if (newsFragment != null) {
                            newsFragment.showNews((VKApiNews) parcelable);
                        }
                    }
                })
                .withMessage(description)
                .withToken(news)
                .withActionMessage(TheApp.getContext().getString(R.string.label_show))
                .withActionIconId(0)
                .withStyle(Style.DEFAULT)
                .withDuration((short) 0)
                .withVisibilityChangeListener(snackbarCallback)
                .show();
    }

    private void onEventReceived(EventMessage event) {
        if (newsFragment != null) {
            newsFragment.reload();
        }
    }
}
