/*
 * Lists running apps with their RAM and CPU use, refreshes those figures on a timer, and lets the
 * user stop each app. The constructor starts an AppListUpdateTask, which builds a fresh list of
 * apps that have a name and an icon on a worker thread. When it completes, it swaps that list in,
 * notifies the view and the listener, and posts the RAM/CPU runnable. That runnable starts a
 * RamCpuUsageUpdateTask, which reads memory from getProcessMemoryInfo and CPU from one run of top,
 * then posts the runnable again while not paused. mIsTaskFinished keeps RAM/CPU tasks from
 * overlapping, and stop buttons kill a process and drop its row.
 */
package com.galnovan.droidtaskmanager.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.droidtaskmanager.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;
import java.util.List;

public class RunningAppAdapter extends BaseAdapter {

    private static final String TAG = "RunningAppAdapter";

    /**
     * Delay in milliseconds before the next RAM/CPU refresh, and before the list runnable retries
     * while a task is still busy.
     */
    private static final int APP_LIST_UPDATE_DURATION = 8000;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    private AppListUpdateTask mAppListUpdateTask;
    private RamCpuUsageUpdateTask mRamCpuUsageUpdateTask;
    private boolean mIsAppPaused = false;
    /**
     * Cleared in RamCpuUsageUpdateTask.onPreExecute and set again at the end of its onPostExecute,
     * both on the UI thread; it starts true so the first post can begin a task.
     */
    private boolean mIsTaskFinished = true;
    private Handler mHander;
    /**
     * Replaced as a whole by AppListUpdateTask on the UI thread, while the worker-thread passes in
     * getAppRamUsage and getAppCpuUsage write fields of its items.
     */
    private ArrayList<AppItemData> mAppItemDataList;
    private OnRunningAppListReadyListener mOnRunningAppListReadyListener;

    /**
     * Starts a refresh only when no RAM/CPU task is running; otherwise the run is dropped and the
     * next refresh relies on the running task's onPostExecute posting this runnable again.
     */
    private Runnable mRamCpuUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            if (mIsTaskFinished) {
                mHander.removeCallbacks(mRamCpuUpdateRunnable);
                mRamCpuUsageUpdateTask = new RamCpuUsageUpdateTask();
                mRamCpuUsageUpdateTask.execute();
            }

        }
    };


    /**
     * Unlike the RAM/CPU runnable, a busy task makes this one retry after APP_LIST_UPDATE_DURATION
     * instead of dropping the run; the flag it checks belongs to the RAM/CPU task, not the list
     * task.
     */
    private Runnable mListUpdateRunnable = new Runnable() {
        public void run() {
            if (mIsTaskFinished){
                mHander.removeCallbacks(mListUpdateRunnable);
                mAppListUpdateTask = new AppListUpdateTask();
                mAppListUpdateTask.execute();
            }else{
                mHander.removeCallbacks(mListUpdateRunnable);
                mHander.postDelayed(mListUpdateRunnable, APP_LIST_UPDATE_DURATION);
            }

        }
    };

    public interface OnRunningAppListReadyListener {
        void onAppListReady();
    }

    private class ViewHolder {
        TextView listAppName;
        TextView listAppCpuUsage;
        TextView listAppRamUsage;
        ImageView listAppIcon;
        Button listAppStopBtn;
    }

    /**
     * One row's data; appName is always set before sorting, so the comparator never sees null.
     */
    private class AppItemData {
        String packageName = "";
        String appName = "";
        float cpuUsage = 0;
        float ramUsage = 0;
        int pid = 0;
        Drawable appIcon = null;
    }


    /**
     * Pausing only cancels queued RAM/CPU runs, and a task already running does not post again
     * while paused. Resuming reloads the whole list only if the last list task finished, and that
     * reload then restarts RAM/CPU polling.
     */
    public void setIsAppPaused(boolean isPaused) {
        mIsAppPaused = isPaused;
        if (isPaused) {
            stopUpdate();
        } else {
            mHander.removeCallbacks(mRamCpuUpdateRunnable);
            if (mAppListUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
                mHander.post(mListUpdateRunnable);
            }
        }
    }

    /**
     * Needs a thread with a Looper, since it creates a Handler and calls AsyncTask.execute. Once
     * this returns, mAppListUpdateTask is non-null, which setIsAppPaused relies on.
     */
    public RunningAppAdapter(Context context) {

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mAppItemDataList = new ArrayList<AppItemData>();
        mPackageManager = context.getPackageManager();
        mHander = new Handler();
        mAppListUpdateTask = new AppListUpdateTask();

        mAppListUpdateTask.execute();

    }


    @Override
    public int getCount() {
        return mAppItemDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppItemDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every row after a removed one gets a new id.
        return position;
    }

    /**
     * Recycles rows through a ViewHolder kept in the view's tag, so findViewById runs only when a
     * row is first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.running_apps_list, null);

            viewHolder = new ViewHolder();

            viewHolder.listAppName = (TextView) convertView.findViewById(R.id.listAppName);
            viewHolder.listAppRamUsage = (TextView) convertView.findViewById(R.id.listMemory);
            viewHolder.listAppCpuUsage = (TextView) convertView.findViewById(R.id.listCpu);

            viewHolder.listAppIcon = (ImageView) convertView.findViewById(R.id.listAppIcon);
            viewHolder.listAppStopBtn = (Button) convertView.findViewById(R.id.listAppStopBtn);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AppItemData currentItem = mAppItemDataList.get(position);
        // The literal space plus the space flag pads the number; for example, ramUsage 12.5 gives
        // two spaces followed by 12.50.
        String ramString = String.format(" % 3.2f", (currentItem.ramUsage));
        String cpuString = String.format(" % 3.0f", (currentItem.cpuUsage));

        viewHolder.listAppName.setText(currentItem.appName);
        viewHolder.listAppCpuUsage.setText(mContext.getResources().getString(R.string.running_app_page_cpu) + cpuString + "%");
        viewHolder.listAppRamUsage.setText(mContext.getResources().getString(R.string.running_app_page_ram) + ramString + "MB");

        viewHolder.listAppIcon.setImageDrawable(currentItem.appIcon);
        // A new listener that captures the current position is bound on every call, so a recycled
        // row's button always acts on the row it now shows.
        viewHolder.listAppStopBtn.setOnClickListener(new AppButtonListener(position));
        return convertView;
    }


    public void setOnRunningAppListReadyListener(OnRunningAppListReadyListener listener) {
        mOnRunningAppListReadyListener = listener;
    }


    /**
     * An out-of-range position is ignored, and the view is notified either way.
     */
    public void removeItem(int position) {
        try {
            mAppItemDataList.remove(position);
        } catch (Exception e) {

        }

        notifyDataSetChanged();
    }


    /**
     * Running tasks are not cancelled; they finish, and their onPostExecute checks mIsAppPaused
     * before posting again.
     */
    private void stopUpdate() {
        mHander.removeCallbacks(mRamCpuUpdateRunnable);
    }


    /**
     * Returns null when the lookup fails, for example for a process name that is not a package
     * name, or when the label is not a String and the cast throws. Callers drop null names.
     */
    private String getAppName(String packageName) {
        String name = null;
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            name = (String) mPackageManager.getApplicationLabel(appInfo);

        } catch (Exception e) {

        }
        return name;
    }

    /**
     * The icon comes from the package's launch intent; any exception from either call leaves null,
     * and callers skip entries with a null icon.
     */
    private Drawable getAppIcon(String packageName) {
        Drawable icon = null;

        try {
            Intent launchIntent = mPackageManager.getLaunchIntentForPackage(packageName);
            icon = mPackageManager.getActivityIcon(launchIntent);
        } catch (Exception e) {

        }

        return icon;

    }


    /**
     * Builds the pid array in list order, so memory result i belongs to item i. getTotalPss is in
     * kilobytes, so 51200 becomes 50.0 MB. Items past the end of a shorter result array get 0.
     */
    private synchronized void getAppRamUsage() {

        int pidArray[] = new int[mAppItemDataList.size()];
        for (int i = 0; i < mAppItemDataList.size(); i++)
            pidArray[i] = mAppItemDataList.get(i).pid;

        Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(pidArray);

        for (int i = 0; i < mAppItemDataList.size(); i++) {

            AppItemData appItemData = mAppItemDataList.get(i);

            try {
                appItemData.ramUsage = (float) (memoryInfoArray[i].getTotalPss() / 1024.0);
            } catch (ArrayIndexOutOfBoundsException indexError) {
                appItemData.ramUsage = 0;
            }
        }

    }


    /**
     * Runs top once and skips rows until one matches the nine-column header exactly. After that, a
     * row counts for an item when column 0 equals its pid and column 8 its package name; column 1
     * without its last character becomes cpuUsage. For example, "1234 5% S ..." ending in the
     * package name gives 5.0. Items with no matching row keep their previous value.
     */
    private synchronized void getAppCpuUsage() {

        BufferedReader reader = null;
        java.lang.Process process = null;

        try {
            process = Runtime.getRuntime().exec("top -n 1 -d 1");

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            boolean isColumnFound = false;
            String[] symbols = new String[]{"PID", "CPU%", "S", "#THR", "VSS", "RSS", "PCY", "UID", "Name"};

            while ((line = reader.readLine()) != null) {

                // Trimming first and splitting on runs of spaces keeps each column at a fixed
                // index.
                String[] rowArray = line.trim().replaceAll("\\r|\\n", "").split("[ ]{1,10}");

                // Rows after the top header line hold per-process stats
                if (isColumnFound) {
                    for (AppItemData appItemData : mAppItemDataList) {

                        String pid = String.valueOf(appItemData.pid);
                        String packageName = appItemData.packageName;

                        if (pid.equals(rowArray[0])) {
                            if (packageName.equals(rowArray[8])) {
                                String percent = rowArray[1].substring(0, rowArray[1].length() - 1);
                                appItemData.cpuUsage = Float.parseFloat(percent);
                                // Stops at the first matching item; the outer loop goes on to the
                                // next row.
                                break;
                            }
                        }
                    }
                } else if (Arrays.equals(rowArray, symbols)) {
                    isColumnFound = true;
                }


            }
        } catch (IOException error) {
            error.printStackTrace();
        } catch (ConcurrentModificationException error) {
            error.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also closes the error stream, which is never read.
            if (process != null) {
                process.destroy();
            }
        }

    }


    /**
     * From API 22 on, it reads up to 200 running services and keeps only the first entry for each
     * app name. Earlier releases use running app processes, with no check for duplicates. In both
     * cases an entry needs a name, an icon and a pid other than this app's own, and the result is
     * sorted by name without regard to case.
     */
    private void initRunningAppsList(ArrayList<AppItemData> appItemDataList) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<ActivityManager.RunningServiceInfo> processList = mActivityManager.getRunningServices(200);
            LinkedHashSet<String> appNameSet = new LinkedHashSet<String>();
            for (ActivityManager.RunningServiceInfo processInfo : processList) {

                String appName = getAppName(processInfo.process);

                // A null name is never added to the set, so each one still reaches the icon lookup
                // and is then dropped.
                if (!appNameSet.contains(appName)) {

                    Drawable drawable = getAppIcon(processInfo.process);
                    if (appName != null && drawable != null)
                        if (processInfo.pid != android.os.Process.myPid()) {
                            AppItemData appItemData = new AppItemData();
                            appItemData.packageName = processInfo.process;
                            appItemData.appName = appName;
                            appItemData.pid = processInfo.pid;
                            appItemData.appIcon = drawable;
                            appItemDataList.add(appItemData);
                            appNameSet.add(appName);
                        }

                }
            }

        } else {
            List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processList) {


                String appName = getAppName(processInfo.processName);
                Drawable drawable = getAppIcon(processInfo.processName);
                if (appName != null && drawable != null)
                    if (processInfo.pid != android.os.Process.myPid()) {
                        AppItemData appItemData = new AppItemData();
                        appItemData.packageName = processInfo.processName;
                        appItemData.appName = appName;
                        appItemData.pid = processInfo.pid;
                        appItemData.appIcon = drawable;
                        appItemDataList.add(appItemData);


                    }
            }
        }

        Collections.sort(appItemDataList, new Comparator<AppItemData>() {
            public int compare(AppItemData o1, AppItemData o2) {
                return o1.appName.compareToIgnoreCase(o2.appName);
            }
        });


    }


    /**
     * Rejects pid 0 and below, and kills itself at once for its own pid. Otherwise it finds
     * killBackgroundProcesses by reflection, or restartPackage if that is missing, and calls it
     * with the package name. Process.killProcess(pid) runs in every case, so any pid above zero
     * returns true whether or not anything took effect. It also replaces mActivityManager with the
     * given context's service.
     */
    public boolean killProcess(Context context, int pid, String packageName) {

        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (pid <= 0) return false;

        if (pid == android.os.Process.myPid()) {
            android.os.Process.killProcess(pid);
            return true;
        }

        Method method = null;

        try {
            method = mActivityManager.getClass().getMethod(
                    "killBackgroundProcesses", String.class);

        } catch (NoSuchMethodException e) {

            try {
                method = mActivityManager.getClass().getMethod(
                        "restartPackage", String.class);

            } catch (NoSuchMethodException ee) {
                ee.printStackTrace();
            }
        }

        if (method != null) {
            try {
                method.invoke(mActivityManager, packageName);
                Log.i(TAG, "kill " + packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        android.os.Process.killProcess(pid);
        return true;
    }


    /**
     * Refreshes RAM before CPU on the worker thread; the listener is told on every completion,
     * paused or not.
     */
    private class RamCpuUsageUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            getAppRamUsage();
            getAppCpuUsage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!mIsAppPaused) {
                notifyDataSetChanged();
                mHander.postDelayed(mRamCpuUpdateRunnable, APP_LIST_UPDATE_DURATION);
            }

            if (null != mOnRunningAppListReadyListener)
                mOnRunningAppListReadyListener.onAppListReady();

            // The delayed post above cannot run before this line, because both run on the same
            // looper, so that runnable sees true.
            mIsTaskFinished = true;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsTaskFinished = false;
        }


    }


    /**
     * Refreshes the whole app list; its completion is what starts the RAM/CPU polling cycle.
     */
    private class AppListUpdateTask extends AsyncTask<Void, Void, ArrayList<AppItemData>> {

        @Override
        protected ArrayList<AppItemData> doInBackground(Void... params) {
            // A new list is filled on the worker thread. It replaces the shown one in
            // onPostExecute, on the UI thread, as the view learns of it.
            ArrayList<AppItemData> appItemDataList = new ArrayList<AppItemData>();
            initRunningAppsList(appItemDataList);
            return appItemDataList;
        }

        @Override
        protected void onPostExecute(ArrayList<AppItemData> result) {
            super.onPostExecute(result);
            mAppItemDataList = result;
            notifyDataSetChanged();
            if (null != mOnRunningAppListReadyListener)
                mOnRunningAppListReadyListener.onAppListReady();
            // This post starts a RAM/CPU task only if none is running, because the runnable checks
            // mIsTaskFinished.
            mHander.post(mRamCpuUpdateRunnable);

        }

    }


    private class AppButtonListener implements View.OnClickListener {
        private int position;

        AppButtonListener(int pos) {
            position = pos;
        }

        /**
         * Kill failures are swallowed. The name for the toast is read before removeItem shifts
         * later rows, and those rows' buttons get new positions when getView binds them again.
         */
        public void onClick(View v) {

            try {
                killProcess(mContext, mAppItemDataList.get(position).pid,
                        mAppItemDataList.get(position).packageName);
            } catch (Exception e) {

            }
            Toast.makeText(mContext, mAppItemDataList.get(position).appName + " " +
                            mContext.getString(R.string.running_app_page_stopped),
                    Toast.LENGTH_SHORT).show();

            removeItem(position);
        }
    }
}
