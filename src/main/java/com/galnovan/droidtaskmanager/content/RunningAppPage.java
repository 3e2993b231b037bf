/*
 * Builds the running-apps page: a list driven by RunningAppAdapter plus RAM figures refreshed
 * every six seconds. A Handler runnable launches an AsyncTask that reads available memory from
 * ActivityManager and total memory from /proc/meminfo off the main thread, then updates the
 * progress bar and text views on it. The isTaskFinished flag, cleared in onPreExecute and set in
 * onPostExecute, keeps a second task from starting while one runs, and isAppPaused stops the
 * result from being shown and the next refresh from being scheduled. Resuming cancels any pending
 * post and refreshes immediately.
 */
package com.galnovan.droidtaskmanager.content;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.R;
import com.galnovan.droidtaskmanager.data.RunningAppAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class RunningAppPage {
	private final static String TAG = "RunningAppPage";
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mRunningAppsView;
	private ListView mRunningAppListView;
	private RunningAppAdapter mRunningAppAdapter;
	private ActivityManager mActivityManager;
	private boolean isAppPaused = false;
	private boolean isTaskFinished = true;
	private Handler mHandler;
	private RamCpuUsageUpdateTask mRamCpuUsageUpdateTask;
	/**
	 * Delay in milliseconds between the end of one refresh and the start of the next.
	 */
	private static final int STAT_UPDATE_DURATION = 6000;
	
	public RunningAppPage(Context context){
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRunningAppsView = (LinearLayout)mLayoutInflater.inflate(R.layout.running_apps, null);
		mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		initRunningAppListView();
		
		mHandler = new Handler();
		// The runnable field is initialized before the constructor body runs, so posting it here
		// starts the first refresh on the next pass of the main loop.
		mHandler.post(mRamCpuUpdateRunnable);
	}

	public View getView(){
		return mRunningAppsView;
	}
	
	public void setIsAppPaused(boolean isPaused){
		isAppPaused = isPaused;
		if(!isPaused){
			// Removing first keeps a pending delayed post from running a second refresh cycle
			// alongside the immediate one.
			mHandler.removeCallbacks(mRamCpuUpdateRunnable);
			mHandler.post(mRamCpuUpdateRunnable);			
			mRunningAppsView.findViewById(R.id.runningApplistProgressBar).setVisibility(View.VISIBLE);
			mRunningAppsView.findViewById(R.id.runningAppListView).setVisibility(View.GONE);	
		}else{
			// Only pending posts are removed; a task already running still finishes, but its
			// onPostExecute sees the paused flag and neither updates the views nor reposts.
			stopUpdate();
		}
		
		if(mRunningAppAdapter != null){
			mRunningAppAdapter.setIsAppPaused(isPaused);
		}
	}
	
	private void stopUpdate(){
		mHandler.removeCallbacks(mRamCpuUpdateRunnable);		
	}
	
    private long getCurrentAvailableMemory(){
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        // availMem is in bytes, and dividing by 2^20 gives whole megabytes, e.g. 1610612736 bytes
        // gives 1536.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }
    
    private long getTotalMemory() {		
		long totalMemory = 0;
    	try {
		    // Only the first line is read, which in /proc/meminfo is the total-memory entry.
		    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
		    String load = reader.readLine();
		    reader.close();
		    totalMemory = readMemInfoLine(load);
		} catch (Exception e) {
			// Fall back to reading the file through cat
			try {
			    // If this fallback also fails, the exception is swallowed and 0 is returned.
			    Process process = Runtime.getRuntime().exec("/system/bin/cat /proc/meminfo");
			    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			    String load = bufferReader.readLine();
			    bufferReader.close();
			    process.waitFor();
			    totalMemory = readMemInfoLine(load);
			} catch (Exception ex) {			    
			}			
		}
		return totalMemory;
    }
    
    private long readMemInfoLine(String load){
    	// Splitting on single spaces leaves empty tokens for the padding, but for a line ending in
    	// a unit the value is the second-to-last token: "MemTotal:   2048000 kB" yields "2048000",
    	// which divided by 1024 gives 2000 MB.
    	String[] toks = load.split(" ");
    	String res = toks[toks.length-2];
    	long value = Integer.parseInt(res)/1024;
    	return value;
    }
    
    private float getCpuUsage() {    	
    	float f = 0.0f;
		try {
		    RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
		    String[] toks = reader.readLine().split(" ");
		    long idle1 = Long.parseLong(toks[5]);
		    long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])+ Long.parseLong(toks[6])
		          + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

		    try {
		      Thread.sleep(360);
		    } catch (Exception ignored) {
		    }

		    reader.seek(0);
		    String load = reader.readLine();
		    reader.close();
		    toks = load.split(" ");
		    long idle2 = Long.parseLong(toks[5]);
		    long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])+ Long.parseLong(toks[6])
		          + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
		    
            f = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));		    
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
		return f;
    }
    
    private RunningAppAdapter.OnRunningAppListReadyListener mOnRunningAppListReadyListener = new RunningAppAdapter.OnRunningAppListReadyListener() {
		@Override
		public void onAppListReady() {
			// Called by the adapter once its list is loaded; reverses the loading state set on
			// resume.
			mRunningAppsView.findViewById(R.id.runningApplistProgressBar).setVisibility(View.GONE);
			mRunningAppsView.findViewById(R.id.runningAppListView).setVisibility(View.VISIBLE);
		}
	};	
    
    private void initRunningAppListView(){
    	mRunningAppListView = (ListView)mRunningAppsView.findViewById(R.id.runningAppListView);
    	mRunningAppAdapter = new RunningAppAdapter(mContext);
    	mRunningAppAdapter.setOnRunningAppListReadyListener(mOnRunningAppListReadyListener);
    	mRunningAppListView.setAdapter(mRunningAppAdapter);
    }

	private Runnable mRamCpuUpdateRunnable =  new Runnable(){
		@Override
		public void run() {
			// Skips the launch while a task is still running; that task reposts this runnable
			// itself when it finishes.
			if(isTaskFinished){
				mHandler.removeCallbacks(mRamCpuUpdateRunnable);
				mRamCpuUsageUpdateTask = new RamCpuUsageUpdateTask();
				mRamCpuUsageUpdateTask.execute((Void[])null);
			}
		}		
	};
    
	private class RamCpuUsageUpdateTask extends AsyncTask<Void, Void, Void>{
		private int availableMemory;
		private int totalMemory;
		private int usedPercentage;
		
		@Override
        protected Void doInBackground(Void... params) {
			availableMemory = (int)getCurrentAvailableMemory();
			totalMemory = (int)getTotalMemory();			
			// Multiplying by 1.0 makes the division floating point before truncation: 2000 MB
			// total and 500 MB available give 1500*100/2000.0 = 75.
			usedPercentage = (int)((totalMemory - availableMemory) * 100 / (totalMemory * 1.0));
			return null;
		}
		
    	@Override
        protected void onPostExecute(Void result) {
    		super.onPostExecute(result);    		
    		if(!isAppPaused){
	    		ProgressBar ramUsageProgressBar = (ProgressBar)mRunningAppsView.findViewById(R.id.ramUsageProgressBar);
				ramUsageProgressBar.setProgress(usedPercentage);
	    		TextView ramUsageTextView = (TextView)mRunningAppsView.findViewById(R.id.ramUsageTextView);
	    		ramUsageTextView.setText(mContext.getResources().getString(R.string.running_app_page_ram_usage) + String.format(" %d / %d", totalMemory-availableMemory, totalMemory) + " MB");
	    		
	    		TextView freeRamTextView = (TextView)mRunningAppsView.findViewById(R.id.freeRamTextView);
	    		freeRamTextView.setText(mContext.getResources().getString(R.string.running_app_page_free_memory) + " " + availableMemory + " MB");
	    		
				// Scheduling only here makes each refresh start six seconds after the previous one
				// completed, and ends the cycle while paused.
				mHandler.postDelayed(mRamCpuUpdateRunnable, STAT_UPDATE_DURATION);
				
    		}
    		// Set even when paused so a later resume can start a new task.
    		isTaskFinished = true;
		}
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isTaskFinished = false;
        }    	
	}
}
