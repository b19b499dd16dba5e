/*
 * Builds a clickable horizontal banner that holds one centered, all-caps white label with a
 * trailing arrow icon. Tapping it opens the more-apps destination through LinkOpener. Every
 * constructor runs the same buildView, so the layout is the same however the view is created.
 */
package com.welvevik.vkfree.ui.view;

import util.DimensionUtils;
import util.LinkOpener;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.welvevik.reader.R;

public class DefaultBannerView extends LinearLayout implements View.OnClickListener {

    public DefaultBannerView(Context context) {
        super(context);
        buildView(context);
    }

    public DefaultBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView(context);
    }

    public DefaultBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildView(context);
    }

    private void buildView(Context context) {
        AppCompatTextView view = new AppCompatTextView(context);
        view.setText(R.string.get_more_apps);
        view.setAllCaps(true);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_b_svg, 0);
        view.setCompoundDrawablePadding(DimensionUtils.dpToPx(10));

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The whole row is the click target, and the view registers itself as its own listener.
        setClickable(true);
        setOnClickListener(this);

        addView(view);
    }

    @Override
    public void onClick(View v) {
        // The context is cast to FragmentActivity, so the banner must be created with such an
        // activity as its context, or the tap throws ClassCastException.
        LinkOpener.openMoreApps((FragmentActivity) getContext(), null);
    }
}
