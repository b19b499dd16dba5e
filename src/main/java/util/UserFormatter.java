package util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKApiUserFull;
import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.CommandService;

import net.ApiRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.IntentFactory;

/**
 * Turns users into the texts and pictures the screens show (names, photo, birthday and age,
 * relationship, online mark), reads owner ids out of links and mentions, and sends reports about
 * posts and users.
 */
public class UserFormatter {

    /** A link or mention to an owner: "id42", "club42", "public42", "event42", with or without a host. */
    private static final Pattern OWNER_LINK = Pattern.compile(
            "^(?:https?://)?(?:m\\.)?(?:vk\\.(?:com|ru)/)?(id|club|public|event)(\\d+)/?$");
    /** A mention in a post's text: "[id42|Name]" or "[club42|Name]". */
    private static final Pattern MENTION = Pattern.compile("\\[(id|club|public|event)(\\d+)\\|([^\\]]+)\\]");

    private UserFormatter() {
    }

    /** First and last name, e.g. "Anna Ivanova"; an absent part is left out. */
    public static String getFullName(VKApiUser user) {
        if (user == null) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(user.first_name)) {
            name.append(user.first_name);
        }
        if (!TextUtils.isEmpty(user.last_name)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(user.last_name);
        }
        if (name.length() == 0 && user.full_name != null) {
            name.append(user.full_name);
        }
        return name.toString();
    }

    /** The same as {@link #getFullName}; "" for no user. */
    public static String getName(VKApiUserFull user) {
        return getFullName(user);
    }

    /** How an account is listed: its name, with its short address when it has one. */
    public static String format(VKApiUserFull user) {
        String name = getFullName(user);
        if (user != null && !TextUtils.isEmpty(user.screen_name)) {
            return name + " (@" + user.screen_name + ")";
        }
        return name;
    }

    /** The largest of the user's photos (200, 100, 50 px); null for no user or no photo. */
    public static String getPhotoUrl(VKApiUser user) {
        if (user == null) {
            return null;
        }
        if (!TextUtils.isEmpty(user.photo_200)) {
            return user.photo_200;
        }
        return !TextUtils.isEmpty(user.photo_100) ? user.photo_100 : user.photo_50;
    }

    /** The year of "D.M.YYYY"; -1 when the birth date is missing or has no year. */
    public static int getBirthYear(VKApiUserFull user) {
        int[] parts = parseBirthDate(user);
        return parts != null && parts.length == 3 ? parts[2] : -1;
    }

    /**
     * The birthday and the age it gives today, e.g. "3.5.1990" on 1 May 2024 gives 33. Without a
     * year the date is in the current year and the age is 0; null when there is no birth date.
     */
    public static Pair<Date, Integer> getBirthday(VKApiUserFull user) {
        int[] parts = parseBirthDate(user);
        if (parts == null) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        Calendar birthday = Calendar.getInstance();
        birthday.clear();
        int year = parts.length == 3 ? parts[2] : today.get(Calendar.YEAR);
        birthday.set(year, parts[1] - 1, parts[0]);

        int age = 0;
        if (parts.length == 3) {
            age = today.get(Calendar.YEAR) - year;
            int month = today.get(Calendar.MONTH) + 1;
            if (month < parts[1] || (month == parts[1] && today.get(Calendar.DAY_OF_MONTH) < parts[0])) {
                age--;
            }
            age = Math.max(age, 0);
        }
        return new Pair<>(birthday.getTime(), age);
    }

    /** The same as {@link #getBirthday}. */
    public static Pair<Date, Integer> getAgeInfo(VKApiUserFull user) {
        return getBirthday(user);
    }

    /** "D.M.YYYY" or "D.M" as numbers; null when missing or not a date. */
    private static int[] parseBirthDate(VKApiUserFull user) {
        if (user == null || TextUtils.isEmpty(user.bdate)) {
            return null;
        }
        String[] parts = user.bdate.split("\\.");
        if (parts.length < 2 || parts.length > 3) {
            return null;
        }
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (result[0] < 1 || result[0] > 31 || result[1] < 1 || result[1] > 12) {
            return null;
        }
        return result;
    }

    /**
     * The relationship status in the user's grammatical gender (sex 1 female, otherwise male),
     * e.g. "Married"; "" for code 0 or an unknown code.
     */
    public static String getRelationText(VKApiUserFull user) {
        if (user == null || user.relation <= 0) {
            return "";
        }
        Context context = TheApp.getContext();
        String[] texts = context.getResources().getStringArray(
                user.sex == 1 ? R.array.relation_female : R.array.relation_male);
        return user.relation <= texts.length ? texts[user.relation - 1] : "";
    }

    /** The mark shown beside the profile's name: online or offline. */
    public static int getOnlineStatusIcon(VKApiUserFull user) {
        return user != null && user.online ? R.drawable.ic_status_online : R.drawable.ic_status_offline;
    }

    /**
     * The owner a tapped link names: a user's id, or a community's id negated; 0 when it names
     * none. The link is either an address ("id42", "vk.ru/club42") or the name of a mention in the
     * text ("Anna" for "[id42|Anna]").
     */
    public static int extractId(String text, String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        Matcher link = OWNER_LINK.matcher(url.trim());
        if (link.matches()) {
            return ownerId(link.group(1), link.group(2));
        }
        if (text != null) {
            Matcher mention = MENTION.matcher(text);
            while (mention.find()) {
                if (url.equals(mention.group(3))) {
                    return ownerId(mention.group(1), mention.group(2));
                }
            }
        }
        return 0;
    }

    private static int ownerId(String kind, String number) {
        try {
            int id = Integer.parseInt(number);
            return "id".equals(kind) ? id : -id;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Titles the screen with the page's title (type: the kind of page). */
    public static void setTitle(Activity activity, int type, String title) {
        activity.setTitle(title);
    }

    /**
     * Opens what a list dialog handed back: for type 0 the profile of the owner whose id leads the
     * text ("42", or "-5_1" with the chosen position after the owner); any other text or type is
     * opened as a link.
     */
    public static void open(Activity activity, int type, String data) {
        if (activity == null || TextUtils.isEmpty(data)) {
            return;
        }
        if (type == 0) {
            String id = data.split("_")[0];
            try {
                activity.startActivity(IntentFactory.profileIntent(Integer.parseInt(id)));
                return;
            } catch (NumberFormatException e) {
                // not an owner id: opened as a link below
            }
        }
        activity.startActivity(IntentFactory.url(data));
    }

    /**
     * Reports a post ("ownerId_postId", with wall.reportPost) or a user ("42", with users.report)
     * for the reason given (the API's codes: 0 spam, 1 child abuse, 2 extremism, 3 violence,
     * 4 drugs, 5 adult content, 6 insult). Communities and chats can't be reported through the API:
     * the user is told so. A toast tells whether the report went through.
     */
    public static void sendReport(final Activity activity, int reason, String target) {
        if (activity == null || TextUtils.isEmpty(target)) {
            return;
        }
        final Context context = activity.getApplicationContext();
        Map<String, Object> params = new HashMap<>();
        String method;
        try {
            String[] ids = target.split("_");
            if (ids.length >= 2) {
                method = "wall.reportPost";
                params.put("owner_id", Integer.parseInt(ids[0]));
                params.put("post_id", Integer.parseInt(ids[1]));
                params.put("reason", reason);
            } else {
                int id = Integer.parseInt(ids[0]);
                if (id <= 0 || id >= 2000000000) {
                    Toast.makeText(context, R.string.label_report_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                method = "users.report";
                params.put("user_id", id);
                params.put("type", reportType(reason));
            }
        } catch (NumberFormatException e) {
            Toast.makeText(context, R.string.label_report_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        // status 0 is done and 3 failed (the command service's codes); running and cancelled say nothing
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int status, Bundle data) {
                if (status == 0) {
                    Toast.makeText(context, R.string.label_report_sent, Toast.LENGTH_SHORT).show();
                } else if (status == 3) {
                    Toast.makeText(context, R.string.label_report_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        CommandService.execute(new ApiRequest<Object>(method, params, null), receiver);
    }

    /** users.report's kind for a reason code. */
    private static String reportType(int reason) {
        switch (reason) {
            case 5:
                return "porn";
            case 6:
                return "insult";
            default:
                return "spam";
        }
    }

    /** Chat peers start above this id. */
    private static final int CHAT_PEERS = 2000000000;

    /** The mark shown beside a user who is online; 0 for none. */
    public static int getOnlineIcon(com.welvevik.vkfree.ui.adapter.AuthorHolder author) {
        return author != null && author.isOnline ? R.drawable.list_online_dot : 0;
    }

    /** A message as one line: its text, or what it carries. */
    public static String getMessagePreview(com.vk.sdk.api.model.VKApiMessage message) {
        if (!TextUtils.isEmpty(message.text_unwrap)) {
            return message.text_unwrap;
        }
        return TheApp.getContext().getString(R.string.label_message_attachment);
    }

    /** The web links in the text, at most max of them. */
    public static java.util.ArrayList<String> extractLinks(String text, int max) {
        java.util.ArrayList<String> links = new java.util.ArrayList<>();
        Matcher matcher = android.util.Patterns.WEB_URL.matcher(text != null ? text : "");
        while (matcher.find() && links.size() < max) {
            links.add(matcher.group());
        }
        return links;
    }

    /** The API's peer id of a conversation: a chat's local id becomes 2000000000 + id; others stay. */
    public static int toPeerId(int peerId, boolean isChat) {
        return isChat && peerId > 0 && peerId < CHAT_PEERS ? CHAT_PEERS + peerId : peerId;
    }

    /** The web link of a community's item, e.g. "https://m.vk.ru/topic-10_1" for the community 10's topic 1. */
    public static String buildLink(String type, int groupId, int id) {
        return "https://m.vk.ru/" + type + "-" + Math.abs(groupId) + "_" + id;
    }
}
