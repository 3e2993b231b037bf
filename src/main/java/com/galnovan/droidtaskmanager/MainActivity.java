/*
 * Builds the main screen: four nav buttons over a ViewPager whose pages come from
 * ContentPagerAdapter, with each side's selection moving the other by passing the same position
 * through. Pause and resume are forwarded to the adapter, and a result for REQUEST_APP_DETAIL
 * makes the adapter refresh the installed apps.
 */
package com.galnovan.droidtaskmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.galnovan.droidtaskmanager.data.ContentPagerAdapter;
import com.galnovan.droidtaskmanager.data.InstalledAppAdapter;
import com.galnovan.droidtaskmanager.ui.NavScrollBar;

/**
 * The start: the nav bar over the swipeable pages, joined both ways.
 */
public class MainActivity extends Activity {
	private NavScrollBar mNavScrollBar;
	private ViewPager mContentViewPager;
	private ContentPagerAdapter mContentPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// In ContentPagerAdapter's page order
		mNavScrollBar = (NavScrollBar) findViewById(R.id.navScrollBar);
		// Positions pass between the bar and the pager unchanged, so button n must name page n, or
		// a tap would open the wrong page.
		mNavScrollBar.addNavButton(getString(R.string.nav_running_apps));
		mNavScrollBar.addNavButton(getString(R.string.nav_manage_apps));
		mNavScrollBar.addNavButton(getString(R.string.nav_storage_info));
		mNavScrollBar.addNavButton(getString(R.string.nav_about));

		mContentPagerAdapter = new ContentPagerAdapter(this);
		mContentViewPager = (ViewPager) findViewById(R.id.contentViewPager);
		mContentViewPager.setAdapter(mContentPagerAdapter);

		mNavScrollBar.setOnScrollBarButtonListener(new NavScrollBar.OnScrollBarButtonListener() {
			@Override
			public void onScrollBarButtonSelected(int position) {
				// Only the pager is moved here; the highlight follows through onPageSelected
				// below, which ViewPager calls when the current item changes.
				mContentViewPager.setCurrentItem(position);
			}
		});
		mContentViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mNavScrollBar.highLightButton(position);
			}
		});
		// The pager opens on page 0 without calling onPageSelected, so the first button is
		// highlighted by hand.
		mNavScrollBar.highLightButton(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// As MainActivityTest checks, the pages stop refreshing while paused and all three data
		// pages reload on resume.
		mContentPagerAdapter.setIsAppPaused(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mContentPagerAdapter.setIsAppPaused(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so the refresh runs even on the RESULT_CANCELED that the
		// details screen returns in the tests.
		if (requestCode == InstalledAppAdapter.REQUEST_APP_DETAIL) {
			mContentPagerAdapter.installedAppsOnActivityResult();
		}
	}
}
