/*
 * Lists photo albums, either for a user id from the intent or, when none is passed, with the
 * fragment given 0 and an optional community. The id and community are read before super.onCreate
 * so isCommunity is already set for getLayoutResId and anything else the base calls during
 * creation. Opening an album starts the album screen with request code 1. Its OK result makes the
 * albums fragment remove or add the returned album. Opening a photo starts the photo viewer.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;

import api.ApiRequests;
import api.IntentFactory;

import util.Logger;

import com.welvevik.vkfree.ui.ResourceHelper;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.PhotoAlbumsFragment;

public class MyPhotosActivity extends BaseDrawerActivity implements PhotoAlbumsFragment.AlbumActionHandler
{
	private PhotoAlbumsFragment albumsFragment;
	private boolean isCommunity;
	/**
	 * Null unless the intent carries a community; it gates album creation for negative ids and
	 * editing in openAlbum.
	 */
	private VKApiCommunityFull community;

	@Override
	protected int getSelectedNavItem()
	{
		return 8;
	}

	@Override
	protected Drawable getFabDrawable()
	{
		return ResourceHelper.getDrawable(TheApp.getContext(), R.drawable.fab_add_svg);
	}

	@Override
	protected int getLayoutResId()
	{
		if (isCommunity) {
			return R.layout.activity_main;
		} else {
			return R.layout.activity_main_no_drawer;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Integer.MIN_VALUE marks a missing user id.
		int userId = getIntent().getIntExtra("com.welvevik.vkfree.ui.EXTRA_USER_ID", Integer.MIN_VALUE);
		community = getIntent().getParcelableExtra("com.welvevik.vkfree.ui.EXTRA_COMMUNITY");

		// The mode depends only on whether a user id was passed, not on whether a community extra
		// exists.
		isCommunity = (userId == Integer.MIN_VALUE);

		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

		if (!isCommunity) {
			addToolbarTitleOptions(true, getString(R.string.navdrawer_item_photos));

			// Status bar coloring applies only when a user id was given.
			if (shouldApplyTheme()) {
				themeManager.setStatusBarColor(getColorPrimaryDark());
			}
		} else {
			addToolbarTitleNoBack(TheApp.getContext().getString(R.string.navdrawer_item_photos));
		}

		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// without a user id (the drawer) the fragment's 0 loads the current user's albums
			albumsFragment = PhotoAlbumsFragment.newInstance(isCommunity ? 0 : userId);
			transaction.add(R.id.fragment, albumsFragment, "AlbumsFragment");
			transaction.commit();
		} else {
			albumsFragment = (PhotoAlbumsFragment)getSupportFragmentManager().findFragmentByTag("AlbumsFragment");
		}
		presenter = albumsFragment;

		if (fab != null) {
			boolean can_create;
			// Negative ids, including the missing-id sentinel, depend on the community's create
			// flag; other ids depend on being the current user. For example, id 123 as the current
			// user shows the FAB, and id -5 without that flag hides it.
			if (userId < 0) {
				can_create = community != null && community.can_create_album;
			} else {
				can_create = ApiRequests.getInstance().isCurrentUser(userId);
			}
			// With no user id passed, the FAB is always visible whatever can_create says.
			fab.setVisibility(!isCommunity && !can_create ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected BaseFragment createContentHandler()
	{
		return albumsFragment;
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 is the album screen started in openAlbum. Result type 0 removes the album, 1 adds
		// it, and other types are ignored. An OK result with data never reaches the base, even
		// when the fragment is null.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				int resultType = data.getIntExtra("extra.result_type", 0);
				VKApiPhotoAlbum album = data.getParcelableExtra("extra.album");
				if (albumsFragment != null) {
					if (resultType == 0) {
						albumsFragment.removeAlbum(album);
					} else if (resultType == 1) {
						albumsFragment.addAlbum(album);
					}
				}
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void openAlbum(VKApiPhotoAlbum album, ImageView view, boolean isOwner)
	{
		Logger.trace(32);

		Intent intent = new Intent(this, PhotoAlbumActivity.class);
		intent.putExtra("extra.album", album);
		// Since && binds tighter than ||, editing is allowed for a community admin or when the
		// album's owner is the current user.
		boolean can_edit = community != null && community.is_admin || ApiRequests.getInstance().isCurrentUser(album.owner_id);
		intent.putExtra("extra.can_edit", can_edit);
		intent.putExtra("extra.add_photos", isOwner);
		// With a view, the album screen opens with a shared-element transition named "hero";
		// without one it starts plainly. Both paths use request code 1.
		if (view != null) {
			ActivityCompat.startActivityForResult(this, intent, 1, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "hero").toBundle());
		} else {
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void openPhoto(VKApiPhotoAlbum album, VKApiPhoto photo, int index, ImageView view)
	{
		Logger.trace(32);

		startActivity(IntentFactory.createPhotoViewIntent(null, album, photo, index));
	}

}
