/*
 * Builds the storage page, showing used and total space for internal storage in megabytes, and for
 * the external storage directory and its ext_sd subdirectory in gigabytes. A Handler runnable
 * starts an AsyncTask whose background step queries StatFs for each location. Its onPostExecute
 * fills in the text and progress bars and hides any external section whose total is not above
 * zero. The task runs once at construction and again each time the page is resumed, and it does
 * not reschedule itself. While isAppPaused is set, a finishing task leaves the views untouched.
 */
package com.galnovan.droidtaskmanager.content;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.R;

public class StorageInfoPage {
	private final static String TAG = "StorageInfoPage";
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mStorageInfoView;
	private Handler mHandler;
	private boolean isTaskFinished = true;
	private StorageInfoUpdateTask mStorageInfoUpdateTask;
	private boolean isAppPaused = false;
	
	public StorageInfoPage(Context context){
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStorageInfoView = (LinearLayout)mLayoutInflater.inflate(R.layout.storage_info, null);
		initStorageInfoView();
		
		mHandler = new Handler();
		// Triggers the first measurement; the runnable field is initialized before the constructor
		// body, so it is non-null here.
		mHandler.post(mStorageInfoUpdateRunnable);
	}
	
	private void initStorageInfoView(){
		
	}
	
	public View getView(){
		return mStorageInfoView;
	}
	
	public void setIsAppPaused(boolean isPaused){
		isAppPaused = isPaused;
		// Pausing only sets the flag; resuming clears pending posts, starts a fresh measurement
		// and returns the page to its loading state until onPostExecute reveals the layout.
		if(!isPaused){
			mHandler.removeCallbacks(mStorageInfoUpdateRunnable);
			mHandler.post(mStorageInfoUpdateRunnable);
			mStorageInfoView.findViewById(R.id.storageInfoProgressBar).setVisibility(View.VISIBLE);
			mStorageInfoView.findViewById(R.id.storageInfoLayout).setVisibility(View.GONE);			
		}
	}
	
	private float getTotalInternalMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Dividing by 2^20 converts bytes to megabytes, e.g. 262144 blocks of 4096 bytes is
		// 1073741824 bytes, or 1024 MB.
		return (float)(totalBlocks*blockSize/1048576.0);
	}
	
	private float getAvailableInternalMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (float)(availableBlocks*blockSize/1048576.0);
	}
	
	private float getUsedInternalMemory(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		// Used space is every block not available to the app, which includes any blocks reserved
		// for root.
		long usedBlocks = stat.getBlockCount() - stat.getAvailableBlocks();
		return (float)(usedBlocks*blockSize/1048576.0);
	}
	
	private float getTotalExternalSdCardMemory(){
		float gbTotal = 0;
		try{        
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        // Both factors are widened to long before multiplying so large cards do not overflow
	        // int; dividing by 2^30 gives gigabytes, e.g. 2^20 blocks of 4096 bytes is 4.0 GB.
	        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
	        gbTotal = (float) (bytesTotal/1073741824.0);
		}catch(Exception e){  
        	
        }
		// Any failure from StatFs leaves the result at 0, which onPostExecute treats as no card
		// present.
		return gbTotal;
	}
	
	private float getAvailableExternalSdCardMemory(){
		float gbAvailable = 0;
		try{
	    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    	long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
	    	gbAvailable = (float)(bytesAvailable/1073741824.0);	    	
        }catch(Exception e){
        	
        }		
		return gbAvailable;
	}
	
	private float getAvailableExternalExtSdCardMemory(){
		float gbAvailable = 0.0f;
		try{
	    	// Looks at an ext_sd directory inside the external storage path; if StatFs cannot read
	    	// it, the exception is caught and 0 is returned.
	    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath() + "/ext_sd");
	    	long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
	    	gbAvailable = (float)(bytesAvailable/1073741824.0);	    	
        }catch(Exception e){
        	
        }		
		return gbAvailable;
	}
	
	private float getTotalExternalExtSdCardMemory(){
		float gbTotal = 0;
		try{        
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath() +"/ext_sd");
	        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
	        gbTotal = (float) (bytesTotal/1073741824.0);
		}catch(Exception e){  
        	
        }
		return gbTotal;
	}
	
	private class StorageInfoUpdateTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Results are kept in fields so the background step can hand them to onPostExecute, which
		 * runs on the main thread.
		 */
		float totalInternalMemory;
		float availableInternalMemory;
		float usedInternalMemory;
		int usedInternalMemoryPercentage;		
		
		float totalExternalSdCardMemory;
		float availableExternalSdCardMemory;		
		float usedExternalSdCardMemory;
		int usedExternalSdCardPercentage;
		
		float totalExternalExtSdCardMemory;
		float availableExternalExtSdCardMemory;		
		float usedExternalExtSdCardMemory;
		int usedExternalExtSdCardPercentage;
		
		@Override
		protected Void doInBackground(Void... params) {
			totalInternalMemory = getTotalInternalMemory();
			availableInternalMemory = getAvailableInternalMemory();
			usedInternalMemory = getUsedInternalMemory();
			// Percentage of space not available, e.g. 1024 MB total and 256 MB available give
			// 768*100/1024 = 75.
			usedInternalMemoryPercentage = (int)((totalInternalMemory - availableInternalMemory) * 100.0f / totalInternalMemory);
			
			totalExternalSdCardMemory = getTotalExternalSdCardMemory();						
			availableExternalSdCardMemory = getAvailableExternalSdCardMemory();
			usedExternalSdCardMemory = totalExternalSdCardMemory - availableExternalSdCardMemory;
			// A total of 0 makes this float division NaN, which the int cast turns into 0; that
			// section is hidden in onPostExecute anyway.
			usedExternalSdCardPercentage =  (int)((totalExternalSdCardMemory - availableExternalSdCardMemory) * 100.0f / totalExternalSdCardMemory);
			
			totalExternalExtSdCardMemory = getTotalExternalExtSdCardMemory();
			availableExternalExtSdCardMemory = getAvailableExternalExtSdCardMemory();
			usedExternalExtSdCardMemory = totalExternalExtSdCardMemory - availableExternalExtSdCardMemory;
			usedExternalExtSdCardPercentage = (int)((totalExternalExtSdCardMemory - availableExternalExtSdCardMemory) * 100.0f / totalExternalExtSdCardMemory);	
			
			getAvailableExternalExtSdCardMemory();
			return null;
		}
		
    	@Override
        protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		if(!isAppPaused){
	    		// %.0f rounds to whole megabytes, e.g. 767.6 and 1024.0 print as "768 / 1024 MB";
	    		// the number formatting follows the default locale.
	    		String internalStorageUsageText = String.format("%.0f / %.0f MB", usedInternalMemory, totalInternalMemory);
	    		
	    		// Both external sections are shown first, so a section hidden on an earlier run
	    		// reappears once its total becomes positive again.
	    		mStorageInfoView.findViewById(R.id.externalSdCardStorageLayout).setVisibility(View.VISIBLE);
	    		mStorageInfoView.findViewById(R.id.externalExtSdCardStorageLayout).setVisibility(View.VISIBLE);
	    		
	    		TextView internalStorageUsage = (TextView)mStorageInfoView.findViewById(R.id.internalStorageUsage);
	    		internalStorageUsage.setText(mContext.getResources().getString(R.string.storage_info_page_used) + " " + internalStorageUsageText);
	    			    		
	    		ProgressBar internalStorageProgressBar = (ProgressBar)mStorageInfoView.findViewById(R.id.internalStorageProgressBar);
	    		internalStorageProgressBar.setProgress(usedInternalMemoryPercentage);
	    		
	    		//External sdcard
	    		if(totalExternalSdCardMemory > 0){
	    			// Two decimals for gigabytes, e.g. 1.5 and 4.0 print as "1.50 / 4.00 GB".
	    			String externalSdCardStorageUsageText = String.format("%.2f / %.2f GB", usedExternalSdCardMemory, totalExternalSdCardMemory);
	    			
	    			TextView externalSdCardStorageUsage = (TextView)mStorageInfoView.findViewById(R.id.externalSdCardStorageUsage);
	    			externalSdCardStorageUsage.setText(mContext.getResources().getString(R.string.storage_info_page_used) + " " + externalSdCardStorageUsageText);
	    			
	    			ProgressBar externalSdCardStorageProgressBar = (ProgressBar)mStorageInfoView.findViewById(R.id.externalSdCardStorageProgressBar);
	    			externalSdCardStorageProgressBar.setProgress(usedExternalSdCardPercentage);	    			
	    		}else{
	    			mStorageInfoView.findViewById(R.id.externalSdCardStorageLayout).setVisibility(View.GONE);
	    		}
	    		
	    		//External Ext sdcard
	    		if(totalExternalExtSdCardMemory > 0){
	    			String externalExtSdCardStorageUsageText = String.format("%.2f / %.2f GB", usedExternalExtSdCardMemory, totalExternalExtSdCardMemory);
	    			
	    			TextView externalExtSdCardStorageUsage = (TextView)mStorageInfoView.findViewById(R.id.externalExtSdCardStorageUsage);
	    			externalExtSdCardStorageUsage.setText(mContext.getResources().getString(R.string.storage_info_page_used) + " " + externalExtSdCardStorageUsageText);
	    			
	    			ProgressBar externalExtSdCardStorageProgressBar = (ProgressBar)mStorageInfoView.findViewById(R.id.externalExtSdCardStorageProgressBar);
	    			externalExtSdCardStorageProgressBar.setProgress(usedExternalExtSdCardPercentage);	    			
	    		}else{
	    			mStorageInfoView.findViewById(R.id.externalExtSdCardStorageLayout).setVisibility(View.GONE);
	    		}	    	
		    		
	    		// Swapping the progress bar for the layout last ends the loading state set by
	    		// setIsAppPaused(false).
	    		mStorageInfoView.findViewById(R.id.storageInfoProgressBar).setVisibility(View.GONE);
	    		mStorageInfoView.findViewById(R.id.storageInfoLayout).setVisibility(View.VISIBLE);
    		}
		}
		
	}
	
	private Runnable mStorageInfoUpdateRunnable = new Runnable(){
    	@Override
    	public void run(){
    		if(isTaskFinished){
    			// Clears any other queued copy of this runnable before starting a new task, so one
    			// post yields one measurement.
    			mHandler.removeCallbacks(mStorageInfoUpdateRunnable);
    			mStorageInfoUpdateTask = new StorageInfoUpdateTask();
    			mStorageInfoUpdateTask.execute((Void[])null);
    		}
    	}
	};
}
