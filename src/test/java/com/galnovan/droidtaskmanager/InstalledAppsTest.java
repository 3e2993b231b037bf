/*
 * Checks the Manage Apps page at nav position 1: which installed packages are listed, in what
 * order, and with what size text. It also checks that a row's details button opens the system app
 * details screen for a result, and that coming back removes an app uninstalled meanwhile but keeps
 * one still installed.
 */
package com.galnovan.droidtaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.galnovan.droidtaskmanager.data.InstalledAppAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

public class InstalledAppsTest extends AppOnDevice {
	/**
	 * Sync has no launcher line, so it must not be listed, and the lower-case "notes" tests the
	 * sort order. Each size becomes the length of the package file that Device creates.
	 */
	private static final String[] FOUR_PACKAGES = {
			"package.1.name=com.example.notes", "package.1.label=notes",
			"package.1.launcher=com.example.notes.NoteList", "package.1.size=2750000",
			"package.2.name=com.example.mail", "package.2.label=Mail",
			"package.2.launcher=com.example.mail.Inbox", "package.2.size=1536000",
			"package.3.name=com.example.sync", "package.3.label=Sync", "package.3.size=120000",
			"package.4.name=com.example.zip", "package.4.label=Zip",
			"package.4.launcher=com.example.zip.Archive", "package.4.size=999"};

	@Test
	public void listsTheLaunchableAppsByLabelWithTheirSizes() throws Exception {
		start(FOUR_PACKAGES);
		tap(1);

		assertFalse(shown(R.id.installedApplistProgressBar));
		assertTrue(shown(R.id.installedAppListView));
		// The task manager is installed and launchable too.
		assertEquals(Arrays.asList("Droid Task Manager", "Mail", "notes", "Zip"), labels(R.id.installedAppListView));
		List<View> rows = rows(R.id.installedAppListView);
		// The expected texts fit units of 1000 bytes: 1536000 is 1.536 MB, shown as 1.5, and
		// 2750000 is 2.75 MB, rounded to 2.8.
		assertEquals("Size: 1.5 MB", text(rows.get(1), R.id.listSize));
		assertEquals("Size: 2.8 MB", text(rows.get(2), R.id.listSize));
		// Zip's 999 bytes stay below 1000, so they are shown in bytes.
		assertEquals("Size: 999 B", text(rows.get(3), R.id.listSize));
	}

	@Test
	public void detailsOpensTheAppDetailsScreenAndAnUninstalledAppLeavesTheList() throws Exception {
		start(FOUR_PACKAGES);
		tap(1);
		// The shadow records the activities the app starts, so the details intent can be inspected
		// and answered.
		ShadowActivity shadowActivity = shadowOf(activity);

		// Row 1 is Mail, after the task manager's own row.
		rows(R.id.installedAppListView).get(1).findViewById(R.id.listAppDetailBtn).performClick();
		ShadowActivity.IntentForResult details = shadowActivity.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
		assertEquals("package:com.example.mail", details.intent.getDataString());
		assertEquals(InstalledAppAdapter.REQUEST_APP_DETAIL, details.requestCode);
		// The steps follow Android's order: the activity is paused while the details screen shows,
		// the package is removed there, and the result arrives before onResume.
		controller.pause();
		shadowOf(activity.getPackageManager()).removePackage("com.example.mail");
		shadowActivity.receiveResult(details.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		settle();
		assertEquals(Arrays.asList("Droid Task Manager", "notes", "Zip"), labels(R.id.installedAppListView));

		// Back from the details of an app that is still installed, its row stays.
		rows(R.id.installedAppListView).get(1).findViewById(R.id.listAppDetailBtn).performClick();
		Intent notesDetails = shadowActivity.getNextStartedActivityForResult().intent;
		assertEquals("package:com.example.notes", notesDetails.getDataString());
		controller.pause();
		shadowActivity.receiveResult(notesDetails, Activity.RESULT_CANCELED, null);
		controller.resume();
		settle();
		assertEquals(Arrays.asList("Droid Task Manager", "notes", "Zip"), labels(R.id.installedAppListView));
	}
}
