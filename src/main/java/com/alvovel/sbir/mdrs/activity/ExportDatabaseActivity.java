/*
 * Lets the user export the application database to a named file from a modal screen. exportClicked
 * rejects a blank name. If external storage write permission is held it starts the export at once;
 * otherwise it requests the permission, and onRequestPermissionsResult starts the export when it
 * is granted. ExportTask runs database.export off the main thread and packs the file or
 * IOException into an ExportResult. onPostExecute then shows the error and keeps the screen open,
 * or shows the file's path and closes.
 */
package com.alvovel.sbir.mdrs.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.task.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportDatabaseActivity extends ModalActivity {
	/**
	 * Carries one outcome of an export: file is set on success, error is set when export threw an
	 * IOException, and the other field stays null.
	 */
	static final class ExportResult {
		File        file;
		IOException error;
	}
	final class ExportTask extends BackgroundTask {
		private String filename;
		
		/**
		 * The filename is captured when the task is built, so later edits to the input do not
		 * change a running export.
		 */
		public ExportTask(String filename) {
			super(ExportDatabaseActivity.this.getSupportFragmentManager(), "export_task");
			
			this.filename = filename;
		}
		
		private ExportResult exportDatabase() {
			ExportResult result = new ExportResult();
			try {
				MDRSDatabase database = ((MDRSApplication)ExportDatabaseActivity.this.getApplication()).database;
				result.file = database.export(filename);
			} catch (IOException e) {
				result.error = e;
			}
			return result;
		}
		
		@Override
		protected final void onPostExecute(Object object) {
			ExportResult result = (ExportResult)object;
			super.onPostExecute(result);
			
			// Report to the activity that currently hosts the task.
			ExportDatabaseActivity activity = (ExportDatabaseActivity)taskFragment.getActivity();
			if (result.error != null) {
				Toast.makeText(activity, result.error.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getString(R.string.export_success_message, result.file.getAbsolutePath()), Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return exportDatabase();
		}
	}
	private TextView filenameInput;
	
	private void startExport() {
		// The name is trimmed here as well as in exportClicked, so the name that was validated and
		// the name that is exported match.
		ExportTask task = new ExportTask(filenameInput.getText().toString().trim());
		task.execute();
	}
	
	public void cancelClicked(View v) {
		finish();
	}
	
	public void exportClicked(View v) {
		// Validate input.
		if (TextUtils.isEmpty(filenameInput.getText().toString().trim())) {
			Toast.makeText(this, R.string.no_filename_provided, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Run export.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startExport();
		} else {
			// Request code 0 must match the check in onRequestPermissionsResult, which starts the
			// export once the permission is granted.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_database);
		
		filenameInput = (TextView)findViewById(R.id.export_database_filename);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			// An empty result array means the request was interrupted, and it is handled like a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startExport();
			} else {
				Toast.makeText(ExportDatabaseActivity.this, R.string.external_storage_permission_denied, Toast.LENGTH_LONG).show();
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onStart() {
		super.onStart();
		
		// Only an empty field is filled, so a name the user typed survives the activity stopping
		// and starting again; the default is the current date as a four-digit year, month and day
		// joined by hyphens.
		if (TextUtils.isEmpty(filenameInput.getText())) {
			filenameInput.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		}
	}
}
