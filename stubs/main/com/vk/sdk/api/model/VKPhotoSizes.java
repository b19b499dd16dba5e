/*
 * Stand-in for the social network SDK (com.vk.sdk): the sizes one image comes in, parsed from the
 * API's "sizes" array, with the pick of a URL by the API's size letters.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

/**
 * The sizes of one image. The API's size letters grow in the order s &lt; m &lt; x &lt; y &lt; z &lt; w;
 * other letters (the cropped o, p, q, r) and sizes without a letter are ranked below all of them.
 */
public class VKPhotoSizes extends VKList<VKApiPhotoSize> {

    private static final String TYPE_ORDER = "smxyzw";

    public VKPhotoSizes() {
    }

    public VKPhotoSizes(JSONArray from) {
        fill(from, VKApiPhotoSize.class);
    }

    public VKPhotoSizes(Parcel in) {
        super(in);
    }

    private static int rank(char type) {
        return TYPE_ORDER.indexOf(type);
    }

    /** Orders by rank of the type letter, then by width. */
    private static int compare(VKApiPhotoSize a, VKApiPhotoSize b) {
        int byRank = Integer.compare(rank(a.type), rank(b.type));
        return byRank != 0 ? byRank : Integer.compare(a.width, b.width);
    }

    /**
     * The URL of the largest size whose type letter is not above {@code type}. When every lettered
     * size is above it, the smallest lettered one; with no lettered size at all, the widest.
     * Null when there are no sizes.
     */
    public String getImageUrlByTypeEqualOrLowerThan(char type) {
        int limit = rank(type);
        VKApiPhotoSize best = null;
        VKApiPhotoSize smallestAbove = null;
        for (VKApiPhotoSize size : this) {
            int r = rank(size.type);
            if (r < 0) {
                continue;
            }
            if (r <= limit) {
                if (best == null || compare(size, best) > 0) {
                    best = size;
                }
            } else if (smallestAbove == null || compare(size, smallestAbove) < 0) {
                smallestAbove = size;
            }
        }
        if (best == null) {
            best = smallestAbove;
        }
        return best != null ? best.url : getLargestUrl();
    }

    /** The URL of the size with exactly this type letter (the widest of several); null without one. */
    public String getByType(char type) {
        VKApiPhotoSize best = null;
        for (VKApiPhotoSize size : this) {
            if (size.type == type && (best == null || size.width > best.width)) {
                best = size;
            }
        }
        return best != null ? best.url : null;
    }

    /** The URL of the largest size (highest letter, then widest); null when there are no sizes. */
    String getLargestUrl() {
        VKApiPhotoSize best = null;
        for (VKApiPhotoSize size : this) {
            if (best == null || compare(size, best) > 0) {
                best = size;
            }
        }
        return best != null ? best.url : null;
    }

    public static final Parcelable.Creator<VKPhotoSizes> CREATOR = new Parcelable.Creator<VKPhotoSizes>() {
        @Override
        public VKPhotoSizes createFromParcel(Parcel in) {
            return new VKPhotoSizes(in);
        }

        @Override
        public VKPhotoSizes[] newArray(int size) {
            return new VKPhotoSizes[size];
        }
    };
}
