package app.newsfeed;

/**
 * What the user may do with a post shown on its page: delete it (and its comments), edit it, and
 * whether the post comes from a subscription.
 */
public class PostItemState {
    public boolean canDelete;
    public boolean canEdit;
    public boolean subscription;

    public PostItemState() {
    }

    public PostItemState(boolean canDelete, boolean canEdit, boolean subscription) {
        this.canDelete = canDelete;
        this.canEdit = canEdit;
        this.subscription = subscription;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }
}
