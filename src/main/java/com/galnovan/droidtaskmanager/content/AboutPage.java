/*
 * Inflates the about layout once and appends the version name from resources to its title text;
 * callers take the finished view from getView.
 */
package com.galnovan.droidtaskmanager.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.droidtaskmanager.R;

public class AboutPage {
	Context mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mAboutView;
	
	public AboutPage(Context context){
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mAboutView = (LinearLayout)mLayoutInflater.inflate(R.layout.about, null);
		
		initView();
	}

	public void initView(){
		String versionNameString = mContext.getResources().getString(R.string.app_version_name);
		TextView appNameTitleText = (TextView)mAboutView.findViewById(R.id.aboutAppNameTitleText);
		// Appends to whatever text the view already holds, so each extra call to initView adds
		// another suffix; a title "Title" with version "1.2" becomes "Title V1.2".
		appNameTitleText.setText(appNameTitleText.getText() + " V" + versionNameString);
	}
	
	public View getView(){
		return mAboutView;
	}
	
}
