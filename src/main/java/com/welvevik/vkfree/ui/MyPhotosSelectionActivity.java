/*
 * Hosts one albums list and merges both ways of picking into a single result. A photo tapped in
 * the list goes straight to returnPhoto. An album starts PhotoAlbumActivity for a result, and
 * onActivityResult unwraps the photo it sends back and passes it to returnPhoto. returnPhoto sets
 * RESULT_OK and finishes this screen.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.PhotoAlbumsFragment;
import util.Extras;
import util.IntentExtras;

/**
 * Picks one photo to attach. It lists the albums of the user in "extra.user_id" (the user's own
 * without it); an album opens for picking (PhotoAlbumActivity with ACTION_PICK), and the photo
 * picked there, or a photo tapped here, goes back to the caller under IntentExtras.ATTACHMENT.
 */
public class MyPhotosSelectionActivity extends BaseFabRefreshActivity implements PhotoAlbumsFragment.AlbumActionHandler {

    public static final String EXTRA_USER_ID = "extra.user_id";

    private static final String TAG_FRAGMENT = "AlbumsFragment";

    /** The album opened for picking. */
    private static final int REQUEST_PICK_PHOTO = 1;

    private PhotoAlbumsFragment albumsFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_no_drawer;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return albumsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        addToolbarTitleOptions(true, getString(R.string.label_pick_photo_title));

        if (fab != null) {
            fab.setVisibility(View.GONE);
        }

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            albumsFragment = PhotoAlbumsFragment.newInstance(getIntent().getIntExtra(EXTRA_USER_ID, 0));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, albumsFragment, TAG_FRAGMENT).commit();
        } else {
            // The lookup relies on the same TAG_FRAGMENT used when adding, so presenter and
            // createContentHandler keep pointing at the restored instance.
            albumsFragment = (PhotoAlbumsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
        presenter = albumsFragment;
    }

    @Override
    public void openAlbum(VKApiPhotoAlbum album, ImageView thumb, boolean needEdit) {
        Intent intent = new Intent(Intent.ACTION_PICK, null, this, PhotoAlbumActivity.class);
        intent.putExtra("extra.album", album);
        // The picked photo comes back through onActivityResult under REQUEST_PICK_PHOTO.
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    public void openPhoto(VKApiPhotoAlbum album, VKApiPhoto photo, int idx, ImageView thumb) {
        returnPhoto(photo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_PHOTO) {
            // On a cancel, or a result without a photo, the request is still consumed and this
            // screen stays open so another album can be tried.
            if (resultCode == Activity.RESULT_OK && data != null) {
                VKApiPhoto photo = data.getParcelableExtra(Extras.PHOTO);
                if (photo != null) {
                    returnPhoto(photo);
                }
            }
            return;
        }
        // Results for other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void returnPhoto(VKApiPhoto photo) {
        Intent result = new Intent();
        result.putExtra(IntentExtras.ATTACHMENT, photo);
        // The result must be set before finish so the caller receives it.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
