package handlers;

import com.vk.sdk.api.model.VKApiUser;

/** Where a tapped user of a users list goes: the host screen that implements Listener. */
public class UserClickHandler {

    public interface Listener {
        void onUserClick(VKApiUser user);
    }
}
