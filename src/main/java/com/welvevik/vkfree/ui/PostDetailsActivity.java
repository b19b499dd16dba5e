/*
 * Shows one wall post with its comments inside a PostDetailsFragment2, which is built from the
 * post, user map, post id, flags, parent comment and author passed in the intent. On recreation
 * the fragment is found again by its tag instead of being rebuilt. Confirmations with request code
 * 1008 go to that fragment; all others go to the parent activity.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiPost;

import util.UserFormatter;

import java.util.HashMap;

import app.ui.fragment.PostDetailsFragment2;

public class PostDetailsActivity extends CommentsActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addToolbarTitle(getString(R.string.label_post));

        // Any of these extras may be absent; each is passed as it is to the fragment, which
        // decides what to show.
        VKApiPost post = getIntent().getParcelableExtra("arg.EXTRA_POST");
        HashMap usersIds = (HashMap) getIntent().getSerializableExtra("arg.EXTRA_USERS");
        String postId = getIntent().getStringExtra("arg.EXTRA_POST_ID");
        boolean fromWall = getIntent().getBooleanExtra("arg.EXTRA_FROM_WALL", false);
        boolean openComments = getIntent().getBooleanExtra("arg.EXTRA_TO_COMMENTS", false);
        VKApiComment parentComment = getIntent().getParcelableExtra("arg.EXTRA_PARENT_COMMENT");

        AuthorHolder holder = getIntent().getParcelableExtra("arg.EXTRA_AUTHOR_HOLDER");

        // The fragment is created only on a first start; after recreation the restored one is
        // looked up by the same tag.
        if (savedInstanceState == null) {
            pageHandler = PostDetailsFragment2.newInstance(post, usersIds, postId, openComments, fromWall, parentComment, holder);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, pageHandler, "PostDetailsFragment")
                    .commit();

        } else {
            pageHandler = (PostDetailsFragment2) getSupportFragmentManager().findFragmentByTag("PostDetailsFragment");
        }
    }

    @Override
    protected void setPageTitle(String query)
    {
        UserFormatter.setTitle(this, 0, query);
    }

    @Override
    public void onConfirm(int requestId, Object arg)
    {
        // Only request code 1008 is handled here, by finding the fragment by its tag; all other
        // codes keep the inherited handling.
        if (requestId == 1008) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PostDetailsFragment");
            if (fragment != null && fragment instanceof PostDetailsFragment2) {
                ((PostDetailsFragment2) fragment).onConfirm(requestId, arg);
            }
        } else {
            super.onConfirm(requestId, arg);
        }
    }
}
