/*
 * Displays the app identification text with the installed package's version name filled in.
 */
package com.alvovel.sbir.mdrs.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;

public class InfoActivity extends BaseActivity {
	private String getAppVersion() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			
			// String.valueOf turns a missing version name into the text null rather than throwing.
			return String.valueOf(
				info.versionName
			);
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to the localized unknown string if the package lookup fails.
			return getResources().getString(R.string.unknown);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		TextView identificationTextView = (TextView)findViewById(R.id.info_app_identifiction);
		identificationTextView.setText(
			getResources().getString(
				R.string.app_identification,
				getAppVersion()
			)
		);
	}
}
