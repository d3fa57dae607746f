/*
 * Binds a list of ImageSettings products to card views in a RecyclerView. Each new card view gets
 * the hosting context as its click listener, and binding fills title, description, picture and
 * price for the product at that position.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Product cards of the shop. The title view carries the card position as an Integer tag and a
 * click on a card goes to the context's View.OnClickListener (ShopActivity.onClick).
 */
class ProductCardAdapter extends RecyclerView.Adapter<ProductCardAdapter.CardHolder> {

    /**
     * Must implement View.OnClickListener, because every card is given it as its listener.
     */
    private final Context context;
    /**
     * The list passed in is kept as is, so later changes to it show once the adapter is notified.
     */
    private final List<ImageSettings> products;

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title, desc, price;
        final ImageView thumbnail;

        CardHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.product_title);
            desc = (TextView) view.findViewById(R.id.product_desc);
            price = (TextView) view.findViewById(R.id.product_price);
            thumbnail = (ImageView) view.findViewById(R.id.product_thumbnail);
        }
    }

    ProductCardAdapter(Context context, List<ImageSettings> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shop_card, parent, false);
        // The cast throws ClassCastException when the context does not implement
        // View.OnClickListener.
        view.setOnClickListener((View.OnClickListener) context);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        ImageSettings product = products.get(position);
        holder.title.setText(product.getLabel());
        // Rebinding a recycled holder overwrites the tag, so it always matches the product now
        // shown.
        holder.title.setTag(Integer.valueOf(position));
        holder.desc.setText(product.getDescription());
        holder.thumbnail.setImageResource(product.getThumbnail());
        // A bought product shows the purchased text; otherwise the price, or nothing while the
        // price is null.
        holder.price.setText(product.isEnabled() ? context.getString(R.string.product_activity_purchased)
                : product.getPrice() == null ? "" : product.getPrice());
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
