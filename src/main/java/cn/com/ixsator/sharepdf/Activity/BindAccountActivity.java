/*
 * Lets a signed-in user attach an email and password to the account saved under the "login_info"
 * preferences. onCreate loads the saved id, username and other fields. onClick checks the three
 * input boxes and then calls bindAccount, which posts an "add" action to the userAction endpoint
 * with the password hashed by Util.string2MD5. On result code "200" the email, the hash and user
 * type "1" are saved locally and the screen closes. Each path through the callback sends a message
 * to mHandler to close the progress dialog.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAccountActivity extends Activity implements View.OnClickListener {

	public Context context;

	private String local_user_email;
	private  String local_user_password;
	private String local_user_id;
	private String local_user_username;
	private String local_user_type;

	/**
	 * Copies of the input boxes, taken on the Done click; bindAccount reads str_email and
	 * str_password after the checks have passed.
	 */
	private String str_email;
	private String str_password;
	private String str_password_again;

	HashMap<String, String> map;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bind_account);
		context = this;

		//获取储存的信息
		local_user_email=Util.getData(this, "login_info", "local_email");
		local_user_password=Util.getData(this, "login_info", "local_password");
		local_user_id=Util.getData(this, "login_info", "local_id");
		local_user_username=Util.getData(this, "login_info", "local_username");
		local_user_type=Util.getData(this, "login_info", "local_usertype");
		
		

	}

	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the activity;
	 * callbacks on any thread send it an empty message to close the dialog opened by
	 * showProgressDialogWithView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Util.cancelDialogWithView();

		}

	};


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_account_buttonLeft:
		finish();
			break;
		case R.id.bind_account_buttonRight:
			// 完成，绑定账号
			EditText email_text = (EditText) findViewById(R.id.bind_account_email);
			EditText password_text = (EditText) findViewById(R.id.bind_account_password);
			EditText password_text_again = (EditText) findViewById(R.id.bind_account_password_again);
			
			str_email = new String(email_text.getText().toString());
			str_password = new String(password_text.getText().toString());
			str_password_again = new String(password_text_again.getText().toString());

			// 验证
			// 邮箱是否为空，密码是否为空
			if (Util.isEmpty(str_email) || Util.isEmpty(str_password)) {
				// 帐号和密码为空
				Util.toast(BindAccountActivity.this,
						"请输入邮箱和密码");
				return;
			}
			// 检查邮箱格式是否正确
			if (Util.isEmail(str_email) == false) {
				// 邮箱格式错误
				Util.toast(BindAccountActivity.this,
						"邮箱格式不正确");
				return;
			}

			// Only an exact match passes; an empty second box fails here because the first
			// password was already checked to be non-empty.
			if (!str_password.equals(str_password_again)) {
				// 两次密码不一致
				Util.toast(BindAccountActivity.this,
						"两次输入密码不一致");
				return;
			}

			bindAccount();
			break;
		default:
			break;
		}
	}
	
	
	
	private void bindAccount() {

		// The request carries action "add", the saved id and username, the new email and the
		// hashed password.
		map = new HashMap<String, String>();
		map.put("action", "add");
		map.put("id", local_user_id);
		map.put("account", str_email);
		
		//使用MD5加密
		String passwordMD5 = new String(Util.string2MD5(str_password));
		map.put("password", passwordMD5);
		map.put("username", local_user_username);

		Util.showProgressDialogWithView(context, "上传数据中。。。", false);
		
		Util.postRequest(this,
				Util.INTERFACE_URL+"/userAction", map, mHandler,
				new Util.RequestCallback() {
					public void isSuccess(boolean b, String result) {
						if (b) {
							try {

								JSONObject json = new JSONObject(result);
								String resultCode = new String(json.optString("resultCode"));
								final String resultMsg = new String(json.optString("resultMsg"));

								// Only resultCode "200" counts as bound; a missing resultCode
								// reads as "" through optString, so it falls to the else branch,
								// which shows resultMsg.
								if (resultCode.equals("200")) {

									((Activity) context).runOnUiThread(new Runnable() {
										public void run() {
											Util.toast(context, "绑定成功");
										}
									});

									
										//绑定了电邮，就保存到本地
										Util.saveData(BindAccountActivity.this, "login_info",
												"local_email", str_email);
										// The local password is saved as the hash, the same form
										// EditAccountActivity compares against when the password
										// is changed.
										Util.saveData(BindAccountActivity.this, "login_info",
												"local_password", passwordMD5);
										
										// 修改用户类型
										Util.saveData(BindAccountActivity.this, "login_info",
												"local_usertype", "1");
										
										// Closes the progress dialog before the activity finishes.
										BindAccountActivity.this.mHandler.sendEmptyMessage(-1);
										
										finish();
									
									
									
								} else {
									
									((Activity) context).runOnUiThread(new Runnable() {
										public void run() {
											Util.toast(context, resultMsg);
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
									Util.toast(BindAccountActivity.this, "绑定失败，未知错误");
								}
							});
						}

						// Sent on every path through isSuccess, including a JSON parse failure, so
						// the dialog is closed whatever the response.
						BindAccountActivity.this.mHandler.sendEmptyMessage(-1);

					}

					@Override
					public void dismissDialog() {

						BindAccountActivity.this.mHandler.sendEmptyMessage(-1);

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
