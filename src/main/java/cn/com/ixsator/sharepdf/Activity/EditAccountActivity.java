/*
 * Edits one field of the saved account, chosen by the "tag" string extra: "1" for username, "2"
 * for email, "3" for password. onCreate reads the saved login fields and hides the rows that the
 * chosen mode does not use. onClick checks that mode's input and posts an "edit" action to the
 * userAction endpoint. Every request carries the full record, and fields that are not being
 * changed come from the locally saved values, so the local copy has to be current before this
 * screen opens. On resultCode "200" the changed field is saved locally, mHandler closes the
 * progress dialog and the activity finishes.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountActivity extends Activity implements View.OnClickListener {

	private Context context;

	private String local_user_email;
	/**
	 * Holds the saved password hash; it is sent unchanged for username and email edits, and in
	 * mode "3" it is compared with the hash of the typed old password.
	 */
	private String local_user_password;
	private String local_user_id;
	private String local_user_username;
	private String local_user_type;

	/**
	 * Mode selector read once in onCreate; onClick branches on the same value, so any value other
	 * than "1", "2" or "3" leaves every row visible and makes the right button do nothing.
	 */
	String tag;

	HashMap<String, String> map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		context = this;
		// 获取储存的信息
		local_user_email = Util.getData(this, "login_info", "local_email");
		local_user_password = Util.getData(this, "login_info",
				"local_password");
		local_user_id = Util.getData(this, "login_info", "local_id");
		local_user_username = Util.getData(this, "login_info",
				"local_username");
		local_user_type = Util.getData(this, "login_info", "local_usertype");

		LinearLayout username_layout = (LinearLayout) findViewById(R.id.edit_username_layout);
		LinearLayout email_layout = (LinearLayout) findViewById(R.id.edit_email_layout);
		LinearLayout password_old_layout = (LinearLayout) findViewById(R.id.edit_password_old_layout);
		LinearLayout password_new_layout = (LinearLayout) findViewById(R.id.edit_password_new_layout);
		LinearLayout password_new_again_layout = (LinearLayout) findViewById(R.id.edit_password_new_again_layout);

		TextView username_line = (TextView) findViewById(R.id.edit_username_line);
		TextView email_line = (TextView) findViewById(R.id.edit_email_line);
		TextView password_old_line = (TextView) findViewById(R.id.edit_password_old_line);
		TextView password_new = (TextView) findViewById(R.id.edit_password_new_line);
		TextView password_new_again = (TextView) findViewById(R.id.edit_password_new_again_line);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras and getString must both return non-null here, so the launching intent has to
		// include a "tag" string extra.
		tag = new String(bundle.getString("tag"));

		// Each mode hides the layout and the divider line of every field it does not edit; mode
		// "3" keeps all three password rows.
		if (tag.equals("1")) {
			// 修改用户名
			email_layout.setVisibility(View.GONE);
			email_line.setVisibility(View.GONE);
			password_old_layout.setVisibility(View.GONE);
			password_old_line.setVisibility(View.GONE);
			password_new_layout.setVisibility(View.GONE);
			password_new.setVisibility(View.GONE);
			password_new_again_layout.setVisibility(View.GONE);
			password_new_again.setVisibility(View.GONE);
		} else if (tag.equals("2")) {
			// 修改邮箱
			username_layout.setVisibility(View.GONE);
			username_line.setVisibility(View.GONE);
			password_old_layout.setVisibility(View.GONE);
			password_old_line.setVisibility(View.GONE);
			password_new_layout.setVisibility(View.GONE);
			password_new.setVisibility(View.GONE);
			password_new_again_layout.setVisibility(View.GONE);
			password_new_again.setVisibility(View.GONE);
		} else if (tag.equals("3")) {
			// 修改密码
			username_layout.setVisibility(View.GONE);
			username_line.setVisibility(View.GONE);
			email_layout.setVisibility(View.GONE);
			email_line.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the activity; every
	 * callback below sends it an empty message to close the progress dialog.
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
		case R.id.edit_account_buttonLeft:
			finish();
			break;
		case R.id.edit_account_buttonRight:
			if (tag.equals("1")) {
				// 修改用户名
				EditText username_edittext = (EditText) findViewById(R.id.edit_account_username);
				final String str_username = new String(username_edittext
						.getText().toString());
				// 验证
				if (Util.isEmpty(str_username)) {
					Util.toast(EditAccountActivity.this, "请输入用户名");
					return;
				}
				// The dialog is shown only after the checks pass, so an early return never leaves
				// it open.
				Util.showProgressDialogWithView(context, "修改信息中。。。",
						false);

				// Username change: the id, the saved email and the saved hash are sent again along
				// with the new username.
				map = new HashMap<String, String>();
				map.put("action", "edit");
				map.put("id", local_user_id);
				map.put("account", local_user_email);
				// 本地保存的已是MD5
				map.put("password", local_user_password);
				map.put("username", str_username);

				Util.postRequest(this,
						Util.INTERFACE_URL + "/userAction", map, mHandler,
						new Util.RequestCallback() {
							public void isSuccess(boolean b, String result) {
								if (b) {
									try {

										JSONObject json = new JSONObject(result);
										String resultCode = new String(
												json.optString("resultCode"));
										final String resultMsg = new String(
												json.optString("resultMsg"));

										// Only "200" means success; any other code, including a
										// missing resultCode that optString reads as "", shows the
										// server's resultMsg and keeps the screen open.
										if (resultCode.equals("200")) {

											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	"修改成功");
														}
													});
											// 修改了本地用户名
											Util.saveData(context,
													"login_info",
													"local_username",
													str_username);

											// Closes the progress dialog before the activity
											// finishes.
											EditAccountActivity.this.mHandler
													.sendEmptyMessage(-1);

											finish();

										} else {
											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	resultMsg);
														}
													});
											Log.i("tha", resultMsg);
										}

									} catch (JSONException e) {
										// A response that is not a JSON object only prints the
										// stack trace and shows no toast; the message sent after
										// this block still closes the dialog.
										e.printStackTrace();
									}
								} else {

									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													Util.toast(context,
															"修改失败，未知错误");
											}
										});
							
							}
							// Sent on every branch of isSuccess, so the dialog is closed whatever
							// the response.
							EditAccountActivity.this.mHandler.sendEmptyMessage(-1);
						}

									@Override
									public void dismissDialog() {
											// Sends the same dialog-closing message as the end of
											// isSuccess.
											EditAccountActivity.this.mHandler
															.sendEmptyMessage(-1);
							}

						});

			} else if (tag.equals("2")) {
				// 修改邮箱
				EditText email_edittext = (EditText) findViewById(R.id.edit_account_email);
				// Declared final so the callback can save it locally after a "200" reply.
				final String str_email = new String(email_edittext.getText()
						.toString());

				// 验证
				if (Util.isEmpty(str_email)) {
					Util.toast(EditAccountActivity.this, "请输入邮箱");
					return;
				}
				// 检查邮箱格式是否正确
				if (Util.isEmail(str_email) == false) {
					// 邮箱格式错误
					Util.toast(EditAccountActivity.this, "邮箱格式不正确");
					return;
				}
				Util.showProgressDialogWithView(context, "修改信息中。。。",
						false);

				// Email change: only the account field differs from the saved record.
				map = new HashMap<String, String>();
				map.put("action", "edit");
				map.put("id", local_user_id);
				map.put("account", str_email);
				// 本地保存的已是MD5
				map.put("password", local_user_password);
				map.put("username", local_user_username);

				Util.postRequest(this,
						Util.INTERFACE_URL + "/userAction", map, mHandler,
						new Util.RequestCallback() {
							public void isSuccess(boolean b, String result) {
								if (b) {
									try {

										JSONObject json = new JSONObject(result);
										String resultCode = new String(
												json.optString("resultCode"));
										final String resultMsg = new String(
												json.optString("resultMsg"));

										// Same result-code rule as the username branch: "200"
										// saves the new email locally, and anything else shows
										// resultMsg.
										if (resultCode.equals("200")) {

											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	"修改成功");
														}
													});
											// 修改了本地邮箱
											Util.saveData(context,
													"login_info",
													"local_email", str_email);

											EditAccountActivity.this.mHandler
													.sendEmptyMessage(-1);

											finish();

										} else {
											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	resultMsg);
														}
													});
											Log.i("tha", resultMsg);
										}

									} catch (JSONException e) {
										// A parse failure shows no toast; the message sent after
										// this block still closes the dialog.
										e.printStackTrace();
									}
								} else {

									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													Util.toast(context,
															"修改失败，未知错误");
											}
										});
							
							}
							EditAccountActivity.this.mHandler.sendEmptyMessage(-1);
						}

									@Override
									public void dismissDialog() {
											EditAccountActivity.this.mHandler
															.sendEmptyMessage(-1);
							}

						});

			} else if (tag.equals("3")) {
				// 修改密码
				EditText password_old_edittext = (EditText) findViewById(R.id.edit_account_password_old);
				// All three password boxes are read before any check, and each must be non-empty.
				String str_password_old = new String(password_old_edittext
						.getText().toString());

				EditText password_new_edittex = (EditText) findViewById(R.id.edit_account_password_new);
				final String str_password_new = new String(password_new_edittex
						.getText().toString());

				EditText password_new_again_edittex = (EditText) findViewById(R.id.edit_account_password_new_again);
				String str_password_new_agin = new String(
						password_new_again_edittex.getText()
								.toString());

				// 验证
				// 旧密码、新密码是否为空
				if (Util.isEmpty(str_password_old)
						|| Util.isEmpty(str_password_new)
						|| Util.isEmpty(str_password_new_agin)) {
					Util.toast(EditAccountActivity.this, "请输入旧密码以及新密码");
					return;
				}
				// The typed old password is hashed with the same Util.string2MD5 used when it was
				// saved and compared with the stored hash; for example, typing the password chosen
				// at bind time gives the hash saved then, so the check passes.
				if (!Util.string2MD5(str_password_old).equals(local_user_password)) {
					Util.toast(EditAccountActivity.this, "旧密码不正确，请重新输入");
					return;
				}
				// The new password must match its repeat exactly; the old password is never sent,
				// only the hash of the new one.
				if (!str_password_new.equals(str_password_new_agin)) {
					Util.toast(EditAccountActivity.this,
							"新密码两次输入不一致，请重新输入");
					return;
				}
				Util.showProgressDialogWithView(context, "修改信息中。。。",
						false);

				// Password change: the account and username come from storage, and the password
				// field is the new hash.
				map = new HashMap<String, String>();
				map.put("action", "edit");
				map.put("id", local_user_id);
				map.put("account", local_user_email);
				// 使用MD5加密
				String passwordMD5 = new String(
						Util.string2MD5(str_password_new));
				map.put("password", passwordMD5);
				map.put("username", local_user_username);

				Util.postRequest(this,
						Util.INTERFACE_URL + "/userAction", map, mHandler,
						new Util.RequestCallback() {
							public void isSuccess(boolean b, String result) {
								if (b) {
									try {

										JSONObject json = new JSONObject(result);
										String resultCode = new String(
												json.optString("resultCode"));
										final String resultMsg = new String(
												json.optString("resultMsg"));

										if (resultCode.equals("200")) {

											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	"修改成功");
													}
												});
										// The new hash replaces the stored one, so later
										// old-password checks compare against it.
										Util.saveData(context,
												"login_info",
												"local_password",
												passwordMD5);

										EditAccountActivity.this.mHandler
												.sendEmptyMessage(-1);

										finish();

									} else {
										((Activity) context)
												.runOnUiThread(new Runnable() {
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

								((Activity) context)
										.runOnUiThread(new Runnable() {
											public void run() {
												Util.toast(context,
														"修改失败，未知错误");
										}
									});
						
						}
						// Sent on every branch of isSuccess, so the dialog is closed whatever the
						// response.
						EditAccountActivity.this.mHandler.sendEmptyMessage(-1);
					}

							@Override
							public void dismissDialog() {
									EditAccountActivity.this.mHandler
													.sendEmptyMessage(-1);
					}

				});

			}
			break;
		default:
			break;
		}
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
