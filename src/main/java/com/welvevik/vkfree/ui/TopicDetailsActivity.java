/*
 * Shows one discussion topic with its comments, with the topic title and a pin or lock icon in the
 * toolbar. The topic comes from the intent on first start and from saved state afterwards, and
 * onSaveInstanceState writes it back under the same key. TopicDetailsFragment is created once and
 * found again by tag after recreation. The public setTopic and updatePinState update the stored
 * topic and the toolbar views.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.community.TopicDetailsFragment;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiTopic;

public class TopicDetailsActivity extends CommentsActivity {

    private VKApiTopic mTopic;

    private TextView mTitleView;
    private ImageView mPinView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mTopic = getIntent().getParcelableExtra("extra.TOPIC");
        } else {
            // After recreation the saved copy is used, so changes made through setTopic or
            // updatePinState are kept.
            mTopic = savedInstanceState.getParcelable("extra.TOPIC");
        }

        // mTopic must be non-null here. The custom title view may be null, which leaves both
        // toolbar views unset so later updates skip the UI.
        View customTitle = addToolbarTitleOptions(true, mTopic.title);
        if (customTitle != null) {
            mTitleView = (TextView) customTitle.findViewById(R.id.text);
            mPinView = (ImageView) customTitle.findViewById(R.id.image);
        }

        updatePinState(mTopic.is_fixed, mTopic.is_closed);

        if (savedInstanceState == null) {
            pageHandler = TopicDetailsFragment.newInstance(mTopic);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, pageHandler, "TopicDetailsFragment").commit();
        } else {
            // After recreation the fragment manager has restored the fragment, so only the
            // reference is taken back.
            pageHandler = (TopicDetailsFragment) getSupportFragmentManager().findFragmentByTag("TopicDetailsFragment");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extra.TOPIC", mTopic);
    }

    public void setTopic(VKApiTopic topic) {
        mTopic = topic;
        if (mTitleView != null) {
            mTitleView.setText(mTopic.title);
        }
    }

    @Override
    protected void setPageTitle(String title) {
    }

    /**
     * Writes the flags into mTopic first, then posts the icon choice to the view's queue. Fixed
     * and closed gives the lock pin, closed alone the block icon, fixed alone the pin, and neither
     * clears the image with resource 0 while the view stays visible.
     */
    public void updatePinState(boolean is_fixed, boolean is_closed) {
        mTopic.is_fixed = is_fixed;
        mTopic.is_closed = is_closed;

        if (mPinView != null) {

            mPinView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      mPinView.setVisibility(View.VISIBLE);
                                      if (mTopic.is_fixed && mTopic.is_closed) {
                                          mPinView.setImageResource(R.drawable.ic_pin_lock);
                                      } else if (mTopic.is_closed) {
                                          mPinView.setImageResource(R.drawable.ic_analyzer_block);
                                      } else if (mTopic.is_fixed) {
                                          mPinView.setImageResource(R.drawable.ic_pin_w_svg);
                                      } else {
                                          mPinView.setImageResource(0);
                                      }
                                  }
                              }
            );
        }
    }
}
