/*
 * Settings screen where the left title button closes it and the feedback entry opens
 * FeedbackActivity on top.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.sharepdf.R;

public class SettingActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
	}

	public void onClick(View v) {
		// Any id other than these two falls to the default branch and does nothing.
		switch (v.getId()) {
		case R.id.setting_buttonLeft:
			finish();
			break;
		case R.id.setting_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		default:
			break;
		}
	}
}
