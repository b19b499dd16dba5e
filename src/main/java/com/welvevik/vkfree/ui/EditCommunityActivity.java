/*
 * Community management screen built on a property list fragment as the root. The show methods push
 * detail fragments (black list, info, links, members, services) onto the back stack with slide and
 * fade animations and retitle the toolbar. The fragment field tracks the fragment on screen, so
 * date, time, confirm, cancel and item-update callbacks reach it. Popping restores the property
 * list and its title. The community comes from the intent and can be replaced through
 * setCommunity. Links reported by the links fragment are written back into it, so reopening links
 * shows the edited list.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import community.BlackListFragment;
import app.community.CommunityMembersFragment;
import app.community.EditCommunityInfoFragment;
import app.community.EditCommunityServicesFragment;

import app.dialog.DatePickerDialogFragment;
import app.dialog.TimePickerDialogFragment;

import newsfeed.UserListListener;

import api.IntentFactory;

import app.ui.fragment.AttachmentsFragment;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.EditCommunityPropertiesFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.LinkListFragment;

public class EditCommunityActivity extends BaseActivity implements
        ItemChangeListener,
        UserListListener.UserClickListener,
        DatePickerDialogFragment.DateSetListener,
        TimePickerDialogFragment.TimeSetListener,
        LinkListFragment.LinksListener {

    /**
     * Fragment on screen: showFragment sets it to the pushed detail, and popBackStackIfPossible
     * sets it back to the property list.
     */
    private BaseFragment fragment;
    /**
     * Child text view of the toolbar title, kept so each push and pop can change the title text.
     */
    private TextView titleView;

    private EditCommunityPropertiesFragment propertyListFragment;

    private VKApiCommunityFull community;

    /**
     * Toolbar navigation steps back one detail level if one is stacked, otherwise closes the
     * activity. Any exception from either step is swallowed.
     */
    private void onNavigationClick(View v) {
        try {
            if (!popBackStackIfPossible()) {
                finish();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * popBackStackImmediate returns true only when a transaction was actually popped. Only then
     * are the title and the tracked fragment set back to the property list's.
     */
    private boolean popBackStackIfPossible() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            titleView.setText(R.string.title_community_management);
            fragment = propertyListFragment;
            return true;
        }

        return false;
    }

    private void showFragment(BaseFragment fragment) {
        this.fragment = fragment;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Order is enter, exit, pop-enter, pop-exit. A pushed detail slides in while the list
        // fades out; on back, the list fades in and the detail slides out.
        t.setCustomAnimations(
                R.animator.slide_in_left,
                R.animator.fade_out,
                R.animator.fade_in,
                R.animator.slide_in_right);
        // Each detail uses the same tag and back-stack name. replace removes the current fragment,
        // and popping the entry puts it back.
        t.replace(R.id.fragment, this.fragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_COMMUNITY_PROPERTY_EDIT")
                .addToBackStack("com.welvevik.vkfree.ui.TAG_FRAGMENT_COMMUNITY_PROPERTY_EDIT").commit();
    }

    @Override
    public void onLinksReceived(VKList<VKApiLink> links) {
        // Stored on the community so a later showLinks passes the updated list to the new links
        // fragment.
        community.links = links;
    }

    @Override
    public void onBackPressed() {
        // Back first unwinds a stacked detail fragment. Only at the root list does the default
        // back behavior close the screen.
        if (!popBackStackIfPossible()) {
            super.onBackPressed();
        }
    }

    public void showBlackList() {
        titleView.setText(R.string.label_black_list);
        showFragment(BlackListFragment.newInstance(community.getId()));
    }

    public void showInfo() {
        titleView.setText(R.string.label_info);
        showFragment(EditCommunityInfoFragment.newInstance(community));
    }

    public void showLinks() {
        titleView.setText(R.string.label_links);
        showFragment(LinkListFragment.newInstance(community.getId(), community.links, true));
    }

    public void showMembers() {
        titleView.setText(R.string.title_members);
        showFragment(CommunityMembersFragment.newInstance(community.getId(), 0, false));
    }

    public void showServices() {
        titleView.setText(R.string.title_services);
        showFragment(EditCommunityServicesFragment.newInstance(community));
    }

    public void setCommunity(VKApiCommunityFull community) {
        this.community = community;
    }

    @Override
    public void onDateSelected(String tag, int year, int month, int dayOfMonth) {
        // Forwarded only when the fragment on screen implements the date listener; otherwise the
        // selection is dropped.
        if (fragment instanceof DatePickerDialogFragment.DateSetListener) {
            ((DatePickerDialogFragment.DateSetListener) fragment).onDateSelected(tag, year, month, dayOfMonth);
        }
    }

    @Override
    public void onTimeSelected(String tag, int hourOfDay, int minute) {
        if (fragment instanceof TimePickerDialogFragment.TimeSetListener) {
            ((TimePickerDialogFragment.TimeSetListener) fragment).onTimeSelected(tag, hourOfDay, minute);
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        if (fragment != null) {
            fragment.onConfirm(requestCode, arg);
        }
    }

    @Override
    public void onCancel2(int requestCode, Object arg) {
        if (fragment != null) {
            fragment.onCancel2(requestCode, arg);
        }
    }

    @Override
    public void onItemUpdate(int position) {
        // Only an AttachmentsFragment receives item updates; any other fragment ignores them.
        if (null != fragment && fragment instanceof AttachmentsFragment) {
            ((AttachmentsFragment) fragment).onItemUpdate(position);
        }
    }

    @Override
    public void onUserClicked(VKApiUser user) {
        // The community id goes along only when is_admin is set on the community; otherwise 0 is
        // passed.
        startActivity(IntentFactory.newUserIntent(user, community.is_admin ? community.id : 0));
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        // The community must be present: its id and type are dereferenced just below when the root
        // list is built.
        community = getIntent().getParcelableExtra("EXTRA_COMMUNITY");

        setContentView(R.layout.activity_toolbar);
        // addToolbarTitle returns a view whose R.id.text child is kept in titleView for later
        // retitling.
        titleView = (TextView) addToolbarTitle(TheApp.getAppContext().getString(R.string.title_community_management))
                .findViewById(R.id.text);
        // Routes the toolbar arrow through onNavigationClick, so it unwinds detail fragments the
        // same way back does.
        getToolbar().setNavigationOnClickListener(this::onNavigationClick);

        if (savedInstanceState == null) {
            propertyListFragment = EditCommunityPropertiesFragment.newInstance(community.getId(), community.type);

            fragment = propertyListFragment;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, propertyListFragment,
                            "com.welvevik.vkfree.ui.TAG_FRAGMENT_COMMUNITY_PROPERTY_LIST")
                    .commit();
        } else {
            // After recreation a detail may be on screen, so the fragment in the container is
            // looked up by id. The property list is found separately by its own tag, so a later
            // pop can restore it.
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            propertyListFragment = (EditCommunityPropertiesFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_COMMUNITY_PROPERTY_LIST");
        }
    }
}
