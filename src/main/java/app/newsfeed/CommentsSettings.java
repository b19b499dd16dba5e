package app.newsfeed;

/**
 * How a page of comments shows who writes a new comment: whether the user may choose to write as
 * the community, and whether the author's avatar and name show.
 */
public class CommentsSettings {
    public boolean hasAuthor;
    public boolean avatarVisible;
    public boolean authorVisible;

    public void setHasAuthor(boolean hasAuthor) {
        this.hasAuthor = hasAuthor;
    }

    public void setAvatarVisible(boolean avatarVisible) {
        this.avatarVisible = avatarVisible;
    }

    public void setAuthorVisible(boolean authorVisible) {
        this.authorVisible = authorVisible;
    }
}
