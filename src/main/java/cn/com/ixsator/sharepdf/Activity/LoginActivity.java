/*
 * Runs the login screen. On start it reads the saved "login_info" records and either opens
 * MainActivity directly or logs in again with the stored email and hashed password. The login
 * button validates the two fields, hashes the password with Util.string2MD5 and posts action=login
 * to /userAction. The register button posts action=register to the same endpoint. Both response
 * callbacks parse the JSON reply; on resultCode "200" they write the account into "login_info",
 * open MainActivity and finish, and otherwise they toast the server's resultMsg or a generic
 * failure. The local_usertype value they store ("0" after register, "1" after login) is what
 * autoLogin branches on at the next launch.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ixsator.sharepdf.Utils.Util;
import cn.jpush.android.api.JPushInterface;

import com.example.sharepdf.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView title;
	private EditText email, password;
	private String login_email, login_password;
	/**
	 * Request parameters, rebuilt from scratch on each register or login call before being handed
	 * to Util.postRequest.
	 */
	HashMap<String, String> map;
	public Context context;

	/**
	 * Filled only by autoLogin from the "login_info" records; nothing else in this class reads
	 * them.
	 */
	private String local_user_id;
	private String local_user_email;
	private String local_user_password;
	private String local_user_username;
	private String local_user_type;

	/**
	 * Given to Util.postRequest; whatever message arrives, it only closes the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Util.cancelDialogWithView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Set before autoLogin runs, because the callbacks cast it to Activity to reach
		// runOnUiThread.
		context = this;
		title = (TextView) findViewById(R.id.login_title);

		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		email.setTypeface(Typeface.DEFAULT);
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());

		// 判断本地登录记录
		autoLogin();
	}

	/**
	 * 按键点击事件
	 */
	@Override
	public void onClick(View v) {
		// A login request is sent only when both fields are non-empty and the email passes
		// Util.isEmail. The password is hashed here, so login() and the saved record only ever
		// hold the MD5 value.
		switch (v.getId()) {
		case R.id.login:
			login_email = new String(email.getText().toString());
			login_password = new String(password.getText().toString());
			if (!Util.isEmpty(login_email) && !Util.isEmpty(login_password)) {
				if (!Util.isEmail(login_email)) {
					Util.toast(LoginActivity.this, "邮箱格式不正确");
					return;
				}

				// 发送登陆请求
				login(login_email, Util.string2MD5(login_password));
			} else {
				Util.toast(LoginActivity.this, "请输入邮箱和密码");
			}

			break;
		case R.id.register:
			register();
			break;

		}

	}

	/**
	 * 快速注册
	 */
	public void register() {
		// Quick registration sends only the action. No email or password goes with it; the server
		// answers with a new id and username.
		map = new HashMap<String, String>();
		map.put("action", "register");

		Util.showProgressDialogWithView(context, "拼命加载中。。。", false);
		Util.postRequest(LoginActivity.this, Util.INTERFACE_URL + "/userAction",
				map, mHandler, new Util.RequestCallback() {
					// 回调函数处理
					@Override
					public void isSuccess(boolean b, String result) {
						if (b) {
							try {
								JSONObject json = new JSONObject(result);
								String id = new String(json.optString("id"));
								final String resultMsg = new String(json
										.optString("resultMsg"));
								String username = new String(json
										.optString("username"));
								String resultCode = new String(json
										.optString("resultCode"));
								// For a quick account, email and password are stored empty and the
								// type is set to "0". autoLogin then needs only a non-empty
								// local_id to skip straight to MainActivity.
								if (resultCode.equals("200")) {
									Util.saveData(LoginActivity.this,
											"login_info", "local_email", "");
									Util.saveData(LoginActivity.this,
											"login_info", "local_password", "");
									Util.saveData(LoginActivity.this,
											"login_info", "local_id", id);
									Util.saveData(LoginActivity.this,
											"login_info", "local_username",
											username);
									Util.saveData(LoginActivity.this,
											"login_info", "local_usertype", "0");

									Util.cancelDialogWithView();
									// 注册成功，跳至主页
									Intent i = new Intent(LoginActivity.this,
											MainActivity.class);
									startActivity(i);
									finish();
								} else {
									((Activity) context)
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.toast(context,
															resultMsg);
												}
											});
									Log.i("tha", resultMsg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Util.toast(LoginActivity.this, "快速注册失败，未知错误");
								}
							});
						}
						// Reached on every path, including after finish() on success, so the
						// dialog is closed even when parsing fails.
						Util.cancelDialogWithView();
					}

					@Override
					public void dismissDialog() {
						Util.cancelDialogWithView();
					}
				});

	}

	/**
	 * 登陆
	 * 
	 * @param email
	 * @param password
	 *            MD5 of the password, as it is sent and stored
	 */
	public void login(final String email, final String password) {

		// The password argument is already the MD5 hash, whether it comes from onClick or from
		// autoLogin. Saving it unchanged at the success branch lets the next launch resend the
		// identical value.
		Util.showProgressDialogWithView(context, "拼命加载中。。。", false);

		String url = Util.INTERFACE_URL + "/userAction";
		map = new HashMap<String, String>();
		map.put("action", "login");
		map.put("account", email);
		map.put("password", password);
		Util.postRequest(LoginActivity.this, url, map, mHandler,
				new Util.RequestCallback() {
					@Override
					public void isSuccess(boolean b, String result) {
						if (b) {
							try {
								JSONObject json = new JSONObject(result);
								String id = new String(json.optString("id"));
								final String resultMsg = new String(json
										.optString("resultMsg"));
								String username = new String(json
										.optString("username"));
								String resultCode = new String(json
										.optString("resultCode"));
								String account = new String(json
										.optString("account"));
								String avatarUrl = new String(json
										.optString("avatarUrl"));
								// Type "1" together with the stored account and hash makes
								// autoLogin send a fresh login request on the next launch, instead
								// of trusting the saved id.
								if (resultCode.equals("200")) {
									Util.saveData(LoginActivity.this,
											"login_info", "local_email",
											account);
									Util.saveData(LoginActivity.this,
											"login_info", "local_password",
											password);
									Util.saveData(LoginActivity.this,
											"login_info", "local_id", id);
									Util.saveData(LoginActivity.this,
											"login_info", "local_username",
											username);
									Util.saveData(LoginActivity.this,
											"login_info", "local_usertype", "1");
									Util.saveData(LoginActivity.this,
											"login_info", "local_avatarUrl",
											avatarUrl);
									Util.cancelDialogWithView();

									// 登陆成功，跳至主页
									Intent i = new Intent(LoginActivity.this,
											MainActivity.class);
									startActivity(i);
									finish();
								} else {
									((Activity) context)
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.toast(context,
															resultMsg);
												}
											});
									Log.i("tha", resultMsg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Besides the stack trace, the parse error's message is logged
								// under its own tag.
								Log.i("jsonException", e.getMessage()
										.toString());
							}
						} else {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Util.toast(LoginActivity.this, "登陆失败");
								}
							});
						}
						Util.cancelDialogWithView();

					}

					@Override
					public void dismissDialog() {
						Util.cancelDialogWithView();
					}
				});

	}

	/**
	 * 读取本地记录自动登陆
	 */
	private void autoLogin() {
		// All five values come from the same "login_info" group that register and login write.
		local_user_email = Util.getData(LoginActivity.this, "login_info",
				"local_email");
		local_user_password = Util.getData(LoginActivity.this, "login_info",
				"local_password");
		local_user_id = Util.getData(LoginActivity.this, "login_info",
				"local_id");
		local_user_username = Util.getData(LoginActivity.this, "login_info",
				"local_username");
		local_user_type = Util.getData(LoginActivity.this, "login_info",
				"local_usertype");

		// Type "0" (quick account) needs only an id. Type "1" needs both email and the hashed
		// password and re-authenticates with the server. Any other value leaves the login form
		// shown.
		if (local_user_type.equals("0")) {
			// 快速注册
			if (!Util.isEmpty(local_user_id)) {
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		} else if (local_user_type.equals("1")) {
			// 普通注册
			if (!Util.isEmpty(local_user_email)
					&& !Util.isEmpty(local_user_password)) {
				// This local variable shadows the field but finds the same R.id.login_email view.
				// It shows which account is being logged in while the request runs.
				EditText email = (EditText) findViewById(R.id.login_email);
				email.setText(local_user_email);
				login(local_user_email, local_user_password);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The JPush and Umeng resume calls are paired with the matching pause calls in onPause.
		JPushInterface.onResume(LoginActivity.this);
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(LoginActivity.this);
		MobclickAgent.onPause(this);
	}

}
