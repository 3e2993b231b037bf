/*
 * Supplies a ViewPager with four fixed content pages, creating each page object on first use and
 * caching it for reuse. instantiateItem attaches the page's view to the pager and returns that
 * view as the item key, which isViewFromObject matches by identity. destroyItem only detaches the
 * view, so the cached page object and its state survive. The host forwards pause state and
 * activity results through setIsAppPaused and installedAppsOnActivityResult, and these reach only
 * pages already created.
 */
package com.galnovan.droidtaskmanager.data;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galnovan.droidtaskmanager.content.AboutPage;
import com.galnovan.droidtaskmanager.content.InstalledAppPage;
import com.galnovan.droidtaskmanager.content.RunningAppPage;
import com.galnovan.droidtaskmanager.content.StorageInfoPage;

public class ContentPagerAdapter extends PagerAdapter {

	/**
	 * The position values must match the cases in instantiateItem and stay below the count from
	 * getNoOfItemPages.
	 */
	private final static int PAGE_POSITION_RUNNING_APPS = 0;
	private final static int PAGE_POSITION_MANAGE_APPS = 1;
	private final static int PAGE_POSITION_STORAGE_INFO = 2;
	private final static int PAGE_POSITION_ABOUT = 3;

	private Context mContext;
	private int mNumOfPages = 0;

	private RunningAppPage mRunningAppPage;
	private InstalledAppPage mInstalledAppPage;
	private StorageInfoPage mStorageInfoPage;
	private AboutPage mAboutPage;

	public ContentPagerAdapter(Context context) {
		mContext = context;
		// The count is fixed once here; getCount only returns this stored value.
		mNumOfPages = getNoOfItemPages();
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return mNumOfPages;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view = null;
		switch (position) {
		case PAGE_POSITION_RUNNING_APPS:
			// The page is created only once, so a page scrolled away and back reuses the same
			// object.
			if (mRunningAppPage == null) {
				mRunningAppPage = new RunningAppPage(mContext);
			}
			view = mRunningAppPage.getView();
			break;
		case PAGE_POSITION_MANAGE_APPS:
			if (mInstalledAppPage == null) {
				mInstalledAppPage = new InstalledAppPage(mContext);
			}
			view = mInstalledAppPage.getView();
			break;
		case PAGE_POSITION_STORAGE_INFO:
			if (mStorageInfoPage == null) {
				mStorageInfoPage = new StorageInfoPage(mContext);
			}
			view = mStorageInfoPage.getView();
			break;
		case PAGE_POSITION_ABOUT:
			if (mAboutPage == null) {
				mAboutPage = new AboutPage(mContext);
			}
			view = mAboutPage.getView();
			break;
		}

		((ViewPager) collection).addView(view, 0);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	/**
	 * Does nothing until the installed-apps page has been instantiated at least once.
	 */
	public void installedAppsOnActivityResult() {
		if (mInstalledAppPage != null) {
			mInstalledAppPage.onActivityResult();
		}
	}

	public void setIsAppPaused(boolean isPaused) {
		if (mRunningAppPage != null) {
			mRunningAppPage.setIsAppPaused(isPaused);
		}
		if (mInstalledAppPage != null) {
			mInstalledAppPage.setIsAppPaused(isPaused);
		}
		if (mStorageInfoPage != null) {
			mStorageInfoPage.setIsAppPaused(isPaused);
		}
	}

	/**
	 * Currently main contents are 4 pages "Running Apps, Manage Apps,
	 * Storage Info, About". 
	 * If need to add or remove item, need to change this number. 
	 * 
	 * @return return number of pages of content
	 */
	private int getNoOfItemPages() {
		// This must equal the number of PAGE_POSITION constants, or the pager asks instantiateItem
		// for a position with no case.
		return 4;
	}
}
