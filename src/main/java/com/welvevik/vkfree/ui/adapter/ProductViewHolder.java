/*
 * Finds the views of one product row and, when the row is buyable, reports taps on its container
 * to a ProductClickListener. The caller assigns item and the listener. onClick passes whatever
 * item holds at tap time, and does nothing while no listener is set.
 */
package com.welvevik.vkfree.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevik.reader.R;

/** A product row of the premium screen (list_item_product); a buyable row tells its listener when tapped. */
public class ProductViewHolder implements View.OnClickListener {

    public interface ProductClickListener {
        void onProductClick(ProductItem item);

        void onPageSelected(int position);
    }

    /**
     * Public and mutable; the caller sets it before any tap, since onClick reports it.
     */
    public ProductItem item;
    public final View container;
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final TextView price;
    public final TextView priceDescription;
    public final View purchasedMark;
    public final View buyIndicator;
    private ProductClickListener listener;

    public ProductViewHolder(View view) {
        container = view.findViewById(R.id.container);
        icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        price = view.findViewById(R.id.price);
        priceDescription = view.findViewById(R.id.price_description);
        purchasedMark = view.findViewById(R.id.purchased_mark);
        buyIndicator = view.findViewById(R.id.buy_indicator);
    }

    public void setListener(ProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * A row that is not buyable loses both its listener and its clickability, so taps on it do
     * nothing.
     */
    public void setBuyable(boolean buyable) {
        container.setOnClickListener(buyable ? this : null);
        container.setClickable(buyable);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onProductClick(item);
        }
    }
}
