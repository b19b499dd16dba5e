package image;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Loads images from URLs into ImageViews through Glide. The placeholder resource (0 for none) is
 * shown while loading and stays when the load fails. Loads are bound to the lifecycle of the
 * screen the view belongs to; a view of a finished screen gets no load. Call on the main thread.
 */
public class ImageLoader {

    private static ImageLoader instance;

    /** The loader shared by code that has no screen loader at hand. */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(String url, ImageView view, int placeholder) {
        start(url, view, placeholder, null);
    }

    public void displayImage(String url, ImageView view, int placeholder) {
        start(url, view, placeholder, null);
    }

    public void load(String url, ImageView view, int placeholder) {
        start(url, view, placeholder, null);
    }

    /** Loads like loadImage; the listener hears whether the load completed or failed. */
    public void loadImageWithListener(String url, ImageView view, int placeholder, ImageLoadListener listener) {
        start(url, view, placeholder, listener);
    }

    /**
     * Sets the view's scale type, then loads; the listener hears whether the load completed or
     * failed (an empty URL fails).
     */
    public void load(String url, ImageView view, int placeholder, ImageLoadListener listener, ImageView.ScaleType scaleType) {
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        start(url, view, placeholder, listener);
    }

    private void start(String url, ImageView view, int placeholder, final ImageLoadListener listener) {
        if (isFinished(view.getContext())) {
            return;
        }
        // An empty URL goes to Glide as null, which shows the placeholder and reports a failure.
        String model = url == null || url.isEmpty() ? null : url;
        RequestBuilder<Drawable> request = Glide.with(view).load(model);
        if (placeholder != 0) {
            request = request.placeholder(placeholder).error(placeholder).fallback(placeholder);
        }
        if (listener != null) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object id, Target<Drawable> target, boolean isFirstResource) {
                    listener.onLoadFailed(id, e);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object id, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    listener.onLoadComplete(id, resource);
                    return false;
                }
            });
        }
        request.into(view);
    }

    private static boolean isFinished(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return activity.isFinishing() || activity.isDestroyed();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }
}
