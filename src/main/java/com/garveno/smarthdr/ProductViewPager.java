/*
 * A ViewPager whose height is set to the natural height of its tallest child, measured once and
 * then kept for every later layout pass.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ProductViewPager extends ViewPager {

    /**
     * Zero means not measured yet; it stays zero when there are no children or all measure zero
     * tall, so the next pass measures again.
     */
    int maxHeight = 0;

    public ProductViewPager(Context context) {
        super(context);
    }

    public ProductViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the pager takes the height of its tallest child, measured once and then reused
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (this.maxHeight > 0) {
            int resMeasureSpec =
                    MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, resMeasureSpec);
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // UNSPECIFIED lets each child report its natural height, whatever limit the parent
            // gives.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > this.maxHeight) this.maxHeight = h;
        }

        AppLogger.logInfo("MyViewPager.onMeasure()", "max_height " + this.maxHeight + " heightMeasureSpec " + heightMeasureSpec);

        // EXACTLY fixes the pager at that height; with no children it becomes zero tall.
        int	exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.EXACTLY);
        AppLogger.logInfo("MyViewPager.onMeasure()", "heightMeasureSpec (dopo makeMeasureSpec)" + exactHeightMeasureSpec);
        super.onMeasure(widthMeasureSpec, exactHeightMeasureSpec);
    }

    }
