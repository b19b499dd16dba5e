package app.newsfeed;

import com.vk.sdk.api.model.VKApiPost;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.HashMap;

/**
 * One row of a wall: the post, and the authors (by owner id, communities negated) its header and
 * reposts are shown with. The map is the screen's, shared by all its rows, so authors that arrive
 * later show up on the next bind.
 */
public class PostItem {
    public final VKApiPost post;
    public final HashMap<Integer, AuthorHolder> authors;

    public PostItem(VKApiPost post, HashMap<Integer, AuthorHolder> authors) {
        this.post = post;
        this.authors = authors != null ? authors : new HashMap<Integer, AuthorHolder>();
    }
}
