/*
 * Hosts tutorial pages in a ViewPager with action bar tabs and a circle indicator, kept in step
 * both ways: selecting a page selects the matching tab, and selecting a tab moves the pager to
 * that page.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends AppCompatActivity
{
	ViewPager pager;
	ActionBar actionBar;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.activity_tutorial );
		
		actionBar = getSupportActionBar();
		// Needs a theme that provides an action bar, since the result is used here without a null
		// check.
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		pager = (ViewPager) findViewById( R.id.pager );
		
		final FragmentManager fm = getSupportFragmentManager();
		
		ViewPager.SimpleOnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected( int position )
			{
				super.onPageSelected( position );
				// Mirrors a swipe onto the tab bar.
				actionBar.setSelectedNavigationItem( position );
			}
		};
		
		pager.addOnPageChangeListener( pagerListener );
		
		TutorialPagerAdapter adapter = new TutorialPagerAdapter( fm );
		pager.setAdapter( adapter );
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) { pager.setCurrentItem( tab.getPosition() ); }
			public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
			public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
		};
		// One tab per adapter page in order, titled with getPageTitle, which keeps each tab's
		// position equal to its page position for both listeners.
		for ( int i = 0; i < adapter.getCount(); i++ )
			actionBar.addTab( actionBar.newTab().setText( adapter.getPageTitle( i ) ).setTabListener( tabListener ) );
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById( R.id.indicator );
		indicator.setViewPager( pager );
	}
}
