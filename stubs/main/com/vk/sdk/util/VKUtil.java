/*
 * Stand-in for the social network SDK (com.vk.sdk): its text helpers, written from the callers.
 */
package com.vk.sdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the API's texts.
 */
public final class VKUtil {

    /** A mention as the API writes it in a text: "[id42|Anna]", "[club5|Cats]". */
    private static final Pattern MENTION = Pattern.compile("\\[(?:id|club|public|event)\\d+\\|([^\\]]+)\\]");

    private VKUtil() {
    }

    /**
     * The text with each mention replaced by the name it shows: "Hi [id42|Anna]!" gives "Hi Anna!".
     * Null stays null.
     */
    public static String unwrapMentions(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = MENTION.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
