/*
 * Lists installed packages that have both a label and an icon, sorted by name, with each row
 * showing the APK file size and a button that opens the system app-details screen.
 * AppListUpdateTask builds a new list off the UI thread, and onPostExecute swaps it in and
 * notifies the adapter and the optional ready listener. A load starts at construction and again on
 * each resume through setIsAppPaused, but only after the previous load has fully finished. After a
 * return from the details screen, the next load keeps the existing list instead of rescanning, and
 * onActivityResult drops the chosen row if its package no longer has a launch intent. The context
 * must be an Activity, because the detail button casts it to start the screen for a result.
 */
package com.galnovan.droidtaskmanager.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppAdapter extends BaseAdapter {

	private static final String TAG = "InstalledAppAdapter";
	/**
	 * Prefix that turns a package name into the URI expected by the app-details settings screen.
	 */
	private static final String PACKAGE = "package:";

	// Request code used when opening the app detail screen
	public static final int REQUEST_APP_DETAIL = 0;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ArrayList<AppItemData> mAppItemDataList;
	private AppListUpdateTask mAppListUpdateTask;
	private PackageManager mPackageManager;
	private OnInstalledAppListReadyListener mOnInstalledAppListReadyListener;
	/**
	 * Row whose detail button was last pressed; onActivityResult uses it to find the package to
	 * recheck.
	 */
	private int mLastSelectPosition = 0;
	/**
	 * Set by the detail button so the next load reuses the current list; that load clears it
	 * again.
	 */
	private boolean mIsGotoDetailActivity = false;
	// Check if full task is finished or not.
	private boolean mIsTaskFinished = true;

	public InstalledAppAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAppItemDataList = new ArrayList<AppItemData>();
		mPackageManager = context.getPackageManager();

		// Initiate first update job
		mAppListUpdateTask = new AppListUpdateTask();
		// The null Void array gives doInBackground no arguments, which it does not use.
		mAppListUpdateTask.execute((Void[]) null);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row caches its child views in a ViewHolder tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.installed_apps_list,
					null);

			holder = new ViewHolder();
			holder.listAppName = (TextView) convertView
					.findViewById(R.id.listAppName);
			holder.listAppSize = (TextView) convertView
					.findViewById(R.id.listSize);
			holder.listAppIcon = (ImageView) convertView
					.findViewById(R.id.listAppIcon);
			holder.listAppDetailBtn = (Button) convertView
					.findViewById(R.id.listAppDetailBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppItemData currentItem = mAppItemDataList.get(position);
		holder.listAppName.setText(currentItem.appName);
		holder.listAppSize.setText(mContext.getResources().getString(
				R.string.installed_app_page_size)
				+ " " + currentItem.appSize);
		holder.listAppIcon.setImageDrawable(currentItem.appIcon);
		// A fresh listener on every bind keeps a recycled row's button tied to its current
		// position.
		holder.listAppDetailBtn.setOnClickListener(new AppButtonListener(
				position));

		return convertView;
	}

	public void removeItem(int position) {
		// The position must be in range, or ArrayList.remove throws.
		mAppItemDataList.remove(position);
		notifyDataSetChanged();
	}

	public void setIsAppPaused(boolean isPaused) {
		// Re-do Task only if Task is FINISHED.
		if (!isPaused
				&& mAppListUpdateTask.getStatus() == AppListUpdateTask.Status.FINISHED
				&& mIsTaskFinished) {
			// An AsyncTask instance can run only once, so each reload needs a new one. Both the
			// FINISHED status and mIsTaskFinished must hold; the flag is set only at the end of
			// onPostExecute.
			mAppListUpdateTask = new AppListUpdateTask();
			mAppListUpdateTask.execute((Void[]) null);
		}
	}

	public void onActivityResult() {
		// A package uninstalled from the details screen no longer has a launch intent, so its row
		// is removed, and any exception during the check also leads to removal.
		try {
			String lastSelectedPackage = mAppItemDataList
					.get(mLastSelectPosition).packageName;
			Intent intent = mPackageManager
					.getLaunchIntentForPackage(lastSelectedPackage);
			if (intent == null) {
				removeItem(mLastSelectPosition);
			}

		} catch (Exception e) {
			removeItem(mLastSelectPosition);
		}
	}

	public void setOnInstalledAppListReadyListener(
			OnInstalledAppListReadyListener listener) {
		mOnInstalledAppListReadyListener = listener;
	}
	
	private String getAppName(String packageName) {
		String appName = null;
		try {
			ApplicationInfo info = mPackageManager.getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);
			// Any failure, including a label that is not a String, is caught and leaves the result
			// null, and initInstalledAppsList then skips the package.
			appName = (String) mPackageManager.getApplicationLabel(info);

		} catch (Exception e) {
		}

		return appName;
	}

	private Drawable getAppIcon(String packageName) {
		Drawable appIcon = null;
		try {
			Intent intent = mPackageManager
					.getLaunchIntentForPackage(packageName);
			// Any exception leaves the icon null, and that package is then left out of the list.
			appIcon = mPackageManager.getActivityIcon(intent);
		} catch (Exception e) {
		}

		return appIcon;
	}

	private void initInstalledAppsList(ArrayList<AppItemData> appItemDataList) {
		final List<PackageInfo> installedPackages = mPackageManager
				.getInstalledPackages(0);
		for (PackageInfo pkgInfor : installedPackages) {
			String appName = getAppName(pkgInfor.packageName);
			Drawable appIcon = getAppIcon(pkgInfor.packageName);
			if (appName != null && appIcon != null) {
				// The size is the length of the public APK file alone; File.length gives 0 for a
				// missing file, shown as "0 B".
				final File itemFile = new File(pkgInfor.applicationInfo.publicSourceDir);
				final long fileByte = itemFile.length();
				final AppItemData itemData = new AppItemData();
				itemData.appSize = humanReadableByteCount(fileByte, true);
				itemData.packageName = pkgInfor.packageName;
				itemData.appName = appName;
				itemData.appIcon = appIcon;
				appItemDataList.add(itemData);
			}
		}

		// Sort list by alphabet
		Collections.sort(appItemDataList, new Comparator<AppItemData>() {
			@Override
			public int compare(AppItemData lhs, AppItemData rhs) {
				// The comparison is case-insensitive; appName is never null here because the loop
				// above skipped packages with null labels.
				return lhs.appName.compareToIgnoreCase(rhs.appName);
			}
		});

	}
	
	/**
	 * Get human readable number format of file size
	 * 
	 * @param bytes
	 * @param si
	 *            SI (apparent mega/giga are exactly that, based on power of
	 *            10/3, 1000, 1000000) or computer(2^10, 1024, 1024*1024)
	 *            prefixes, with SI prefixes if parameter si is true, with
	 *            computer prefixes if si is false
	 * @return a human-readable string path format for easy reading.
	 */
	public String humanReadableByteCount(long bytes, boolean si) {
		// SI (apparent mega/giga are exactly that, based on power of 10/3, 1000,
		// 1000000 prefixes, with SI prefixes)
		// Computer(2^10 1024, 1024*1024 prefixes, with binary prefixes)
		final int unit = si ? 1000 : 1024;
		// Values below one unit print raw, e.g. 999 bytes with si gives "999 B".
		if (bytes < unit)
			return bytes + " B";
		// exp is the whole power of unit: 1,500,000 bytes with si gives about 2.18, so exp is 2,
		// the prefix is 'M', and the output is "1.5 MB". 2048 bytes in binary gives exp 1 and "2.0
		// KiB".
		final int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp - 1 indexes the prefix letters ('k' or 'K' for exp 1); binary prefixes get an "i"
		// suffix.
		final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public interface OnInstalledAppListReadyListener {
		void onAppListReady();
	}

	private class ViewHolder {
		TextView listAppName;
		TextView listAppSize;
		ImageView listAppIcon;
		Button listAppDetailBtn;
	}

	/**
	 * Data for one row; the loader fills every field before adding it to a list.
	 */
	private class AppItemData {
		String packageName;
		String appName;
		String appSize;
		Drawable appIcon;

		public AppItemData() {
			packageName = "";
			appName = "";
			appSize = "";
			appIcon = null;
		}
	}

	private class AppButtonListener implements View.OnClickListener {

		private int position;

		AppButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// Both values are recorded before launch, so the resume reload keeps the list and
			// onActivityResult checks this row.
			mIsGotoDetailActivity = true;
			mLastSelectPosition = position;

			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse(PACKAGE
					+ mAppItemDataList.get(position).packageName));

			((Activity) mContext).startActivityForResult(intent,
					REQUEST_APP_DETAIL);
		}
	}

	private class AppListUpdateTask extends AsyncTask<Void, Void, ArrayList<AppItemData>> {

		@Override
		protected ArrayList<AppItemData> doInBackground(Void... params) {
			// When coming back from the details screen, the current list is returned unchanged and
			// onPostExecute reassigns the same list.
			ArrayList<AppItemData> appItemDataList = mAppItemDataList;
			if (!mIsGotoDetailActivity) {
				appItemDataList = new ArrayList<AppItemData>();
				initInstalledAppsList(appItemDataList);
			} else {
				// Cleared so the following resume rescans installed packages.
				mIsGotoDetailActivity = false;
			}

			return appItemDataList;
		}

		@Override
		protected void onPostExecute(ArrayList<AppItemData> result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the list is replaced and the adapter and listener are
			// notified only after loading has ended.
			mAppItemDataList = result;
			notifyDataSetChanged();

			if (mOnInstalledAppListReadyListener != null) {
				mOnInstalledAppListReadyListener.onAppListReady();
			}
			// Set last, so setIsAppPaused cannot start another load until the result is delivered.
			mIsTaskFinished = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before the background work starts, so setIsAppPaused refuses to start
			// another load until onPostExecute sets it back.
			mIsTaskFinished = false;
		}
	}
}
