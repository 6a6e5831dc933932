// Stand-in for the MuPDF viewer (a renderer, not served here): a plain screen that tells which
// file it was opened on, how (type 1 present, 2 watch, 3 local view) and for which share.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
	public static boolean isForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getData() + "\ntype=" + getIntent().getIntExtra("type", 0)
				+ "\nshare_id=" + getIntent().getStringExtra("share_id"));
		setContentView(text);
	}
}
