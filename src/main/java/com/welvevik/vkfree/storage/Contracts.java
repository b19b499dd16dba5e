/*
 * Builds content URIs for single rows of the provider's tables: each nested class fixes one table
 * path and passes it with a row id to the shared builder, and Table reads the id back from such a
 * URI.
 */
package com.welvevik.vkfree.storage;

import android.net.Uri;

/** The URIs of VKProvider's tables (authority com.welvevik.reader): a table's path, and path/id for a row. */
public class Contracts {
    public static final String AUTHORITY = "com.welvevik.reader";

    private static Uri buildUri(String path, String id) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(path).appendPath(id).build();
    }

    /**
     * Package-private, so code outside this package reaches getIdFromUri through a public
     * subclass, such as Contracts.Friends.getIdFromUri(uri).
     */
    static class Table {
        /** The row id of an item URI (its last path segment). */
        public static String getIdFromUri(Uri uri) {
            // getLastPathSegment returns the decoded segment, so an id built by buildUri comes
            // back as it went in: "42" from .../friends/42.
            return uri.getLastPathSegment();
        }
    }

    /**
     * The table classes differ only in the path literal they pass to Contracts.buildUri.
     */
    public static class Friends extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("friends", id);
        }
    }

    public static class News extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("news", id);
        }
    }

    public static class Profile extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("profiles", id);
        }
    }

    public static class Communities extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("communities", id);
        }
    }

    public static class Photos extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("photos", id);
        }
    }

    public static class Albums extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("albums", id);
        }
    }

    public static class MessagesProfiles extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("messages_profiles", id);
        }
    }

    public static class Messages extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("messages", id);
        }
    }

    public static class Feedback extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("feedback", id);
        }
    }

    public static class Dialogs extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("dialogs", id);
        }
    }

    public static class DialogsStats extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("dialogs_stats", id);
        }
    }

    public static class Stickers extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("stickers", id);
        }
    }

    public static class StickersHints extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("stickers_hints", id);
        }
    }

    /**
     * As with the other tables, callers choose only the row id, and the table segment comes from
     * this literal.
     */
    public static class StickersToHints extends Table {
        public static Uri buildUri(String id) {
            return Contracts.buildUri("stickers_to_hints", id);
        }
    }
}
