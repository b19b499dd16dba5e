package com.welvevik.vkfree.ui.adapter;

/** A product of the premium screen; those still to buy sort before the purchased and free ones. */
public class ProductItem implements Comparable<ProductItem> {
    public final String sku;
    public final boolean purchased;
    public final boolean free;
    public final int titleRes;
    public final int descriptionRes;

    public ProductItem(String sku, boolean purchased, boolean free, int titleRes, int descriptionRes) {
        this.sku = sku;
        this.purchased = purchased;
        this.free = free;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    @Override
    public int compareTo(ProductItem other) {
        return Boolean.compare(purchased || free, other.purchased || other.free);
    }
}
