package app.newsfeed;

/**
 * What the user did on a comment shown under a post ({@link CommentSection.CommentHolder}).
 */
public enum CommentAction {
    /** Open the comment where it stands: its thread or the post's comments. */
    OPEN
}
