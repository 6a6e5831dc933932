/*
 * Shows the signed-in user's profile from the "login_info" records and lets the user replace the
 * avatar. Tapping the avatar offers camera or gallery. Either result goes through onActivityResult
 * to a system crop intent; the returned bitmap is written as <local_id>.png under
 * Util.file_path/avatar and then sent with Util.postFile2. A successful upload saves the new
 * avatarUrl, and a REFRESH_AVATAR message makes mHandler reload the image through ImageLoader.
 * Quick accounts (type "0") get a dialog that leads to BindAccountActivity. Other accounts get
 * rows that open EditAccountActivity. onResume re-reads the username and email so edits made there
 * show on return.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixsator.sharepdf.Utils.Util;
import cn.com.ixsator.sharepdf.View.RoundImageView;

import com.example.sharepdf.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class PersonalActivity extends Activity implements View.OnClickListener {
	private RoundImageView avatar;
	private TextView username_text, email_text, password_text;
	/**
	 * Static reference assigned to the most recently created instance in onCreate.
	 */
	static Activity personalActivity;
	private String local_user_id;
	private String local_user_email;
	private String local_user_password;
	private String local_user_username;
	private String local_user_usertype;
	private Context context;
	/**
	 * Path of the cropped avatar, written by setImageToHeadView and read by uploadAvatar. An
	 * upload is therefore only meaningful after a save has set it.
	 */
	private String fileName;

	/* 裁剪输出尺寸 */
	private static int output_X = 160;
	/**
	 * Passed as outputX and outputY in cropRawPhoto, asking the crop activity for a 160×160
	 * result.
	 */
	private static int output_Y = 160;

	/**
	 * Assigned only when external storage is mounted at capture time. The CODE_CAMERA_REQUEST
	 * branch reads it under the same check.
	 */
	private Uri currentPhotoUri; // 拍照保存路径
	private DisplayImageOptions options;// 图片加载控制器

	/**
	 * The three request codes tell onActivityResult which startActivityForResult call returned.
	 * REFRESH_AVATAR is a Handler message code, separate from them.
	 */
	private static final int REFRESH_AVATAR = 4;// 更新头像Handler
	private static final int CODE_GALLERY_REQUEST = 1;
	private static final int CODE_CAMERA_REQUEST = 2;
	private static final int CODE_RESULT_REQUEST = 3;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// REFRESH_AVATAR reloads the avatar from the newly saved URL. Every other code, such
			// as the -1 sent by uploadAvatar, just closes the progress dialog.
			switch (msg.what) {
			case REFRESH_AVATAR:
				// 加载头像
				ImageLoader.getInstance().displayImage(
						Util.URL
								+ "/"
								+ Util.getData(PersonalActivity.this,
										"login_info", "local_avatarUrl"),
						avatar, options);
				break;
			default:
				Util.cancelDialogWithView();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal);
		context = this;
		personalActivity = PersonalActivity.this;
		avatar = (RoundImageView) findViewById(R.id.avatar);

		// 设置头像参数
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		// The avatar is made square at 30% of the screen width; for example, a 1080-pixel-wide
		// screen gives 1080*3/10 = 324 pixels for both sides. height is read but not used.
		avatar.getLayoutParams().width = width * 3 / 10;
		avatar.getLayoutParams().height = width * 3 / 10;

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 选择头像来源操作
				 */
				View view = getLayoutInflater().inflate(
						R.layout.dialog_avatar, null);
				Util.showDialogWithView(context, view, true);
				LinearLayout picture = (LinearLayout) view
						.findViewById(R.id.select_picture);
				LinearLayout gallary = (LinearLayout) view
						.findViewById(R.id.select_gallary);
				Button cancle = (Button) view
						.findViewById(R.id.dialog_avatar_cancle);
				// 从相机选择
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.cancelDialogWithView();
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The directory is created first, so the camera can write
						// Util.file_path/avatar/<local_id>.png there.
						File file = new File(Util.file_path + "/" + "avatar");
						if (!file.exists()) {
							file.mkdirs();
						}
						String fileName = file.toString()
								+ "/"
								+ Util.getData(context, "login_info",
										"local_id") + ".png";
						File picFile = new File(fileName);

						if (hasSdcard()) {
							// 指定照相保存路径
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											Util.file_path
													+ "/"
													+ "avatar/"
													+ Util.getData(context,
															"login_info",
															"local_id")
													+ ".png")));
							// The same path is kept, because the crop step later reads the photo
							// from this Uri rather than from the Intent the camera returns.
							currentPhotoUri = Uri.fromFile(new File(
									Util.file_path
											+ "/"
											+ "avatar/"
											+ Util.getData(context,
													"login_info", "local_id")
											+ ".png"));
						}
						startActivityForResult(intentFromCapture,
								CODE_CAMERA_REQUEST);
					}
				});
				// 从相册选择
				gallary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.cancelDialogWithView();
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*");
						intentFromGallery
								.setAction(Intent.ACTION_PICK);
						startActivityForResult(intentFromGallery,
								CODE_GALLERY_REQUEST);

					}
				});
				// 取消
				cancle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.cancelDialogWithView();
					}
				});
			}
		});
		// head_default covers loading, empty URL and failure. Images are cached in memory and on
		// disk, which is why setImageToHeadView clears both caches after writing a new avatar.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20))
				.build();
		// The image URL is Util.URL, a slash, and the stored avatar path.
		ImageLoader.getInstance().displayImage(
				Util.URL
						+ "/"
						+ Util.getData(context, "login_info",
								"local_avatarUrl"), avatar, options);

		local_user_email = Util.getData(PersonalActivity.this, "login_info",
				"local_email");
		local_user_password = Util.getData(PersonalActivity.this, "login_info",
				"local_password");
		local_user_id = Util.getData(PersonalActivity.this, "login_info",
				"local_id");
		local_user_username = Util.getData(PersonalActivity.this, "login_info",
				"local_username");
		local_user_usertype = Util.getData(PersonalActivity.this, "login_info",
				"local_usertype");
		username_text = (TextView) findViewById(R.id.personal_username);
		email_text = (TextView) findViewById(R.id.personal_email);
		password_text = (TextView) findViewById(R.id.personal_password);
		if (local_user_username != null && local_user_username.length() != 0) {
			username_text.setText(local_user_username);
		}
		if (local_user_email != null && local_user_email.length() != 0) {
			email_text.setText(local_user_email);
		}
		if (local_user_password != null && local_user_password.length() != 0) {
			password_text.setText("点击修改");
		}

		// 快速账号绑定普通密码账号
		if (local_user_usertype.equals("0")) {
			// 快速账号，显示绑定提示窗
			View view = getLayoutInflater().inflate(
					R.layout.dialog_bind_account, null);
			Util.showDialogWithView(context, view, false);

			Button left = (Button) view.findViewById(R.id.dialog_bind_left_btn);
			Button right = (Button) view
					.findViewById(R.id.dialog_bind_right_btn);
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.cancelDialogWithView();
				}
			});
			right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PersonalActivity.this,
							BindAccountActivity.class);
					startActivity(i);
					// Starting the bind screen also closes this profile screen.
					finish();
				}
			});

		} else {
			// 普通账号
			LinearLayout username_layout = (LinearLayout) findViewById(R.id.personal_username_layout);
			username_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PersonalActivity.this,
							EditAccountActivity.class);
					Bundle bundle = new Bundle();
					// The tag identifies the tapped row: "1" for username, "2" for email, "3" for
					// password.
					bundle.putString("tag", "1");
					i.putExtras(bundle);
					startActivity(i);
				}
			});
			LinearLayout email_layout = (LinearLayout) findViewById(R.id.personal_email_layout);
			email_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PersonalActivity.this,
							EditAccountActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("tag", "2");
					i.putExtras(bundle);
					startActivity(i);
				}
			});
			LinearLayout password_layout = (LinearLayout) findViewById(R.id.personal_password_layout);
			password_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PersonalActivity.this,
							EditAccountActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("tag", "3");
					i.putExtras(bundle);
					startActivity(i);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_buttonLeft:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop request ends here and leaves the avatar unchanged.
		if (resultCode == RESULT_CANCELED)
			return;

		switch (requestCode) {

		case CODE_GALLERY_REQUEST: // 相册获取图片
			Log.i("tha", "跳转到切图");
			// The gallery's pick result carries the chosen image's Uri in the returned Intent.
			cropRawPhoto(data.getData());
			break;

		case CODE_CAMERA_REQUEST:
			// Storage is checked again because currentPhotoUri was only set if it was mounted when
			// the photo was taken.
			if (hasSdcard()) {
				cropRawPhoto(currentPhotoUri);
			} else {
				Toast.makeText(getApplication(), "没有SDCard!",
						Toast.LENGTH_LONG).show();
			}

			break;

		// Result of cropRawPhoto. The cropped bitmap is in the returned Intent's extras.
		case CODE_RESULT_REQUEST:
			Log.i("tha", "返回图片");
			if (data != null) {
				setImageToHeadView(data);
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void cropRawPhoto(Uri uri) {

		// Asks for a 1:1 crop of output_X by output_Y pixels. With return-data true, the crop
		// activity puts the bitmap in the "data" extra that setImageToHeadView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", output_X);
		intent.putExtra("outputY", output_Y);
		intent.putExtra("return-data", true);
		Log.i("tha", "裁剪图片中");
		startActivityForResult(intent, CODE_RESULT_REQUEST);
	}

	/**
	 * 提取保存裁剪之后的图片数据，并上传头像
	 */
	private void setImageToHeadView(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i("tha", "保存图片中");
		// Nothing is saved or uploaded unless the crop result holds a "data" bitmap.
		if (extras != null && extras.getParcelable("data") != null) {
			Bitmap photo = extras.getParcelable("data");

			File file = new File(Util.file_path + "/" + "avatar");
			if (!file.exists()) {
				file.mkdirs();
			}
			// The file name depends only on local_id, so each new avatar overwrites the previous
			// file.
			fileName = file.toString()
					+ "/"
					+ Util.getData(context, "login_info", "local_id")
					+ ".png";
			File picFile = new File(fileName);
			Log.i("tha", "头像路径：" + fileName);
			try {
				Log.i("tha", "生成文件中");
				FileOutputStream out = new FileOutputStream(picFile.toString());
				// PNG is lossless, so Bitmap.compress ignores the quality value of 90 for this
				// format.
				photo.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				// Both ImageLoader caches are cleared so a previously cached avatar image is not
				// shown again in place of the new one.
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();

				Log.i("tha", "头像保存本地成功");
				// Called only after the file is closed, so postFile2 reads the complete PNG at
				// fileName.
				uploadAvatar();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Util.toast(context, "上传失败，请稍后再试");
			} catch (IOException e) {
				e.printStackTrace();
				Util.toast(context, "上传失败，请稍后再试");
			}
		}
	}

	// 上传头像
	private void uploadAvatar() {
		Util.showProgressDialogWithView(context,
				"上传头像中。。。", false);
		// The user id goes in the query string. The file itself is the PNG just written at
		// fileName.
		Util.postFile2(context, fileName, Util.INTERFACE_URL
				+ "/uploadAvatar?userId="
				+ Util.getData(context, "login_info", "local_id"),
				new Util.RequestCallback() {
					@Override
					public void isSuccess(boolean b, final String result) {
						Log.i("tha", "上传头像返回结果：" + result);
						if (b) {
							try {
								JSONObject json = new JSONObject(result);
								final String id = new String(json
										.optString("id"));
								final String avatarUrl = new String(json
										.optString("avatarUrl"));
								final String resultCode = new String(json
										.optString("resultCode"));
								// A reply other than "200" shows no message; only the dialog is
								// closed, at the end of the callback.
								if (resultCode.equals("200")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Util.toast(PersonalActivity.this,
													"上传头像成功");
											// Result code 1 tells the caller that the avatar
											// changed.
											setResult(1);
											// 保存头像到本地
											Util.saveData(
													context,
													"login_info",
													"local_avatarUrl",
													avatarUrl);
											Message msg = new Message();
											msg.what = REFRESH_AVATAR;
											// Sent after the new avatarUrl is saved, because the
											// REFRESH_AVATAR branch reads the URL from
											// "login_info" rather than from the message.
											mHandler.sendMessage(msg);
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "上传失败，请稍后再试",
												200).show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, result, 200).show();
								}
							});
						}
						// -1 falls to the handler's default branch and closes the upload progress
						// dialog, on success and failure alike.
						mHandler.sendEmptyMessage(-1);
					}

					@Override
					public void dismissDialog() {
						mHandler.sendEmptyMessage(-1);
					}
				});
	}

	/**
	 * 判断sdcard是否存在
	 * 
	 * @return
	 */
	public static boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts as available; any other state, including read-only, returns
		// false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		// Only the username and email are refreshed here. The password row keeps the text set in
		// onCreate.
		local_user_username = Util.getData(PersonalActivity.this, "login_info",
				"local_username");
		local_user_email = Util.getData(PersonalActivity.this, "login_info",
				"local_email");
		if (local_user_username != null && local_user_username.length() != 0) {
			username_text.setText(local_user_username);
		}
		if (local_user_email != null && local_user_email.length() != 0) {
			email_text.setText(local_user_email);
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
