/*
 * Builds the installed-apps page: it inflates the layout, binds an InstalledAppAdapter to the list
 * and swaps between a progress bar and the list. Resuming shows the progress bar and hides the
 * list, and the adapter's ready callback reverses that once its data is loaded. Pause state and
 * activity results are passed straight through to the adapter.
 */
package com.galnovan.droidtaskmanager.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnovan.droidtaskmanager.R;
import com.galnovan.droidtaskmanager.data.InstalledAppAdapter;

public class InstalledAppPage {
	Context mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mInstalledAppsView;
	private ListView mInstalledAppListView;
	private InstalledAppAdapter mInstalledAppAdapter;
	
	public InstalledAppPage(Context context){
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, so the view is only attached when a caller adds the result of
		// getView to a container.
		mInstalledAppsView = (LinearLayout)mLayoutInflater.inflate(R.layout.installed_apps, null);
		
		initInstalledAppListView();
	}

	private void initInstalledAppListView(){
		mInstalledAppListView = (ListView)mInstalledAppsView.findViewById(R.id.installedAppListView);
		mInstalledAppAdapter = new InstalledAppAdapter(mContext);
		// Field initializers run before the constructor body, so the listener registered here is
		// already non-null even though it is declared further down.
		mInstalledAppAdapter.setOnInstalledAppListReadyListener(mOnInstalledAppListReadyListener);
		mInstalledAppListView.setAdapter(mInstalledAppAdapter);
	}
	
	public View getView(){
		return mInstalledAppsView;
	}

	public void setIsAppPaused(boolean isPaused){
		// Only a resume resets the page to its loading state; pausing leaves the views as they
		// are.
		if(!isPaused){
			mInstalledAppsView.findViewById(R.id.installedApplistProgressBar).setVisibility(View.VISIBLE);
			mInstalledAppsView.findViewById(R.id.installedAppListView).setVisibility(View.GONE);						
		}
		
		if(mInstalledAppAdapter != null){
			mInstalledAppAdapter.setIsAppPaused(isPaused);
		}
	}
	
	public void onActivityResult(){
		if(mInstalledAppAdapter != null){
			mInstalledAppAdapter.onActivityResult();
		}
	}
	
	private InstalledAppAdapter.OnInstalledAppListReadyListener mOnInstalledAppListReadyListener = new InstalledAppAdapter.OnInstalledAppListReadyListener() {
		@Override
		public void onAppListReady() {
			mInstalledAppsView.findViewById(R.id.installedApplistProgressBar).setVisibility(View.GONE);
			mInstalledAppsView.findViewById(R.id.installedAppListView).setVisibility(View.VISIBLE);			
		}
	};
	
}
