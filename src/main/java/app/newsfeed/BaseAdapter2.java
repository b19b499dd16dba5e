package app.newsfeed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Base of the app's recycler adapters. It follows its screen's lifecycle and its list's scrolling:
 * while the screen is paused or the list flings, the image loads of the list are held back, and
 * they go on when the screen resumes or the list settles.
 */
public abstract class BaseAdapter2<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private RecyclerView recyclerView;
    /** The image requests of the list, taken once the list is known. */
    private RequestManager imageRequests;
    private boolean paused;
    private boolean flinging;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    /** The screen went to the background: image loads wait. */
    public void pause() {
        paused = true;
        applyImageState();
    }

    /** The screen is back: held image loads go on (unless the list is still flinging). */
    public void resume() {
        paused = false;
        applyImageState();
    }

    /**
     * The list's scroll state (RecyclerView.SCROLL_STATE_*): a fling holds the image loads back,
     * dragging or resting lets them run.
     */
    public void setScrollState(int newState) {
        flinging = newState == RecyclerView.SCROLL_STATE_SETTLING;
        applyImageState();
    }

    /** The screen is gone: no load is left held back, and the list is forgotten. */
    public void destroy() {
        paused = false;
        flinging = false;
        if (imageRequests != null && imageRequests.isPaused()) {
            imageRequests.resumeRequests();
        }
        imageRequests = null;
        recyclerView = null;
    }

    private void applyImageState() {
        if (imageRequests == null) {
            if (recyclerView == null) {
                return;
            }
            imageRequests = Glide.with(recyclerView);
        }
        if (paused || flinging) {
            imageRequests.pauseRequests();
        } else {
            imageRequests.resumeRequests();
        }
    }
}
