/*
 * Builds the screen's view in code as a single ImageView that loads the URL passed to newInstance
 * through the base fragment's image loader and fits the whole image inside the view.
 */
package com.welvevik.vkfree.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.GifActivity;

import app.ui.fragment.BaseFragment;

/** A GIF document shown whole (GifActivity); a tap hides or shows the screen's toolbar. */
public class GifFragment extends BaseFragment {

    /**
     * The URL goes into the arguments bundle under "arg.url", which the framework keeps when the
     * fragment is re-created, and onCreateView reads it back with the same key.
     */
    public static GifFragment newInstance(String url) {
        GifFragment fragment = new GifFragment();
        Bundle args = new Bundle();
        args.putString("arg.url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setId(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check makes the tap do nothing in any other activity, or when
                // getActivity returns null.
                if (getActivity() instanceof GifActivity) {
                    ((GifActivity) getActivity()).toggleToolbar();
                }
            }
        });
        getImageLoader().displayImage(getArguments().getString("arg.url"), image, R.drawable.bg_default_image);
        return image;
    }
}
