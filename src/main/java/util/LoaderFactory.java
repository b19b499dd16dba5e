package util;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.concurrent.Callable;

/**
 * Loaders for the screens' LoaderManagers.
 */
public class LoaderFactory {

    /**
     * A loader that runs the query off the main thread and hands its cursor over; a failing query
     * gives a null cursor. Cursors it replaces or that come back unwanted are closed.
     */
    public static Loader<Cursor> createCursorLoader(Context context, final Callable<Cursor> query) {
        return new AsyncTaskLoader<Cursor>(context) {
            private Cursor cursor;

            @Override
            public Cursor loadInBackground() {
                try {
                    Cursor result = query.call();
                    if (result != null) {
                        result.getCount(); // fills the window here, off the main thread
                    }
                    return result;
                } catch (Exception e) {
                    Logger.exception(32, e);
                    return null;
                }
            }

            @Override
            public void deliverResult(Cursor data) {
                if (isReset()) {
                    IoUtils.close(data);
                    return;
                }
                Cursor old = cursor;
                cursor = data;
                if (isStarted()) {
                    super.deliverResult(data);
                }
                if (old != null && old != data) {
                    IoUtils.close(old);
                }
            }

            @Override
            protected void onStartLoading() {
                if (cursor != null) {
                    deliverResult(cursor);
                }
                if (takeContentChanged() || cursor == null) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }

            @Override
            public void onCanceled(Cursor data) {
                IoUtils.close(data);
            }

            @Override
            protected void onReset() {
                onStopLoading();
                IoUtils.close(cursor);
                cursor = null;
            }
        };
    }
}
