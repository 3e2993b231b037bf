/*
 * Stand-in for the phone, a host that is not rebuilt. It reads a plain device file (a properties
 * file; stubs/device.properties is the example), fills Robolectric's shadows from it and starts the
 * app on it as Android does. Run by Robolectric with
 *   mvn -q test -Dtest=Device -Ddevice=stubs/device.properties
 * it shows each page in turn, chosen by a tap on its nav button, prints the page's visible texts and
 * saves a PNG of the screen under target/. The tests start the app on devices of their own through
 * load and start.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.MainActivity;
import com.galnovan.droidtaskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /** Fills Robolectric's shadows from the device file. */
    public static void load(File deviceFile) throws IOException {
        Properties device = new Properties();
        try (Reader reader = new FileReader(deviceFile)) {
            device.load(reader);
        }
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        File packageDir = Files.createTempDirectory("device-packages").toFile();
        for (int n = 1; device.containsKey("package." + n + ".name"); n++) {
            String key = "package." + n + ".";
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = device.getProperty(key + "name");
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageInfo.packageName;
            packageInfo.applicationInfo.nonLocalizedLabel = device.getProperty(key + "label");
            File packageFile = new File(packageDir, packageInfo.packageName + ".apk");
            try (RandomAccessFile file = new RandomAccessFile(packageFile, "rw")) {
                file.setLength(Long.parseLong(device.getProperty(key + "size", "0")));
            }
            packageInfo.applicationInfo.sourceDir = packageFile.getPath();
            packageInfo.applicationInfo.publicSourceDir = packageFile.getPath();
            packageManager.installPackage(packageInfo);

            String launcher = device.getProperty(key + "launcher");
            if (launcher != null) {
                ComponentName activity = new ComponentName(packageInfo.packageName, launcher);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                packageManager.addActivityIfNotPresent(activity);
                packageManager.addIntentFilterForActivity(activity, filter);
                packageManager.addActivityIcon(activity,
                        new ColorDrawable(Color.parseColor(device.getProperty(key + "icon", "#ff808080"))));
            }
        }

        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (int n = 1; device.containsKey("service." + n + ".process"); n++) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.process = device.getProperty("service." + n + ".process");
            String pid = device.getProperty("service." + n + ".pid", "");
            service.pid = pid.isEmpty() ? pidOf(service.process) : Integer.parseInt(pid);
            services.add(service);
        }
        // The app's process is this one.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setServices(services);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = Long.parseLong(device.getProperty("memory.available", "0"));
        activityManager.setMemoryInfo(memoryInfo);

        String external = Environment.getExternalStorageDirectory().getPath();
        registerStorage(device, "data", Environment.getDataDirectory().getPath());
        registerStorage(device, "sdcard", external);
        registerStorage(device, "ext_sd", external + "/ext_sd");
    }

    /** Starts MainActivity as Android does (create, start, resume, visible) and lets the loads finish. */
    public static ActivityController<MainActivity> start() {
        // The device's background threads: each task runs as it is handed over, its result posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs what the app has posted for a second, then draws the screen twice: the first draw ends scrolls. */
    public static Bitmap settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The nav button of a page: the nav bar's children alternate button and separator. */
    public static TextView navButton(Activity activity, int page) {
        ViewGroup navButtons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navScrollBar)).getChildAt(0);
        return (TextView) navButtons.getChildAt(page * 2);
    }

    /** The page the pager shows now. */
    public static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        load(new File(System.getProperty("device")));
        MainActivity activity = start().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contentViewPager);
        for (int page = 0; page < 4; page++) {
            TextView navButton = navButton(activity, page);
            navButton.performClick();
            Bitmap bitmap = settle(activity);
            System.out.println("== " + navButton.getText());
            printTexts(shownPage(pager));

            File png = new File("target/device-page-" + (page + 1) + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + png + ")");
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void registerStorage(Properties device, String name, String path) {
        ShadowStatFs.registerStats(path, Integer.parseInt(device.getProperty("storage." + name + ".blocks", "0")), 0,
                Integer.parseInt(device.getProperty("storage." + name + ".available", "0")));
    }

    /** The pid of this machine's process whose command line starts with the name, 0 with none. */
    private static int pidOf(String processName) throws IOException {
        try (DirectoryStream<Path> processes = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*")) {
            for (Path process : processes) {
                try {
                    String commandLine = new String(Files.readAllBytes(process.resolve("cmdline")));
                    if (commandLine.split("[\\x00 ]")[0].equals(processName)) {
                        return Integer.parseInt(process.getFileName().toString());
                    }
                } catch (IOException gone) {
                }
            }
        }
        return 0;
    }
}
