/*
 * Hosts one composer fragment chosen from the intent's extras, and keeps the post options that its
 * menu toggles. onCreate picks the editor by which extra is present: a post first, then a message,
 * then a comment, and otherwise a new-post composer. All four are stored in one
 * PostComposeFragment field, so each editor is of that type. Every dialog callback the activity
 * receives is forwarded to that fragment, except confirmations with an unlisted id, which go to
 * the base class.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.EditCommentFragment;
import app.ui.fragment.EditMessageFragment;
import app.ui.fragment.EditPostFragment;
import app.ui.fragment.ItemChangeListener;
import app.ui.fragment.ListDialogFragment;
import app.ui.fragment.PostComposeFragment;

/**
 * The post composer (PostComposeFragment): a new post on the wall of "extra.OWNER_ID" (0: the
 * user's own post), or the editor of the post "extra.POST" (EditPostFragment) or of the comment
 * "extra.COMMENT" under "extra.COMMENTED_ENTITY" (EditCommentFragment) or of a sent message
 * (EditMessageFragment, whose arguments the intent carries). Its menu holds the post's options: friends only for the own post, signed for
 * a community's post the user manages, and the location. The composer's dialogs report here and
 * are handed on to it.
 */
public class NewPostActivity extends BaseActivity implements ItemChangeListener, ListDialogFragment.ItemSelectedListener {

    /**
     * Set in onCreate, created on a first launch or looked up by tag after recreation; the dialog
     * callbacks below forward to it.
     */
    private PostComposeFragment fragment;
    /**
     * Option states toggled from the menu; they start false, and onCreateOptionsMenu reads them to
     * restore the check marks whenever the menu is rebuilt.
     */
    private boolean friendsOnly;
    private boolean signed;
    private boolean addLocation;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar);
        // All three edit targets are read first. The title prefers post, then comment, then
        // message, and falls back to the new-post label when none is set.
        VKApiPost post = getIntent().getParcelableExtra("extra.POST");
        VKApiComment comment = getIntent().getParcelableExtra("extra.COMMENT");
        VKApiMessage message = getIntent().getParcelableExtra("arg.target_editable");
        addToolbarTitle(getString(post != null ? R.string.label_edit_post : comment != null ? R.string.label_edit_comment
                : message != null ? R.string.label_edit_message : R.string.label_new_post));

        // A fragment is created only on a first launch. After recreation the fragment manager has
        // already restored the one added under TAG_FRAGMENT_POST, so it is looked up rather than a
        // second one being made.
        if (savedInstanceState == null) {
            if (post != null) {
                fragment = EditPostFragment.newInstance35(post, getCommunity());
            } else if (message != null) {
                // The message editor also needs the peer id, 0 when absent, and whether that peer
                // is a chat, passed as the int 1.
                fragment = EditMessageFragment.newInstance(message, getIntent().getIntExtra("arg.peer_id", 0),
                        getIntent().getIntExtra("arg.is_chat", 0) == 1);
            } else if (comment != null) {
                fragment = EditCommentFragment.newInstance(comment, getIntent().getParcelableExtra("extra.COMMENTED_ENTITY"));
            } else {
                // With no edit target this is a new post on the wall of extra.OWNER_ID, 0 when
                // absent, with the optional community; the other arguments are null.
                fragment = PostComposeFragment.newInstance10(getIntent().getIntExtra("extra.OWNER_ID", 0), null, null,
                        getCommunity(), null, null);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "TAG_FRAGMENT_POST").commit();
        } else {
            fragment = (PostComposeFragment) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_POST");
        }
    }

    /**
     * The community from the intent, or null when none was passed; it is read anew on each call.
     */
    private VKApiCommunityFull getCommunity() {
        return getIntent().getParcelableExtra("extra.EXTRA_COMMUNITY");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_post, menu);
        int ownerId = getIntent().getIntExtra("extra.OWNER_ID", 0);
        // Friends-only shows only for ownerId 0, and signed only for a community whose is_admin is
        // set; the location item shows in every case.
        menu.findItem(R.id.new_post_friends_only).setVisible(ownerId == 0).setChecked(friendsOnly);
        menu.findItem(R.id.new_post_signed).setVisible(getCommunity() != null && getCommunity().is_admin).setChecked(signed);
        menu.findItem(R.id.new_post_location).setChecked(addLocation);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new state is the inverse of the current check mark, so each tap flips it; for
        // example, a checked location item becomes unchecked and addLocation becomes false.
        boolean checked = !item.isChecked();
        if (item.getItemId() == R.id.new_post_friends_only) {
            friendsOnly = checked;
        } else if (item.getItemId() == R.id.new_post_signed) {
            signed = checked;
        } else if (item.getItemId() == R.id.new_post_location) {
            addLocation = checked;
        } else {
            // Any other item goes to the base class and leaves the three options untouched.
            return super.onOptionsItemSelected(item);
        }
        // Check marks of options-menu items do not flip on their own, so the item is set here to
        // match the field.
        item.setChecked(checked);
        return true;
    }

    public boolean isFriendsOnly() {
        return friendsOnly;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Returns the same flag as isSigned.
     */
    public boolean isSignatureChecked() {
        return signed;
    }

    public boolean isAddLocation() {
        return addLocation;
    }

    @Override
    public void onItemUpdate(int index) {
        fragment.onItemUpdate(index);
    }

    @Override
    public void onItemSelected(int dialogId, int itemId, Parcelable data) {
        fragment.onItemSelected(dialogId, itemId, data);
    }

    /** 1: the link dialog; 4: the publish date; 10066329: the invisible mode warning, which posts. */
    @Override
    public void onConfirm(int dialogId, Object data) {
        if (dialogId == 1) {
            fragment.removeLinkAttachment((String) data);
        } else if (dialogId == 4) {
            fragment.setPublishTimestamp((Long) data);
        } else if (dialogId == 10066329) {
            fragment.onSendClicked();
        } else if (dialogId == 30001 || dialogId == 5632) {
            fragment.onConfirm(dialogId, data);
        } else {
            super.onConfirm(dialogId, data);
        }
    }

    @Override
    public void onCancel2(int dialogId, Object data) {
        fragment.onCancel2(dialogId, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the composer's keyboard if it is open. The screen is left only when
        // there was no keyboard to close, or when there is no fragment.
        if (fragment == null || !fragment.closeKeyboardIfOpen()) {
            super.onBackPressed();
        }
    }
}
