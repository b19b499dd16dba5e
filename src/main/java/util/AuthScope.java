package util;

/**
 * The permissions the app asks for at sign-in.
 */
public class AuthScope {
    public static final String[] SCOPE = {"friends", "photos", "video", "docs", "notes", "pages", "status",
            "wall", "groups", "messages", "notifications", "stats", "market", "offline"};
}
