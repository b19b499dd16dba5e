package d6;

import android.text.TextUtils;

import com.vk.sdk.api.model.VKApiUserFull;

import settings.AppSettings;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The alphabetical order of friend lists: by first name, or by last name when the friends order
 * setting is 1 (setting 2 keeps the API's order and doesn't sort).
 */
public class FriendsSorter {

    /** The name a friend is sorted and sectioned by; empty when the user has none. */
    public static String getSectionName(VKApiUserFull user) {
        String first = user.first_name == null ? "" : user.first_name.trim();
        String last = user.last_name == null ? "" : user.last_name.trim();
        if (AppSettings.getFriendsOrder() == 1) {
            return TextUtils.isEmpty(last) ? first : last;
        }
        return TextUtils.isEmpty(first) ? last : first;
    }

    /** Sorts the friends by their section names, as the user's language orders letters. */
    public static void sort(List<? extends VKApiUserFull> users) {
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(users, new Comparator<VKApiUserFull>() {
            @Override
            public int compare(VKApiUserFull a, VKApiUserFull b) {
                return collator.compare(getSectionName(a), getSectionName(b));
            }
        });
    }
}
