/*
 * Base for the Robolectric tests of the app. start writes the given key=value lines to a temporary
 * properties file, has Device fill the shadows from it, and then starts MainActivity, keeping its
 * controller and activity for subclasses. The helpers find views by id, tap nav buttons, settle
 * the main looper, and read texts, visibility, highlight state and list rows, so start must run
 * before any of them.
 */
package com.galnovan.droidtaskmanager;

import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.ui.NavTextButton;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Device;

/**
 * Starts the app as Android does on a stand-in device written from the given lines, and reads
 * its screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppOnDevice {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/**
	 * load comes first so that packages, services, memory and storage are already in place when
	 * the activity's first loads run.
	 */
	protected void start(String... deviceLines) throws IOException {
		load(deviceLines);
		controller = Device.start();
		activity = controller.get();
	}

	/** Sets the device up from a device file of these lines. */
	protected void load(String... deviceLines) throws IOException {
		// Each call writes a new file, so a test can call load again partway through to change
		// what the running app will read on its next refresh.
		File deviceFile = File.createTempFile("device", ".properties");
		deviceFile.deleteOnExit();
		Files.write(deviceFile.toPath(), Arrays.asList(deviceLines));
		Device.load(deviceFile);
	}

	protected void settle() {
		Device.settle(activity);
	}

	protected ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.contentViewPager);
	}

	protected View shownPage() {
		return Device.shownPage(pager());
	}

	protected NavTextButton navButton(int position) {
		return (NavTextButton) Device.navButton(activity, position);
	}

	/**
	 * settle runs the posted work and finishes the pager's scroll, so assertions see the new page.
	 */
	protected void tap(int navPosition) {
		navButton(navPosition).performClick();
		settle();
	}

	/** The nav button's bottom stroke is widened when it is highlighted. */
	protected boolean isHighLighted(int position) throws ReflectiveOperationException {
		// mPaint is private, so it is read by reflection; a stroke width of 10 means highlighted,
		// and any other width means not.
		Field paint = NavTextButton.class.getDeclaredField("mPaint");
		paint.setAccessible(true);
		return ((Paint) paint.get(navButton(position))).getStrokeWidth() == 10;
	}

	protected String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The rows a list shows. */
	protected List<View> rows(int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		// The ListView's children are only the rows it has laid out, so this returns the visible
		// rows, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	protected List<String> labels(int listId) {
		List<String> labels = new ArrayList<String>();
		for (View row : rows(listId)) {
			// Both app lists use R.id.listAppName for a row's label, so labels works for either
			// list.
			labels.add(text(row, R.id.listAppName));
		}
		return labels;
	}
}
