/*
 * Stand-in for the social network SDK (com.vk.sdk): the account's sticker products, parsed from the
 * API's store.getProducts answer ({count, items}).
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A list of sticker products. */
public class VKStickerProductsArray extends VKList<VKStickerProductsArray.Product> {

    @Override
    public VKStickerProductsArray parse(JSONObject from) {
        fill(from, Product.class);
        return this;
    }

    /** One product: its id, its preview images ({url, width}) and its stickers ({count, items}). */
    public static class Product extends VKApiModel {
        public int id;
        public JSONArray stickers;
        private JSONArray previews;

        @Override
        public Product parse(JSONObject from) {
            fields = from;
            id = from.optInt("id");
            previews = from.optJSONArray("previews");
            JSONObject list = from.optJSONObject("stickers");
            stickers = list != null ? list.optJSONArray("items") : null;
            return this;
        }

        /** The widest preview no wider than size, else the first. */
        public String getLargestPreviewBelow(int size) {
            JSONObject best = null;
            for (int i = 0; previews != null && i < previews.length(); i++) {
                JSONObject preview = previews.optJSONObject(i);
                int width = preview.optInt("width");
                if (width <= size && (best == null || width > best.optInt("width"))) {
                    best = preview;
                }
            }
            if (best == null && previews != null) {
                best = previews.optJSONObject(0);
            }
            return best != null ? best.optString("url") : null;
        }
    }
}
