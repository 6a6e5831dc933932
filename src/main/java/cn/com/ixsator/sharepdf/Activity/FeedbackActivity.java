/*
 * Sends free-text feedback, with the saved user id, to the feedbackAction endpoint. onClick checks
 * that the text box is not empty. uploadFeedback builds the request and shows a ProgressDialog
 * kept in loadingDialog, and mHandler dismisses that dialog when the callback sends its message.
 * Result code "200" thanks the user and closes the screen; other outcomes ask the user to try
 * again later.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	public Context context;
	TextView tv;
	String str_feedback;

	String local_id;

	HashMap<String, String> map;

	/**
	 * Set by uploadFeedback and read by mHandler; it stays null until the first upload.
	 */
	private ProgressDialog loadingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);

		context = this;
		local_id = Util.getData(context, "login_info", "local_id");
		tv = (TextView) findViewById(R.id.feedback_edittext);
	}
	
	/**
	 * Runs on the thread that constructs the activity, so the dismiss happens there whichever
	 * thread the request callback uses.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Util.dismissDialog(loadingDialog);
		}

	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_buttonLeft:
			finish();
			break;
		case R.id.feedback_buttonRight:
			str_feedback = new String(tv.getText().toString());
			// Only an empty string is rejected; text made only of spaces is still sent.
			if (str_feedback.isEmpty()) {
				Util.toast(context, "反馈信息为空");
				return;
			}
			uploadFeedback();
			break;
		default:
			break;
		}
	}

	private void uploadFeedback() {

		map = new HashMap<String, String>();
		map.put("action", "feedback");
		map.put("userId", local_id);
		map.put("feedbackMsg", str_feedback);

		loadingDialog = Util.showDialog(this, "上传数据中...");

		Util.postRequest(this, Util.INTERFACE_URL+"/feedbackAction", map, mHandler,
				new Util.RequestCallback() {
					public void isSuccess(boolean b, String result) {
						// Logs the raw result before b is checked, so failed requests are logged
						// too.
						Log.i("tha", "反馈信息：" + result);
						if (b) {

							try {

								JSONObject json = new JSONObject(result);
								String resultCode = new String(json.optString("resultCode"));
								final String resultMsg = new String(json.optString("resultMsg"));

								if (resultCode.equals("200")) {

									((Activity) context).runOnUiThread(new Runnable() {
										public void run() {
											Util.toast(context,"我们已经收到您的反馈信息，感谢您的支持！");
										}
									});
		
									finish();
								} else {

								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										Util.toast(context, "上传反馈信息失败，请稍后再试。");
									}
								});
								
								Log.i("tha", resultMsg);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("jsonException", e.getMessage().toString());
						}
					} else {

						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Util.toast(FeedbackActivity.this, "上传反馈信息失败，请稍后再试。");
							}
						});
					}

						// The only place the loading dialog is closed, because dismissDialog below
						// is empty; every path through isSuccess reaches it.
						FeedbackActivity.this.mHandler.sendEmptyMessage(-1);

					}

					@Override
					public void dismissDialog() {

					}

				});

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
