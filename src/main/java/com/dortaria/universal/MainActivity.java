/*
 * Shows the main layout and, when the launching intent carries a data URI, hands that URI and its
 * last path segment to a DownloadTask.
 */
package com.dortaria.universal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Uri uri = getIntent().getData();
		if (uri != null) {
			new DownloadTask(this, uri.getLastPathSegment()).execute(uri.toString());
		}
	}
}
