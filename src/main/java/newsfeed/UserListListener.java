package newsfeed;

import com.vk.sdk.api.model.VKApiUser;

/** What a screen hears from the user lists it hosts. */
public interface UserListListener {

    /** A tap on a user of the list. */
    interface UserClickListener {
        void onUserClicked(VKApiUser user);
    }
}
