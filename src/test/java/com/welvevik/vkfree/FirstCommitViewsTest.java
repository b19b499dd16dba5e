/*
 * Tests custom views and parcelable media entries directly, with no server. Each test builds its
 * view on a plain Robolectric Activity, gives it input through public setters or measure calls,
 * and checks the result. The measure tests pass exact MeasureSpecs, so any other size comes from
 * the view's own onMeasure. The parcel test writes three entries into one Parcel and reads them
 * back in the same order, so each read relies on the entry before it consuming exactly the bytes
 * it wrote.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.adapter.media.PhotoEntry;
import com.welvevik.vkfree.ui.adapter.media.VideoEntry;
import com.welvevik.vkfree.ui.view.DynamicImageView;
import com.welvevik.vkfree.ui.view.EmojiconTextView;
import com.welvevik.vkfree.ui.view.GifView;
import com.welvevik.vkfree.ui.view.KeepRatioImageView;
import com.welvevik.vkfree.ui.view.TintImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adapters.PhotoAdapter;

/** The first commit's own views and list entries that nothing else tests, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class FirstCommitViewsTest {

    /**
     * Every view built here uses this created and resumed activity as its Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Wraps a size in an EXACTLY spec; for example, exactly(300) asks for 300 px, so each
     * assertion shows where a view overrides the size its parent requested.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void linkTextBecomesLinksThatStoreTheirAddressAsTheTag() {
        // The emojiconLinks attribute turns link detection on; the plain view built later without
        // it gets no spans.
        EmojiconTextView view = new EmojiconTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.emojiconLinks, "true").build());
        // The text holds a hashtag, a bare domain and a word wrapped in U+200E marks, and all
        // three become URL spans.
        view.setText("see #news at example.com and \u200Emarked\u200E");
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
        assertEquals(3, spans.length);
        // The marked word's span comes first in the array even though it is last in the text, so
        // the order comes from how the view adds spans, not from text position.
        assertEquals("marked", spans[0].getURL());
        assertEquals("#news", spans[1].getURL());
        assertEquals("example.com", spans[2].getURL());
        // Clicking a span stores its URL as the view's tag, which is what this assertion reads.
        spans[1].onClick(view);
        assertEquals("#news", view.getTag());

        EmojiconTextView plain = new EmojiconTextView(activity, null);
        plain.setText("see #news");
        // 9 is the length of "see #news", so the whole text is searched.
        assertEquals(0, ((Spanned) plain.getText()).getSpans(0, 9, URLSpan.class).length);
    }

    @Test
    public void imageViewsMeasureByTheirOwnRules() {
        FrameLayout parent = new FrameLayout(activity);
        // The cell for position 1 ignores the 100 px height it is offered and comes out 300 px
        // tall, the same as its width.
        PhotoAdapter photos = new PhotoAdapter(activity, 0, 3);
        View cell = photos.onCreateViewHolder(parent, photos.getItemViewType(1)).itemView;
        cell.measure(exactly(300), exactly(100));
        assertEquals(300, cell.getMeasuredHeight());

        KeepRatioImageView keepRatio = new KeepRatioImageView(activity, null, 0);
        keepRatio.setRealWidth(800);
        keepRatio.setRealHeight(600);
        // With an 800 by 600 real size and 400 px offered, the height follows the ratio: 400 * 600
        // / 800 = 300, and the 10 px height spec is ignored.
        keepRatio.measure(exactly(400), exactly(10));
        assertEquals(300, keepRatio.getMeasuredHeight());
        // With keepSize on, the real size wins over the spec: the 500 px width offered becomes the
        // real 800.
        keepRatio.setKeepSize(true);
        keepRatio.measure(exactly(500), exactly(10));
        assertEquals(800, keepRatio.getMeasuredWidth());

        DynamicImageView dynamic = new DynamicImageView(activity, null);
        // The drawable matters only for its 100 by 50 intrinsic size, a 2:1 ratio for the view to
        // keep.
        ColorDrawable wide = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        };
        dynamic.setImageDrawable(wide);
        dynamic.measure(exactly(300), exactly(10));
        // 300 px wide at the drawable's 2:1 ratio gives 300 / 2 = 150 px high, not the 10 px
        // requested.
        assertEquals(150, dynamic.getMeasuredHeight());

        GifView gif = new GifView(activity, null, 0);
        // onMeasure is called directly; with no GIF set, the height is 100 dp converted to px,
        // whatever height is asked.
        gif.onMeasure(exactly(300), exactly(10));
        assertEquals(GifView.dpToPx(100), gif.getMeasuredHeight());
    }

    @Test
    public void aTintImageTakesItsPressedTintWhilePressed() {
        // The normal and pressed tint colors come from attributes, and the color filter follows
        // each change of the pressed state.
        TintImageView view = new TintImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColorNormal, "#ff0000")
                .addAttribute(R.attr.tintColorPressed, "#0000ff").build());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());

        // A one-color state list replaces the tint, and the filter switches to that color at once,
        // still in SRC_ATOP mode.
        view.setColorFilter(ColorStateList.valueOf(Color.GREEN));
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
    }

    @Test
    public void mediaEntriesComeBackFromAParcelWithOrWithoutADuration() {
        // One video has a thumbnail and no duration, the other an image and a duration, so both
        // paths through the optional fields are written and read back.
        VideoEntry noDuration = new VideoEntry(1, 2, 3L, "/v.mp4", "/t.jpg", null, null);
        VideoEntry withDuration = new VideoEntry(1, 2, 3L, "/v.mp4", null, "/i.jpg", 42);
        PhotoEntry photo = new PhotoEntry(4, 5, 6L, "/p.jpg", "/t.jpg", "/i.jpg");
        Parcel parcel = Parcel.obtain();
        noDuration.writeToParcel(parcel, 0);
        withDuration.writeToParcel(parcel, 0);
        photo.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; the CREATORs then read in the order the entries
        // were written, so an entry that read a different number of bytes than it wrote would
        // shift every later entry.
        parcel.setDataPosition(0);
        assertEquals(noDuration, VideoEntry.CREATOR.createFromParcel(parcel));
        assertEquals(withDuration, VideoEntry.CREATOR.createFromParcel(parcel));
        assertEquals(photo, PhotoEntry.CREATOR.createFromParcel(parcel));
        // Shows that equals compares the duration, so the equality checks above are not met by any
        // two entries.
        assertNotEquals(noDuration, withDuration);
        parcel.recycle();
    }
}
