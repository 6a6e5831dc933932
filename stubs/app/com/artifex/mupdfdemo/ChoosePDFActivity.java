// Stand-in for MuPDF's file chooser (not served here): it lists the .pdf files under external
// storage; a tap offers to view the file (MuPDFActivity, type 3) or to upload it with
// Util.postFile.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePDFActivity extends Activity {
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		collect(Environment.getExternalStorageDirectory());
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<File>(this,
				android.R.layout.simple_list_item_1, files));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				choose(files.get(position));
			}
		});
		setContentView(list);
	}

	private void collect(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child);
			} else if (child.getName().toLowerCase().endsWith(".pdf")) {
				files.add(child);
			}
		}
	}

	private void choose(final File file) {
		View view = getLayoutInflater().inflate(R.layout.dialog_uploadfile, null);
		Util.showDialogWithView(this, view, true);
		((TextView) view.findViewById(R.id.dialog_msg)).setText(file.getName());
		view.findViewById(R.id.seeFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.cancelDialogWithView();
				Intent intent = new Intent(ChoosePDFActivity.this, MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(file.getPath()));
				intent.putExtra("type", Util.READ_ONLY);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.cancelDialogWithView();
				upload(file);
			}
		});
	}

	private void upload(File file) {
		Util.showProgressDialogWithView(this, "上传文件中。。。", false);
		Util.postFile(this, file.getPath(), Util.INTERFACE_URL + "/uploadFile?userId="
				+ Util.getData(this, "login_info", "local_id"), new Util.RequestCallback() {
			@Override
			public void isSuccess(boolean b, String result) {
				String msg = result;
				if (b) {
					try {
						msg = new JSONObject(result).optString("resultMsg");
					} catch (JSONException e) {
						msg = "上传失败，请稍后再试";
					}
				}
				final String text = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						Util.cancelDialogWithView();
						Util.toast(ChoosePDFActivity.this, text);
					}
				});
			}

			@Override
			public void dismissDialog() {
			}
		});
	}
}
