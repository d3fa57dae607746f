/*
 * Supplies a fixed three pages for one product; each page is a new ShopFragment whose arguments
 * carry the layout, the product number and the page number.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** Pages of a product's pictures (drawables product<N>_s<page>), each a ShopFragment. */
class ProductPagerAdapter extends FragmentPagerAdapter {

    static final int PAGE_COUNT = 3;

    private final int productPage;

    ProductPagerAdapter(FragmentManager fm, int productPage) {
        super(fm);
        this.productPage = productPage;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("layout_id", R.layout.shop_page);
        // Every page gets the same product number; only page_num changes, from 0 to 2.
        args.putInt("product_id", productPage);
        args.putInt("page_num", position);
        ShopFragment fragment = new ShopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
