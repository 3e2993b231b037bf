package com.galnovan.droidtaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

public class MainActivityTest extends AppOnDevice {

	@Test
	public void opensOnTheNavBarOverTheRunningAppsPage() throws Exception {
		start();
		String[] titles = {"Running Apps", "Manage Apps", "Storage Info", "About"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], navButton(i).getText().toString());
			assertEquals(i == 0, isHighLighted(i));
		}
		assertEquals(0, pager().getCurrentItem());
		assertTrue(shownPage().findViewById(R.id.runningAppListView) != null);
	}

	@Test
	public void aTapOnANavButtonShowsItsPage() throws Exception {
		start();
		int[] pageViews = {R.id.runningAppListView, R.id.installedAppListView, R.id.storageInfoLayout, R.id.aboutAppNameTitleText};
		for (int i : new int[] {3, 1, 2, 0}) {
			tap(i);
			assertEquals(i, pager().getCurrentItem());
			assertTrue(shownPage().findViewById(pageViews[i]) != null);
			for (int other = 0; other < 4; other++) {
				assertEquals(other == i, isHighLighted(other));
			}
		}
	}

	@Test
	public void aSwipeHighlightsTheMatchingButton() throws Exception {
		start();
		swipe(250, 20);
		assertEquals(1, pager().getCurrentItem());
		assertTrue(isHighLighted(1));
		assertFalse(isHighLighted(0));
		swipe(20, 250);
		assertEquals(0, pager().getCurrentItem());
		assertTrue(isHighLighted(0));
		assertFalse(isHighLighted(1));
	}

	private void swipe(float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		pager().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int step = 1; step <= 10; step++) {
			pager().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 10, 200, 0));
		}
		pager().dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, 200, 0));
		settle();
	}
}
