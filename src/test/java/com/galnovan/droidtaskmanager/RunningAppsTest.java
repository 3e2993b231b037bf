/*
 * Checks the Running Apps page against live host processes. runAs starts bash commands under app
 * process names, and the device's services point at their pids, so the CPU and RAM figures come
 * from real processes. It also checks which processes are left out, the RAM summary, the timed
 * refresh, and the stop button. Every process started is killed after each test.
 */
package com.galnovan.droidtaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunningAppsTest extends AppOnDevice {
	/**
	 * Both apps have launchers and colour icons, and 1572864000 bytes of available memory is 1500
	 * MB.
	 */
	private static final String[] TWO_APPS = {
			"package.1.name=com.example.notes", "package.1.label=Notes",
			"package.1.launcher=com.example.notes.NoteList", "package.1.icon=#ffd08020",
			"package.2.name=com.example.mail", "package.2.label=Mail",
			"package.2.launcher=com.example.mail.Inbox", "package.2.icon=#ff3f7fbf",
			"memory.available=1572864000"};
	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void stopProcesses() {
		for (Process process : processes) {
			// Forcibly, so that the endless loop started below does not outlive the test.
			process.destroyForcibly();
		}
	}

	/** Runs a command on this machine under an app's process name. */
	private long runAs(String processName, String command) throws IOException {
		// exec -a replaces the shell with the command and sets its argv[0] to the app's name, so
		// the returned pid is the command's own.
		Process process = new ProcessBuilder("bash", "-c", "exec -a " + processName + " " + command).start();
		processes.add(process);
		return process.pid();
	}

	private String[] device(String... lines) {
		// The extra lines are appended after the shared ones.
		List<String> device = new ArrayList<String>(Arrays.asList(TWO_APPS));
		device.addAll(Arrays.asList(lines));
		return device.toArray(new String[0]);
	}

	private float figure(View row, int id, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(text(row, id));
		// The whole text must match, and the text itself is the failure message; group 1 is the
		// figure.
		assertTrue(text(row, id), matcher.matches());
		return Float.parseFloat(matcher.group(1));
	}

	@Test
	public void listsTheRunningAppsByLabelWithTheirUsageAndTheRamBar() throws Exception {
		// The endless loop keeps a CPU busy, while sleep stays idle, which gives a nonzero and a
		// zero CPU figure.
		long busyMail = runAs("com.example.mail", "bash -c 'while :; do :; done'");
		long idleNotes = runAs("com.example.notes", "sleep 60");
		start(device("service.1.process=com.example.notes", "service.1.pid=" + idleNotes,
				"service.2.process=com.example.mail", "service.2.pid=" + busyMail));

		assertEquals(Arrays.asList("Mail", "Notes"), labels(R.id.runningAppListView));
		View mail = rows(R.id.runningAppListView).get(0);
		View notes = rows(R.id.runningAppListView).get(1);
		// Mail's icon is the colour from package.2.icon, drawn as a ColorDrawable.
		assertEquals(0xff3f7fbf, ((ColorDrawable) ((ImageView) mail.findViewById(R.id.listAppIcon)).getDrawable()).getColor());
		assertTrue(figure(mail, R.id.listCpu, "CPU: +(\\d+)%") > 0);
		assertEquals(0, figure(notes, R.id.listCpu, "CPU: +(\\d+)%"), 0);
		assertTrue(figure(mail, R.id.listMemory, "RAM: +(\\d+\\.\\d\\d)MB") > 0);
		assertTrue(figure(notes, R.id.listMemory, "RAM: +(\\d+\\.\\d\\d)MB") > 0);

		// The first line of /proc/meminfo is MemTotal in kB; keeping only its digits and dividing
		// by 1024 gives MB. With 16384000 kB, total is 16000, used is 14500 and progress is 14500
		// × 100 / 16000 = 90.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		int total = Integer.parseInt(memTotal) / 1024;
		assertEquals("RAM usage: " + (total - 1500) + " / " + total + " MB", text(R.id.ramUsageTextView));
		assertEquals("Free memory: 1500 MB", text(R.id.freeRamTextView));
		assertEquals((total - 1500) * 100 / total, ((ProgressBar) activity.findViewById(R.id.ramUsageProgressBar)).getProgress());
		assertTrue(shown(R.id.runningAppListView));
		assertFalse(shown(R.id.runningApplistProgressBar));

		// Refreshed while shown
		load("memory.available=1048576000");
		// Seven seconds is enough for at least one timed refresh to pick up the new free memory.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("Free memory: 1000 MB", text(R.id.freeRamTextView));
	}

	@Test
	public void leavesOutItsOwnProcessAppsWithNoLabelOrLauncherAndRepeatedLabels() throws Exception {
		// Each expected omission has one line: notes runs twice but gets one row, Sync has no
		// launcher, com.android.phone is not an installed package, and pid 105 is this app's own
		// process.
		start(device("package.3.name=com.example.sync", "package.3.label=Sync",
				"service.1.process=com.example.notes", "service.1.pid=101",
				"service.2.process=com.example.notes", "service.2.pid=102",
				"service.3.process=com.example.sync", "service.3.pid=103",
				"service.4.process=com.android.phone", "service.4.pid=104",
				"service.5.process=com.galnovan.droidtaskmanager", "service.5.pid=" + ProcessHandle.current().pid(),
				"service.6.process=com.example.mail", "service.6.pid=106"));

		assertEquals(Arrays.asList("Mail", "Notes"), labels(R.id.runningAppListView));
	}

	@Test
	public void stopKillsTheAppAndRemovesItsRow() throws Exception {
		// Notes has pid 0 and Mail 4242; rows sort Mail first.
		start(device("service.1.process=com.example.notes", "service.1.pid=0",
				"service.2.process=com.example.mail", "service.2.pid=4242"));
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		rows(R.id.runningAppListView).get(0).findViewById(R.id.listAppStopBtn).performClick();
		settle();
		// The shadow records the package last given to killBackgroundProcesses, and ShadowProcess
		// records the pids given to killProcess.
		assertEquals("com.example.mail", shadowOf(activityManager).getBackgroundPackage());
		assertTrue(ShadowProcess.wasKilled(4242));
		assertEquals("Mail stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Notes"), labels(R.id.runningAppListView));

		// A row with no pid is not killed, and still leaves the list.
		rows(R.id.runningAppListView).get(0).findViewById(R.id.listAppStopBtn).performClick();
		settle();
		// The background package is still Mail's, so Notes' package was not passed to
		// killBackgroundProcesses either.
		assertEquals("com.example.mail", shadowOf(activityManager).getBackgroundPackage());
		assertFalse(ShadowProcess.wasKilled(0));
		assertEquals("Notes stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), labels(R.id.runningAppListView));
	}
}
