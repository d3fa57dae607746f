/*
 * Sizes a pager to its tallest child, measured with no height limit, and then forces that height
 * exactly instead of the height the parent offers.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyViewPager extends ViewPager {
	/**
	 * Tallest child height in pixels seen so far; 0 means no pass has yet measured a child taller
	 * than zero.
	 */
	int max_height = 0;
	
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = null;
		int h = 0;

		// Once a height is cached, children are skipped and the pager keeps that height even if
		// their content later changes.
		if ( max_height > 0 )
			super.onMeasure(widthMeasureSpec,  MeasureSpec.makeMeasureSpec(max_height, MeasureSpec.EXACTLY));
		else
		{
			for(int i = 0; i < getChildCount(); i++) {
				child = getChildAt(i);

				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				h = child.getMeasuredHeight();

				if(h > max_height)
					max_height = h;
			}
			
			AppLogger.logInfo( "MyViewPager.onMeasure()", "max_height " + max_height + " heightMeasureSpec " + heightMeasureSpec );

			heightMeasureSpec = MeasureSpec.makeMeasureSpec( max_height, MeasureSpec.EXACTLY );
			
			AppLogger.logInfo( "MyViewPager.onMeasure()", "heightMeasureSpec (dopo makeMeasureSpec)" + heightMeasureSpec );
			
			super.onMeasure(widthMeasureSpec , heightMeasureSpec);
		}
	}

}
