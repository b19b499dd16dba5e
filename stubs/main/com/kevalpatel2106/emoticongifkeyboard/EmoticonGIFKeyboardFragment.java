// Stand-in for com.kevalpatel2106.emoticongifkeyboard.EmoticonGIFKeyboardFragment (the
// EmoticonGIFKeyboard fork, not served here): the in-app keyboard of emoticons and GIFs shown in a
// container under the text field. Only the members the app calls, plus what they need.
package com.kevalpatel2106.emoticongifkeyboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.kevalpatel2106.emoticongifkeyboard.emoticons.Emoticon;
import com.kevalpatel2106.emoticongifkeyboard.emoticons.EmoticonSelectListener;
import com.kevalpatel2106.emoticongifkeyboard.gifs.Gif;
import com.kevalpatel2106.emoticongifkeyboard.gifs.GifProviderProtocol;
import com.kevalpatel2106.emoticongifkeyboard.gifs.GifSelectListener;
import com.kevalpatel2106.emoticongifkeyboard.stickers.StickerSelectListener;

import java.util.List;

/**
 * The keyboard: a row of emoticons with a backspace key and, when a GIF config is given, a row of
 * the provider's trending GIFs. It lives in a container view: open() shows the container, close()
 * hides it.
 */
public class EmoticonGIFKeyboardFragment extends Fragment {

    /** The emoticons the keyboard offers, in order. */
    private static final String[] EMOTICONS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE18",
            "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDC4D",
            "\uD83D\uDC4E", "\u2764\uFE0F", "\uD83D\uDD25", "\uD83C\uDF89"
    };
    private static final int GIF_COUNT = 20;

    private View container;
    private EmoticonConfig emoticonConfig;
    private GIFConfig gifConfig;

    /**
     * A keyboard shown in the given container (closed at first), telling the configs' listeners
     * what the user picks; either config may be null to leave that part out.
     */
    public static EmoticonGIFKeyboardFragment getNewInstance(@NonNull View container,
                                                             @Nullable EmoticonConfig emoticonConfig,
                                                             @Nullable GIFConfig gifConfig) {
        EmoticonGIFKeyboardFragment fragment = new EmoticonGIFKeyboardFragment();
        fragment.container = container;
        fragment.emoticonConfig = emoticonConfig;
        fragment.gifConfig = gifConfig;
        container.setVisibility(View.GONE);
        return fragment;
    }

    public boolean isOpen() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void open() {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    public void close() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (emoticonConfig != null && emoticonConfig.emoticonSelectListener != null) {
            root.addView(buildEmoticonRow(emoticonConfig.emoticonSelectListener));
        }
        if (gifConfig != null && gifConfig.gifProvider != null && gifConfig.gifSelectListener != null) {
            LinearLayout gifRow = new LinearLayout(inflater.getContext());
            HorizontalScrollView scroll = new HorizontalScrollView(inflater.getContext());
            scroll.addView(gifRow);
            root.addView(scroll);
            loadGifs(gifRow, gifConfig);
        }
        return root;
    }

    private View buildEmoticonRow(final EmoticonSelectListener listener) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (final String unicode : EMOTICONS) {
            TextView key = newKey(unicode);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.emoticonSelected(new Emoticon(unicode));
                }
            });
            row.addView(key);
        }
        TextView backspace = newKey("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackSpace();
            }
        });
        row.addView(backspace);
        HorizontalScrollView scroll = new HorizontalScrollView(requireContext());
        scroll.addView(row);
        return scroll;
    }

    private TextView newKey(String text) {
        TextView key = new TextView(requireContext());
        key.setText(text);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int pad = dp(8);
        key.setPadding(pad, pad, pad, pad);
        return key;
    }

    /** Asks the provider for its GIFs off the main thread, then shows each as a tappable image. */
    private void loadGifs(final LinearLayout row, final GIFConfig config) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Gif> gifs = config.gifProvider.getTrendingGifs(GIF_COUNT);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        for (final Gif gif : gifs) {
                            ImageView image = new ImageView(requireContext());
                            image.setLayoutParams(new LinearLayout.LayoutParams(dp(96), dp(96)));
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    config.gifSelectListener.onGifSelected(gif);
                                }
                            });
                            Glide.with(EmoticonGIFKeyboardFragment.this).load(gif.getGifUrl()).into(image);
                            row.addView(image);
                        }
                    }
                });
            }
        }, "gif-keyboard").start();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * What the emoticon page reports to: the emoticon listener and (in this fork) the sticker
     * listener. This stand-in has no sticker page (it has no source of stickers), so only the
     * emoticon listener is told of picks.
     */
    public static class EmoticonConfig {
        private EmoticonSelectListener emoticonSelectListener;
        private StickerSelectListener stickerSelectListener;

        /** The listeners for emoticons (and backspace) and for stickers. */
        public EmoticonConfig setEmoticonSelectListener(@Nullable EmoticonSelectListener emoticonSelectListener,
                                                        @Nullable StickerSelectListener stickerSelectListener) {
            this.emoticonSelectListener = emoticonSelectListener;
            this.stickerSelectListener = stickerSelectListener;
            return this;
        }
    }

    /**
     * What the GIF page shows (the provider's GIFs) and whom it tells of a pick.
     */
    public static class GIFConfig {
        private final GifProviderProtocol gifProvider;
        private GifSelectListener gifSelectListener;

        public GIFConfig(@NonNull GifProviderProtocol gifProvider) {
            this.gifProvider = gifProvider;
        }

        public GIFConfig setGifSelectListener(@Nullable GifSelectListener gifSelectListener) {
            this.gifSelectListener = gifSelectListener;
            return this;
        }
    }
}
