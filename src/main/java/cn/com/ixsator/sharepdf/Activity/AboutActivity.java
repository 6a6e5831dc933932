/*
 * Shows the app's name followed by its installed version name, and closes when its left title
 * button is clicked.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.sharepdf.R;

public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String version = "";
		// If the lookup fails, version stays empty and the label is the app name plus a space;
		// otherwise it reads, for example, SharePDF 1.0.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name)
				+ " " + version);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.about_buttonLeft) {
			finish();
		}
	}
}
