/*
 * Shows one page of product images inside a layout chosen by the caller. onCreateView reads
 * layout_id, product_id and page_num from the arguments bundle, inflates that layout, and puts the
 * drawable named "product<id>_s<page>" into R.id.product_image; product 3, page 2 gives
 * "product3_s2". onActivityCreated then calls onViewReady, an empty hook that subclasses can
 * override.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ShopFragment extends Fragment
{
    private int layoutId;

    public void onViewReady() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AppLogger.logInfo("ShopFragment.onActivityCreated()", "initializing view");
        onViewReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments; a missing key reads as 0 through
        // Bundle.getInt.
        layoutId = getArguments().getInt("layout_id");
        int productId = getArguments().getInt("product_id");

        View rootView = inflater.inflate(layoutId, container, false);
        int page = getArguments().getInt("page_num");

        ImageView imageView = (ImageView) rootView.findViewById(R.id.product_image);
        String imageName = "product" + productId + "_s" + page;
        imageView.setImageResource(AppUtils.getDrawableIdByName(getContext(), imageName));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }
    
    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
    }
}
