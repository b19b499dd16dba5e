/*
 * Shows a full-screen gallery of photos and GIFs that can be swiped through. The items come from
 * an album, from a list of attachments, or from conversation photos that can be paged further.
 * onCreate reads the intent extras, then shows the list at once, fetches info for its photos, or
 * loads the first album page. Each successful photo response reaches showResult, which merges or
 * appends into the shared attachments list and rebuilds the pager. onPageSelected loads the next
 * page when the last loaded page is shown. The footer shows likes, comments and tags of the
 * current photo; likes change before the request and onRequestFailed reverts them.
 */
package com.welvevik.vkfree.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.view.CustomViewPager;
import com.welvevik.vkfree.ui.view.SwipeToCloseLayout;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.api.model.VKApiAttachments;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiTag;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKTagArray;

import api.ApiRequests;
import api.IntentFactory;

import app.dialog.ListDialogFragment;
import app.dialog.MessageDialog;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.PhotoGalleryFragment;
import app.ui.fragment.PlayableGalleryFragment;

import net.ApiRequest;

import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryActivity extends CommandActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    /**
     * Request code given to the non-cancelable loading dialog shown while photo tags are fetched.
     */
    private static final int DIALOG_PROGRESS = 1000;
    private int peerId = 0; // if non-zero, more photos can be loaded from the conversation
    private boolean controlsHidden = false;
    private PhotoPagerAdapter adapter;

    /**
     * Request ids are kept so showResult and onRequestFailed can tell the photos, tags and like
     * responses apart by comparing ids.
     */
    private String photosRequestId;
    private String tagsRequestId;
    private VKApiPhotoAlbum album;
    /**
     * The list the pager adapter reads; setupPager hands this same object to a new adapter after
     * each load.
     */
    private VKList<VKAttachments.VKDrawableAttachment> attachments;
    private int position;
    /**
     * Shown as the "of" part of the counter; for albums it also decides whether more pages remain
     * to be loaded.
     */
    private int totalCount;
    /**
     * Zero makes showResult merge the response into known items; any positive value makes it
     * append the response to the end instead.
     */
    private int loadOffset;
    private String likeRequestId;
    /**
     * Photo whose like or unlike request is pending, so the response or failure updates the photo
     * that was clicked even if the page has changed since.
     */
    private VKApiPhoto likePhoto;
    /**
     * Paging cursor for conversation photos; more photos are requested only while it is non-empty,
     * and each response replaces it with its next_from.
     */
    private String startFrom;

    private View contentView;
    private View rootView;
    private SwipeToCloseLayout swipeLayout;
    private CustomViewPager viewPager;
    private View loadingView;

    private View footerView;
    private TextView descriptionView;
    private TextView likesView;
    private TextView commentsView;
    private TextView peopleView;
    private VKTagArray tags;

    private boolean canEdit;
    /**
     * Photo the footer buttons act on; updateActionButtons replaces it with the item at position
     * when that index is in range.
     */
    private VKAttachments.VKDrawableAttachment currentAttachment;

    @Override
    public void finish()
    {
        super.finish();
        // Passing zero for both animations turns off the exit transition, so closing after a swipe
        // does not play an extra animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected BaseFragment createContentHandler()
    {
        return null;
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Swipe-to-close is locked in landscape; this runs only on configuration changes, not when
        // the activity is first created.
        swipeLayout.setIsLocked(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        setContentView(R.layout.activity_photo_gallery);

        themeManager.setStatusBarColor(TheApp.getInstance().getResources().getColor(R.color.black));

        final View toolbarView = getToolbar();
        // The toolbar is the view faded in and out together with the footer when controls are
        // toggled.
        contentView = toolbarView;

        hideAnimation.setDuration(300);
        showAnimation.setDuration(300);

        rootView = findViewById(R.id.photo_gallery_root);
        swipeLayout = (SwipeToCloseLayout) findViewById(R.id.photo_gallery_swipe_to_close);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        loadingView = findViewById(R.id.loading);
        footerView = findViewById(R.id.gallery_footer);
        descriptionView = (TextView) findViewById(R.id.gallery_description);
        likesView = (TextView) findViewById(R.id.gallery_likes);
        commentsView = (TextView) findViewById(R.id.gallery_comments);
        peopleView = (TextView) findViewById(R.id.gallery_people);

        footerView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        likesView.setOnClickListener(this);
        commentsView.setOnClickListener(this);
        peopleView.setOnClickListener(this);

        Intent intent = getIntent();
        currentAttachment = intent.getParcelableExtra("extra.PHOTO");
        album = intent.getParcelableExtra("extra.ALBUM");
        attachments = intent.getParcelableExtra("extra.PHOTOS");
        position = intent.getIntExtra("extra.POSITION", 0);
        canEdit = intent.getBooleanExtra("extra.EXTRA_CAN_EDIT", false);
        peerId = intent.getIntExtra("arg.peer_id", 0);
        startFrom = intent.getStringExtra("arg.start_from");

        swipeLayout.setOnSwipeListener(new SwipeToCloseLayout.SwipeListener()
        {
            @Override
            public void onDragStateChanged(int state)
            {
            }

            @Override
            public void onPositionChanged(float value)
            {
                // The swipe progress value is used directly as the alpha of the whole screen, so
                // the gallery fades as it is dragged away.
                rootView.setAlpha(value);
            }

            @Override
            public void onSwipeClosed()
            {
                finish();
            }

            @Override
            public void onSwipeCancelled()
            {
            }
        });

        // A single photo with neither a list nor an album is wrapped in a one-item list so the
        // code below can treat it like any other list.
        if (attachments == null && album == null && currentAttachment != null) {
            attachments = new VKList<>();
            attachments.add(currentAttachment);
        }

        if (album != null) {
            totalCount = album.size;
        } else if (attachments != null) {
            totalCount = attachments.size();
        }

        addToolbarTitle(null);
        updateCounter();

        // Three start paths follow: with no list, an album is loaded page by page, and with no
        // album either the screen closes. A list whose first item is a photo with album_id -10 is
        // shown at once. Any other list first has its photos' info fetched.
        if (attachments == null) {
            if (album != null) {
                setLoadingVisible(true);
                loadAlbumPhotos();
            } else {
                finish();
            }
        } else if (attachments != null && attachments.size() > 0 && attachments.get(0) instanceof VKApiPhoto && ((VKApiPhoto) attachments.get(0)).album_id == -10) {
            setupPager(position);
            updateActionButtons();
        } else {
            setLoadingVisible(true);
            loadPhotosFromAttachments();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A progress dialog restored with the fragment state is closed here.
        dismissProgressDialog();
    }

    private void loadAlbumPhotos()
    {
        // Requests up to 50 album photos starting at loadOffset; the response arrives in
        // showResult under photosRequestId.
        photosRequestId = ApiRequests.getAlbumPhotos(commandReceiver, album.id, album.owner_id, loadOffset, 50);
    }

    private void loadMorePhotos(){
        // Conversation paging goes by the startFrom cursor rather than by loadOffset; loadOffset
        // only decides later that the response is appended.
        photosRequestId = ApiRequests.getConversationPhotos(peerId, 50, startFrom, commandReceiver);
    }

    private void loadPhotosFromAttachments()
    {
        // Only VKApiPhoto items are sent for an info request; any other drawable attachments stay
        // in the list as they are.
        VKList<VKApiPhoto> photos = new VKPhotoArray();
        for (VKAttachments.VKDrawableAttachment photo : attachments) {
            if (photo instanceof VKApiPhoto) {
                photos.add((VKApiPhoto) photo);
            }
        }

        if (photos.size() > 0) {
            photosRequestId = ApiRequests.getPhotosInfo(commandReceiver, photos);
        } else {
            // With no photos to look up, the pager is built straight from the list and no request
            // is made.
            setupPager(position);
            updateActionButtons();
            setLoadingVisible(false);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2)
    {

    }

    @Override
    public void onPageSelected(int i)
    {
        // The selected index becomes the shared position that the counter, the footer and the next
        // setupPager call all read.
        position = i;
        updateCounter();
        updateActionButtons();
        if (album != null) {
            if (attachments.size() < totalCount && i == attachments.size() - 1) {
                setLoadingVisible(true);
                // Setting loadOffset to the current size makes showResult append the next page
                // instead of merging it. For example, with 50 of 120 album photos loaded, reaching
                // page 49 requests offset 50.
                loadOffset = attachments.size();
                loadAlbumPhotos();
            }
        } else if (peerId != 0 && !TextUtils.isEmpty(startFrom) && i == attachments.size() - 1){
            setLoadingVisible(true);
            loadOffset = attachments.size();
            loadMorePhotos();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    private void animateControls(boolean show)
    {
        // Both animations are cancelled first, so a quick double toggle does not leave the two
        // fighting over alpha and visibility.
        hideAnimation.cancel();
        showAnimation.cancel();

        // A true argument runs hideAnimation; toggleControls passes the new hidden flag, so true
        // fades the controls out and false fades them back in.
        contentView.startAnimation(show ? hideAnimation : showAnimation);
    }

    protected Animation hideAnimation = new Animation()
    {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            contentView.setAlpha(1 - interpolatedTime);
            footerView.setAlpha(1 - interpolatedTime);
            // Views become INVISIBLE only at the very end of the fade, so they stay in the layout
            // without shifting the pager.
            if (interpolatedTime == 1) {
                contentView.setVisibility(View.INVISIBLE);
                footerView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected Animation showAnimation = new Animation()
    {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            contentView.setAlpha(interpolatedTime);
            footerView.setAlpha(interpolatedTime);
            // Views are made VISIBLE at the first frame so the fade-in from alpha 0 can be seen.
            if (interpolatedTime == 0) {
                contentView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
            }
        }
    };

    private void setupPager(int position)
    {
        // The parameter only tells the adapter which GIF to start playing; the page that is
        // selected comes from the position field.
        adapter = new PhotoPagerAdapter(getSupportFragmentManager(), attachments, album, canEdit, position);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(this.position);
        viewPager.setOnPageChangeListener(this);
    }

    private void showTaggedUsers(){
        // Tags are cleared before each tag request, so this does nothing until that request's
        // response has arrived.
        if (tags == null) return;

        ArrayList<String> names = new ArrayList<>();
        for (VKApiTag tag: tags){
            names.add(tag.taggedName);
        }

        // The list dialog shows the names in the same order as tags, so onConfirm can use the
        // chosen index to look up the tag.
        final androidx.fragment.app.DialogFragment dialog = ListDialogFragment.newInstanceWithoutImages(1001, TheApp.getInstance().getString(R.string.title_tagged_users), null, names, false);
        dialog.setCancelable(true);
        showDialog(dialog, "tag.taggedusers");
    }

    private void updateActionButtons()
    {
        // An out-of-range position keeps the previous current attachment instead of clearing it.
        if (position >=0 && position < attachments.size())
            currentAttachment = attachments.get(position);

        if (currentAttachment == null)
            return;

        // Only photos outside album -10 get like, comment and tag buttons; those photos and any
        // non-photo item hide all three.
        if (currentAttachment instanceof VKApiPhoto && ((VKApiPhoto) currentAttachment).album_id != -10) {
            final int colorPrimary = getColorPrimary();

            VKApiPhoto photo = (VKApiPhoto) currentAttachment;

            likesView.setText(String.valueOf(photo.likes));
            // The like icon swaps its two colors and the text takes the primary color when the
            // user has liked the photo.
            if (photo.user_likes) {
                likesView.setCompoundDrawablesWithIntrinsicBounds(new com.welvevik.vkfree.ui.view.ColoredIconDrawable(colorPrimary, Color.WHITE, R.drawable.ic_like), null, null, null);
                likesView.setTextColor(colorPrimary);
            } else {
                likesView.setCompoundDrawablesWithIntrinsicBounds(new com.welvevik.vkfree.ui.view.ColoredIconDrawable(Color.WHITE, colorPrimary, R.drawable.ic_like), null, null, null);
                likesView.setTextColor(Color.WHITE);
            }
            commentsView.setText(String.valueOf(photo.comments));
            commentsView.setCompoundDrawablesWithIntrinsicBounds(new com.welvevik.vkfree.ui.view.ColoredIconDrawable(Color.WHITE, colorPrimary, R.drawable.ic_comments), null, null, null);
            peopleView.setText(String.valueOf(photo.tags));
            peopleView.setCompoundDrawablesWithIntrinsicBounds(new com.welvevik.vkfree.ui.view.ColoredIconDrawable(Color.WHITE, colorPrimary, R.drawable.ic_people_svg), null, null, null);

            descriptionView.setText(photo.text);

            likesView.setVisibility(View.VISIBLE);
            commentsView.setVisibility(View.VISIBLE);
            peopleView.setVisibility(View.VISIBLE);
        } else {
            likesView.setVisibility(View.GONE);
            commentsView.setVisibility(View.GONE);
            peopleView.setVisibility(View.GONE);
        }
    }

    private void updateCounter()
    {
        // Shows a one-based index; for example, position 0 with 120 photos in total formats 1 and
        // 120 into the label.
        String str = String.format(getString(R.string.label_x_of_y), position + 1, totalCount);
        ((TextView) getToolbar().findViewById(R.id.text)).setText(str);
    }

    public void toggleControls()
    {
        controlsHidden = !controlsHidden;
        animateControls(controlsHidden);
    }

    @Override
    protected void showDefaultProgressDialog()
    {
        // Showing the dialog only when none is found under its tag keeps repeated tag clicks from
        // stacking dialogs.
        if (getSupportFragmentManager().findFragmentByTag("tag.progress") == null) {
            final androidx.fragment.app.DialogFragment dialog = MessageDialog.newInstance(DIALOG_PROGRESS, 1, null, TheApp.getInstance().getString(R.string.label_loading));
            dialog.setCancelable(false);
            showDialog(dialog, "tag.progress");
        }
    }

    protected void setLoadingVisible(boolean visible)
    {
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showResult(String requestId, Object result)
    {
        Logger.debug(32, "onRequestFinished: ", requestId);

        if (TextUtils.equals(photosRequestId, requestId)) {
            VKList<VKApiPhoto> photos;
            if (result instanceof VKApiAttachments) {
                VKApiAttachments photosResponse = (VKApiAttachments) result;
                // A VKApiAttachments result is a conversation page: its cursor is stored and the
                // total grows by the new items. For example, 30 loaded plus a response of 20 gives
                // 50.
                startFrom = photosResponse.next_from;
                photos = photosResponse.getAsPhotoArray();
                totalCount = attachments.size() + photos.size();
            } else {
                photos = (VKPhotoArray) result;
                // An album or info response carries a count, which replaces the total only when it
                // is positive and different.
                if (photos.count > 0 && totalCount != photos.count) {
                    totalCount = photos.count;
                    updateCounter();
                }
            }
            if (loadOffset > 0) {
                attachments.addAll(photos);
            } else {
                // replace known photos with the loaded ones and append the rest
                if (attachments == null) {
                    attachments = new VKList<>();
                    attachments.addAll(photos);
                } else {
                    // Photos already in the list are swapped in at the same index by indexOf
                    // equality, and unknown ones are appended. For example, [A, B] merged with
                    // [B', C] gives [A, B', C].
                    for (VKApiPhoto photo : photos) {
                        int i = attachments.indexOf(photo);
                        if (i >= 0) {
                            attachments.remove(i);
                            attachments.add(i, photo);
                        } else {
                            attachments.add(photo);
                        }
                    }
                }
                // Refreshing the footer here shows the loaded likes and comments for the current
                // photo.
                updateActionButtons();
            }

            // The pager is rebuilt on every photos response, whether items were appended or
            // merged, and stays on the current position.
            setupPager(position);
            setLoadingVisible(false);
        } else if (TextUtils.equals(likeRequestId, requestId)) {
            likeRequestId = null;
            if (result != null) {
                if (likePhoto != null) {
                    // The like response holds the new like count, which replaces the count changed
                    // before the request.
                    likePhoto.likes = (Integer) result;
                    updateActionButtons();
                }
            }
        } else if (TextUtils.equals(tagsRequestId, requestId)){
            dismissProgressDialog();

            // Stored so that a later pick in the list dialog can map its index back to a tag.
            tags = (VKTagArray) result;
            showTaggedUsers();
        } else {
            super.showResult(requestId, result);
        }
    }

    @Override
    public void onRequestFailed(String requestId, ExceptionWithErrorCode exception, ApiRequest<?> request)
    {
        Logger.trace(32);

        super.onRequestFailed(requestId, exception, request);

        if (TextUtils.equals(photosRequestId, requestId)) {
            // A failed page load only hides the spinner; the list and the pager stay as they were.
            setLoadingVisible(false);
        } else if (TextUtils.equals(tagsRequestId, requestId)){
            dismissProgressDialog();
        } else if (TextUtils.equals(likeRequestId, requestId)) {
            likeRequestId = null;
            if (likePhoto != null) {
                VKApiPhoto photo = likePhoto;
                // undo the optimistic like or unlike
                if (photo.user_likes) {
                    photo.likes--;
                } else {
                    photo.likes++;
                }
                photo.user_likes = !photo.user_likes;

                updateActionButtons();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Clicks do nothing unless the current item is a photo.
        if (currentAttachment instanceof VKApiPhoto) {
            VKApiPhoto photo = (VKApiPhoto) currentAttachment;

            switch (view.getId()) {
                case R.id.gallery_footer:
                case R.id.gallery_description:
                case R.id.gallery_comments:
                    startActivity(IntentFactory.getPhotoDetailsIntent(photo));
                    break;
                case R.id.gallery_likes:
                    // Only one like request at a time. The count and flag change before the
                    // request, and onRequestFailed reverts them.
                    if (likeRequestId == null) {
                        likePhoto = photo;
                        if (!photo.user_likes) {
                            photo.likes++;
                            photo.user_likes = true;
                            likeRequestId = ApiRequests.addLike("photo", photo.owner_id, photo.id, photo.access_key, commandReceiver);
                        } else {
                            photo.likes--;
                            photo.user_likes = false;
                            likeRequestId = ApiRequests.deleteLike("photo", photo.owner_id, photo.id, commandReceiver);
                        }

                        updateActionButtons();
                    }
                    break;
                case R.id.gallery_people:
                    // Tags are requested only when the photo reports at least one.
                    if (photo.tags > 0) {
                        showDefaultProgressDialog();
                        tags = null;
                        tagsRequestId = ApiRequests.getPhotoTags(photo.owner_id, photo.id, commandReceiver);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCancel2(int requestId, Object data)
    {

    }

    @Override
    public void onConfirm(int requestId, Object data)
    {
        if (tags != null){
            // The dialog passes the index of the picked row, which is used as an index into tags
            // to build a user for the profile screen.
            final VKApiTag tag = (VKApiTag) tags.get((Integer) data);

            final VKApiUser user = new VKApiUser();
            user.id = tag.userId;
            user.full_name = tag.taggedName;

            startActivity(IntentFactory.getUserProfileIntent(user));
        }
    }

    @Override
    protected void dismissProgressDialog()
    {
        final Fragment f = getSupportFragmentManager().findFragmentByTag("tag.progress");
        if (f != null) {
            // Any exception thrown by dismiss is caught and ignored.
            try {
                ((androidx.fragment.app.DialogFragment) f).dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds one fragment per attachment, reading the same list the activity fills, so the item
     * count follows the list size.
     */
    public static class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {

        private List<VKAttachments.VKDrawableAttachment> attachments;
        private VKApiPhotoAlbum album;
        private boolean canEdit;
        private int startPosition;

        public PhotoPagerAdapter(FragmentManager fm, List<VKAttachments.VKDrawableAttachment> attachments, VKApiPhotoAlbum album, boolean canEdit, int startPosition)
        {
            super(fm);
            this.attachments = attachments;
            this.album = album;
            this.canEdit = canEdit;
            this.startPosition = startPosition;
        }

        @Override
        public Fragment getItem(int i)
        {
            if (attachments.get(i).isGif()) {
                // Only the GIF at the start position autoplays. The start position is then set to
                // -1, so a fragment for that page created again later does not autoplay.
                boolean startPlay = startPosition == i;
                if (startPlay) {
                    startPosition = -1;
                }
                return PlayableGalleryFragment.newInstance(attachments.get(i), startPlay);
            }

            return PhotoGalleryFragment.newInstance(attachments.get(i), album, canEdit);
        }

        @Override
        public int getCount()
        {
            return attachments.size();
        }
    }

}
