/*
 * Checks that the nav bar and the pager stay in step through taps and swipes, that the About page
 * shows the app name and version, and that pausing stops the periodic refresh while resuming shows
 * spinners, reloads the pages off the UI thread and then shows the new data.
 */
package com.galnovan.droidtaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppOnDevice {

	@Test
	public void opensOnTheNavBarOverTheRunningAppsPage() throws Exception {
		start();
		String[] titles = {"Running Apps", "Manage Apps", "Storage Info", "About"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], navButton(i).getText().toString());
			// At start only button 0 is highlighted.
			assertEquals(i == 0, isHighLighted(i));
		}
		assertEquals(0, pager().getCurrentItem());
		assertTrue(shownPage().findViewById(R.id.runningAppListView) != null);
	}

	@Test
	public void aTapOnANavButtonShowsItsPage() throws Exception {
		start();
		int[] pageViews = {R.id.runningAppListView, R.id.installedAppListView, R.id.storageInfoLayout, R.id.aboutAppNameTitleText};
		// The order jumps across pages and comes back to 0, so every tap must both move the pager
		// and move the highlight off the previous button.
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
		// Dragging left from x 250 to x 20 turns to page 1, and the reverse drag returns to page
		// 0.
		swipe(250, 20);
		assertEquals(1, pager().getCurrentItem());
		assertTrue(isHighLighted(1));
		assertFalse(isHighLighted(0));
		swipe(20, 250);
		assertEquals(0, pager().getCurrentItem());
		assertTrue(isHighLighted(0));
		assertFalse(isHighLighted(1));
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		start();
		// Page 3 lies more than one page from page 0, beyond ViewPager's default offscreen limit,
		// so going to page 0 and back rebuilds the About page, and the text must appear on the
		// rebuilt page too.
		tap(3);
		tap(0);
		tap(3);
		assertEquals("Droid Task Manager V1.0", text(R.id.aboutAppNameTitleText));
	}

	@Test
	public void pausingStopsTheRefreshAndResumingReloadsThePages() throws Exception {
		// 1572864000 bytes / 1048576 is 1500 MB free. At 4096 bytes a block, 2621440 blocks make
		// 10240 MB.
		start("memory.available=1572864000", "storage.data.blocks=2621440", "storage.data.available=655360",
				"package.1.name=com.example.mail", "package.1.label=Mail", "package.1.launcher=com.example.mail.Inbox",
				"service.1.process=com.example.mail", "service.1.pid=4242");
		tap(1);
		controller.pause();
		// The new device adds Notes, keeps Mail running under pid 4242 and lowers free memory to
		// 1000 MB.
		load("memory.available=1048576000", "storage.data.blocks=2621440", "storage.data.available=1310720",
				"package.1.name=com.example.notes", "package.1.label=Notes", "package.1.launcher=com.example.notes.NoteList",
				"service.1.process=com.example.notes", "service.1.pid=4343",
				"service.2.process=com.example.mail", "service.2.pid=4242");
		// Thirty seconds pass while paused, yet the texts and the list still show the first
		// device, so no refresh ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("Free memory: 1500 MB", text(R.id.freeRamTextView));
		assertEquals(Arrays.asList("Mail"), labels(R.id.runningAppListView));

		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are queued instead of run, so the screen can be checked between the
		// start of the reloads and their end.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		controller.resume();
		// Right after resume, each data page shows its spinner and hides its content.
		for (int spinner : new int[] {R.id.runningApplistProgressBar, R.id.installedApplistProgressBar, R.id.storageInfoProgressBar}) {
			assertTrue(shown(spinner));
		}
		for (int content : new int[] {R.id.runningAppListView, R.id.installedAppListView, R.id.storageInfoLayout}) {
			assertFalse(shown(content));
		}
		// The reloads end off the UI thread; the lists keep what they were told of until then.
		shadowOf(Looper.getMainLooper()).idle();
		background.forEach(Runnable::run);
		for (int list : new int[] {R.id.runningAppListView, R.id.installedAppListView}) {
			ListView listView = (ListView) activity.findViewById(list);
			// A ListView's count changes only when its adapter notifies it, so equal counts mean
			// no adapter changed its data without telling its list.
			assertEquals(listView.getCount(), listView.getAdapter().getCount());
		}
		// Back to running tasks at once; settle then runs the results that the finished tasks
		// posted.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		settle();
		// 1048576000 / 1048576 = 1000 MB.
		assertEquals("Free memory: 1000 MB", text(R.id.freeRamTextView));
		assertEquals(Arrays.asList("Mail", "Notes"), labels(R.id.runningAppListView));
		// Mail is still installed from the first load, and Notes is added by the second.
		assertEquals(Arrays.asList("Droid Task Manager", "Mail", "Notes"), labels(R.id.installedAppListView));
		// 2621440 − 1310720 free = 1310720 blocks used, × 4096 bytes = 5120 MB.
		assertEquals("Used: 5120 / 10240 MB", text(R.id.internalStorageUsage));
		for (int content : new int[] {R.id.runningAppListView, R.id.installedAppListView, R.id.storageInfoLayout}) {
			assertTrue(shown(content));
		}
	}

	private void swipe(float fromX, float toX) {
		// Ten moves 10 ms apart, spaced evenly from fromX to toX at y 200, then the up at 110 ms.
		// From 250 to 20 each step is 23 px.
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
