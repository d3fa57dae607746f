/*
 * Supplies a fixed run of tutorial pages to a view pager. Each page is a bare centered text view
 * showing its 1-based number, which getItem passes in through the fragment's arguments.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tutorial pages: plain numbered pages.
 */
class TutorialPagerAdapter extends FragmentPagerAdapter {
	/**
	 * getCount returns this, so the pager offers positions 0 to 2, shown as pages 1 to 3.
	 */
	static final int PAGE_COUNT = 3;

	TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on each call, and its page number travels in its arguments
		// bundle rather than a constructor field.
		Fragment page = new TutorialPage();
		Bundle args = new Bundle();
		// Position is 0-based, but the stored page number is 1-based: position 0 becomes page 1.
		args.putInt("page", position + 1);
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return String.valueOf(position + 1);
	}

	/**
	 * Must be created through getItem, because onCreateView reads the "page" argument that getItem
	 * sets.
	 */
	public static class TutorialPage extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView text = new TextView(getContext());
			text.setGravity(Gravity.CENTER);
			// The page number is formatted into the tutorial_page string resource, giving the text
			// shown for that page.
			text.setText(getString(R.string.tutorial_page, getArguments().getInt("page")));
			return text;
		}
	}
}
