/*
 * Shows one photo's details in a PhotoDetailsFragment on top of the comments screen that
 * CommentsActivity provides, taking the photo from the "extra.PHOTO" intent extra and titling the
 * toolbar with the photo title string.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.vk.sdk.api.model.VKApiPhoto;

import app.ui.fragment.PhotoDetailsFragment;
import util.UserFormatter;

public class PhotoDetailsActivity extends CommentsActivity {

    private VKApiPhoto mPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get details from intent
        mPhoto = (VKApiPhoto) getIntent().getParcelableExtra("extra.PHOTO");
        addToolbarTitleOptions(true, TheApp.getInstance().getString(R.string.title_photo));

        // On first creation the fragment is built and put in the container under the tag
        // "PhotoDetailsFragment"; after recreation the existing one is found by that tag instead
        // of being added again.
        if (savedInstanceState == null) {
            pageHandler = PhotoDetailsFragment.newInstance(mPhoto);

            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.fragment, pageHandler, "PhotoDetailsFragment").
                    commit();

        } else {
            pageHandler = (PhotoDetailsFragment) getSupportFragmentManager().findFragmentByTag("PhotoDetailsFragment");
        }
    }

    @Override
    protected void setPageTitle(String title) {
        // Page titles are handed to UserFormatter.setTitle with the argument 2.
        UserFormatter.setTitle(this, 2, title);
    }
}
