package app.newsfeed;

import android.view.View;

import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKAttachments;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.lang.ref.WeakReference;

/**
 * The comment shown under a post in a list: its holder and what it reports.
 */
public final class CommentSection {

    private CommentSection() {
    }

    /**
     * What the comment under a post reports, beside everything a post row reports: actions on the
     * comment, taps on its photo and author, and a changed comment count.
     */
    public interface CommentListener extends PostListener {

        void onCommentAction(VKApiComment comment, CommentAction action);

        void onCommentPhotoClick(VKApiComment comment, VKAttachments.VKDrawableAttachment drawable);

        void onCommentAuthorClick(VKApiComment comment, AuthorHolder holder);

        void onCountChanged(int newCount);
    }

    /**
     * Holds the view of the comment under a post and the comment it shows (null when none). A long
     * press on the view reports {@link CommentAction#OPEN} for the comment. The listener is held
     * weakly: once it is gone, the press is dropped.
     */
    public static class CommentHolder implements View.OnLongClickListener {

        public final View view;
        public VKApiComment comment;
        private final WeakReference<CommentListener> listener;

        public CommentHolder(View view, WeakReference<CommentListener> listener) {
            this.view = view;
            this.listener = listener;
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            CommentListener commentListener = listener != null ? listener.get() : null;
            if (comment == null || commentListener == null) {
                return false;
            }
            commentListener.onCommentAction(comment, CommentAction.OPEN);
            return true;
        }
    }
}
