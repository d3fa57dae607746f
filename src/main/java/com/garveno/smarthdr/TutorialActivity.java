package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Tutorial pages are shown in a pager with a circle indicator, and the action bar uses tab
 * navigation.
 */
public class TutorialActivity extends FragmentActivity
{
	ViewPager pager;
	ActionBar actionBar;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.activity_tutorial );
		
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		pager = (ViewPager) findViewById( R.id.pager );
		
		final FragmentManager fm = getSupportFragmentManager();
		
		ViewPager.i pagerListener = new ViewPager.i() {
			@Override
			public void a( int position )
			{
				super.a( position );
				actionBar.setSelectedNavigationItem( position );
			}
		};
		
		// Page changes set the action bar's selected navigation item, so the tab index follows the
		// page position.
		pager.setOnPageChangeListener( pagerListener );
		
		TutorialPagerAdapter adapter = new TutorialPagerAdapter( fm );
		pager.setAdapter( adapter );
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById( R.id.indicator );
		// The indicator is bound after the adapter is set on the pager.
		indicator.setViewPager( pager );
	}
}
