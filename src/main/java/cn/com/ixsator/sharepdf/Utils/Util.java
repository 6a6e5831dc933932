/*
 * Bundles the app's static helpers: string storage in SharedPreferences, toasts and dialogs, input
 * checks, MD5 hex hashing, form POSTs, downloading and deleting files in a per-user folder on
 * external storage, and two kinds of file upload. Network work runs on new threads and reports
 * back through a RequestCallback, through Handler messages tagged with the codes below, or through
 * runOnUiThread, so the Context passed in must be an Activity. One static AlertDialog is shared by
 * showDialogWithView, showProgressDialogWithView and cancelDialogWithView, and the static mHandler
 * closes it when any message arrives. Downloads and deletions resolve names under file_path/<user
 * id>/ and refuse any path that resolves outside file_path.
 */
package cn.com.ixsator.sharepdf.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixsator.sharepdf.dao.MyEntity;
import cn.jpush.android.api.JPushInterface;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.example.sharepdf.R;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Root of all local files, set once at class load. Each user's files sit in a subfolder named
	 * by the user id, for example <external storage>/SharePDF/42/report.pdf.
	 */
	public static final String file_path = Environment
			.getExternalStorageDirectory().getPath() + "/SharePDF";
	public final static int READ_ONLY = 3;// 文档阅读模式
	public final static int SHOW_ONLY = 1;// 文档演示模式
	/**
	 * Sent as the "type" extra when a downloaded shared document is opened to watch a
	 * presentation, alongside the reading and presenting modes above.
	 */
	public final static int RECEVIE_ONLY = 2;
	/**
	 * Created by getGson on first use.
	 */
	private static Gson gson = null;
	/**
	 * Base for the action endpoints. Downloads append "/fileAction?..." and watch requests append
	 * "/showAction". The field is not final, so it can be reassigned at runtime.
	 */
	public static String INTERFACE_URL = "http://203.0.113.1:9090/SharePDF/interface";
	public static String URL = "http://203.0.113.1:9090/SharePDF";
	/**
	 * Read by the download loops before each chunk. When it is false, a running download stops and
	 * its partial file is deleted. The first downLoadFile overload also sets it to false on
	 * failure.
	 */
	public static boolean download_flag = true;
	/**
	 * Message.what codes. In this class DOWNLOAD_PROGRESS carries an Integer percent in obj, while
	 * DOWNLOAD_SUCCESS and DELETE_SUCCESS carry the file name.
	 */
	public static final int DATA_CHANGE = 1;
	public static final int DOWNLOAD_SUCCESS = 2;
	public static final int DELETE_SUCCESS = 3;
	public static final int DOWNLOAD_PROGRESS = 4;// 下载进度
	/**
	 * Time in milliseconds of the last click that isFastDoubleClick let through. It starts at 0,
	 * so the first click always passes.
	 */
	private static long lastClickTime;
	/**
	 * The single shared custom dialog. Showing a new one overwrites this reference, so only the
	 * most recent dialog can still be closed through cancelDialogWithView.
	 */
	static AlertDialog dialog;
	/**
	 * Closes the shared dialog for any message, whatever its what value. It is bound to the Looper
	 * of the thread that first initialises Util. The watch requests pass it to postRequest so the
	 * loading dialog closes once the request ends, and they send -1 to it when the reply is not
	 * valid JSON.
	 */
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancelDialogWithView();
		}
	};

	public static void saveData(Context context, String FileName,
			String keyString, String valueString) {
		// A null context makes this a silent no-op. commit writes synchronously before returning.
		if (context != null) {
			SharedPreferences MyPreferences = context
					.getSharedPreferences(FileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = MyPreferences.edit();
			mEditor.putString(keyString, valueString);
			mEditor.commit();
		}
	}

	public static String getData(Context context, String FileName,
			String keyString) {
		// A missing key and a null context both give "", so callers cannot tell a stored empty
		// string apart from no value.
		if (context == null)
			return "";
		SharedPreferences mySharePreferences = context.getSharedPreferences(
				FileName, Context.MODE_PRIVATE);
		String returnStr = mySharePreferences.getString(keyString, "");
		return returnStr;
	}

	public static void clearData(Context context, String fileName) {
		// Removes every key in the named preferences file. Unlike saveData, there is no null check
		// on context.
		SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.clear();
		edit.commit();
	}

	public static void toast(Context context, String message) {
		// Toasts must be shown from the UI thread, which is why the background paths below wrap
		// this call in runOnUiThread.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		Log.v("tha", "自定义Toast：" + message);
	}

	/**
	 * 判断是否为空
	 * 
	 * @param str
	 * @return true=空
	 */
	public static boolean isEmpty(String str) {
		boolean result = false;
		// Only null or zero length counts as empty; a string of spaces such as " " returns false.
		if (str == null || str.length() == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * 判断邮箱
	 * 
	 */
	public static boolean isEmail(String email) {
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	public static String string2MD5(String sourceStr) {
		MessageDigest md5;
		try {
			// If no MD5 provider is available, the result is "" instead of a hash.
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is narrowed to its low 8 bits. Characters above U+00FF therefore hash like
		// their low byte: '中' (0x4E2D) gives the same byte as '-' (0x2D).
		char[] sourcechar = sourceStr.toCharArray();
		byte[] sourcebyte = new byte[sourcechar.length];
		for (int i = 0; i < sourcechar.length; i++) {
			sourcebyte[i] = (byte) sourcechar[i];
		}
		byte[] targetByte = md5.digest(sourcebyte);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < targetByte.length; i++) {
			// The mask turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff".
			// Values under 16 get a leading "0", which keeps every byte at two digits and the
			// whole result at 32 lowercase hex characters.
			int val = targetByte[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * On a new thread, sends map as a UTF-8 form body to url. Every outcome posts an empty Message
	 * to the given handler. A 200 reply calls isSuccess(true, body), and any other status calls
	 * isSuccess(false, ""). The caught exceptions call dismissDialog instead, then toast a
	 * network-error message on the UI thread. All callbacks run on the worker thread, so they must
	 * not touch views directly.
	 */
	public static void postRequest(final Context context, final String url,
			final HashMap<String, String> map, final Handler mHandler,
			final Util.RequestCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				HttpPost httpPost = null;
				try {
					httpPost = new HttpPost(url);
				} catch (Exception e2) {
					// An invalid URL still notifies the handler with an empty message.
					Message message = new Message();
					mHandler.sendMessage(message);
					e2.printStackTrace();
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// A null map sends an empty form body.
				if (map != null) {
					Set<String> keys = map.keySet();
					Iterator<String> iter = keys.iterator();
					while (iter != null && iter.hasNext()) {
						String key = iter.next();
						params.add(new BasicNameValuePair(key, map.get(key)));
					}
				}
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					HttpClient client = new DefaultHttpClient();
					// Connect and read timeouts are both 5000 ms, so a silent server ends in the
					// IOException branch after about 5 s.
					client.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					client.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 5000);
					HttpResponse httpResponse = client.execute(httpPost);
					// Only exactly 200 counts as success. A 204 or 302, for example, goes to the
					// failure branch with an empty result.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(
								httpResponse.getEntity(), HTTP.UTF_8);
						Log.i("post", "postRequest:" + result);
						Message message = new Message();
						mHandler.sendMessage(message);
						callback.isSuccess(true, result);
					} else {
						Message message = new Message();
						mHandler.sendMessage(message);
						Log.i("post", "postRequest:"
								+ httpResponse.getStatusLine()
										.getStatusCode());
						callback.isSuccess(false, "");
					}
				} catch (UnsupportedEncodingException e) {
					Message message = new Message();
					mHandler.sendMessage(message);
					e.printStackTrace();
					callback.dismissDialog();
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Util.toast(context, "网络不给力哦~");
						}
					});
					Log.i("post", "网络异常UnsupportedEncodingException");
				} catch (ClientProtocolException e) {
					Message message = new Message();
					mHandler.sendMessage(message);
					e.printStackTrace();
					callback.dismissDialog();
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Util.toast(context, "网络不给力哦~");
						}
					});
					Log.i("post", "网络异常ClientProtocolException");
				} catch (ParseException e) {
					Message message = new Message();
					mHandler.sendMessage(message);
					e.printStackTrace();
					callback.dismissDialog();
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Util.toast(context, "网络不给力哦~");
						}
					});
					Log.i("post", "网络异常ParseException");
				} catch (IOException e) {
					Message message = new Message();
					mHandler.sendMessage(message);
					e.printStackTrace();
					callback.dismissDialog();
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Util.toast(context, "网络不给力哦~");
						}
					});
					Log.i("post", "网络异常IOException");
				}
			}
		}).start();
	}

	public static ProgressDialog showDialog(Context context, String msg) {
		if (context != null) {
			// A spinner that neither the back key nor an outside touch can close. A null context
			// returns null, which dismissDialog accepts.
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			return progressDialog;
		} else {
			return null;
		}
	}

	public static void dismissDialog(ProgressDialog infoDialog) {
		// Accepts null, so the result of showDialog can be passed in unchecked.
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
	}

	public static ProgressDialog showDialog(Context context, String strContent,
			int maxNum) {
		if (context != null) {
			// A horizontal bar from 0 to maxNum that the back key or the "cancel download" button
			// can close. The button only cancels the dialog and leaves download_flag unchanged.
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(strContent);
			progressDialog.setButton("取消下载",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(maxNum);
			progressDialog.setProgress(0);
			progressDialog.show();
			return progressDialog;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * 获得Gson
	 * 
	 */
	public static Gson getGson() {
		// Created on the first call and reused by all later calls.
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * 
	 * 下载
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void downLoadFile(final Context context, View v,
			final String file_id, final String name, final String user_id,
			final Handler mHandler, final Handler mHandler2) {
		// Downloads file_id into file_path/user_id/name on a worker thread. If that file already
		// exists, nothing is requested and no message is sent. Progress percentages go to
		// mHandler2 as DOWNLOAD_PROGRESS, and completion goes to mHandler as DOWNLOAD_SUCCESS with
		// the name.
		final ImageView view = (ImageView) v;
		// The user folder is created before the containment check, so its canonical path resolves.
		File file = new File(file_path + "/" + user_id);
		if (!file.exists()) {
			file.mkdirs();
		}
		final String zipFileName = file_path + "/" + user_id + "/" + name;
		final File zipFile = new File(zipFileName);
		// Rejects names such as "../other/x.pdf" whose canonical path leaves file_path. On
		// rejection it closes the shared dialog and toasts a failure on the calling thread.
		if (!isInsideFolder(new File(file_path), zipFile)) {
			Util.cancelDialogWithView();
			Util.toast(context, "下载失败");
			return;
		}
		if (!zipFile.exists()) {
			new Thread(new Runnable() {
				public void run() {
					// file_id is added to the query string exactly as given.
					String urlStr = Util.INTERFACE_URL + "/fileAction?fileId="
							+ file_id + "&action=filedownload";
					InputStream input = null;
					try {
						URL url = new URL(urlStr);
						HttpURLConnection urlConn = (HttpURLConnection) url
								.openConnection();
						// For a non-200 reply, it closes the dialog, toasts, clears download_flag
						// and deletes the target on the UI thread. The check below then skips
						// writing.
						if (urlConn.getResponseCode() != 200) {
							Log.v("cyz", "cyz download error");
							Util.cancelDialogWithView();
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									Util.toast(context, "下载失败，网络不给力哦~");
									Util.download_flag = false;
									zipFile.delete();
								}
							});
						}
						if (urlConn.getResponseCode() == 200) {
							zipFile.createNewFile();
							input = urlConn.getInputStream();
							BufferedReader buffer = new BufferedReader(
									new InputStreamReader(
											urlConn.getInputStream()));
							Log.i("tha", "总长度：" + urlConn.getContentLength());
							// Rate is percent per byte. With a content length of 20480, for
							// example, 5120 bytes read gives p = (int)(5120 × 100 / 20480) = 25.
							double rate = 100.0 / urlConn.getContentLength();
							OutputStream output = new BufferedOutputStream(
									new FileOutputStream(zipFile));

							byte[] b = new byte[5 * 1024];
							int len;
							int download_length = 0;
							// Reads in 5 KB chunks. Because download_flag is checked before each
							// write, clearing it from another thread stops the copy at the next
							// chunk, closes both streams and deletes the partial file without
							// sending any message.
							while ((len = input.read(b)) != -1) {
								if (!download_flag) {
									output.close();
									input.close();
									zipFile.delete();
									return;
								}
								output.write(b, 0, len);
								download_length += len;
								// The cast truncates, so 99.9 reports 99. The value reaches 100
								// only once every byte has been counted.
								int p = (int) (download_length * rate);
								Log.i("tha", "已下载百分比为：" + p);
								Message msg = new Message();
								msg.what = DOWNLOAD_PROGRESS;
								msg.obj = p;
								mHandler2.sendMessage(msg);
							}
							output.flush();
							output.close();
							input.close();
							Log.v("cyz", "cyz download success");
							Util.cancelDialogWithView();
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									Util.toast(context, name + "下载成功");
								}
							});
							// Completion goes to mHandler, while progress went to mHandler2.
							Message msg = new Message();
							msg.what = DOWNLOAD_SUCCESS;
							msg.obj = name;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Util.cancelDialogWithView();
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Util.toast(context, "下载失败，网络不给力哦~");
								Util.download_flag = false;
								zipFile.delete();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * 
	 * 下载后打开文件
	 * 
	 * @param context
	 * @param file_id
	 * @param file_name
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void downLoadFile(final Context context,
			final String file_id, final String file_name,
			final String own_id, final Handler mHandler2,
			final String share_id) {
		// Downloads a shared document into file_path/own_id/file_name, or skips the download if
		// the file already exists, and then asks whether to watch. Choosing to watch sets the
		// JPush alias to share_id, shows a loading dialog and POSTs action=mobileGetPageNo to
		// showAction. A sharemsg of "-1" means the document is not being presented. Any other
		// value opens MuPDFActivity in RECEVIE_ONLY mode on the local file. Progress and
		// DOWNLOAD_SUCCESS both go to mHandler2.
		File file = new File(file_path + "/" + own_id);
		if (!file.exists()) {
			file.mkdirs();
		}
		final String zipFileName = file_path + "/" + own_id + "/" + file_name;
		Log.i("tha", "下载名字：" + zipFileName);
		final File zipFile = new File(zipFileName);
		if (!isInsideFolder(new File(file_path), zipFile)) {
			Util.cancelDialogWithView();
			Util.toast(context, "下载失败");
			return;
		}
		// This branch runs on the calling thread and inflates views, so it must be called from the
		// UI thread.
		if (zipFile.exists()) {
			Util.cancelDialogWithView();
			Util.toast(context, file_name + "文件已存在");
			// The upload dialog layout is reused here: seeFile acts as "watch later" and upload
			// acts as "watch now".
			View view = ((Activity) context).getLayoutInflater().inflate(
					R.layout.dialog_uploadfile, null);
			Util.showDialogWithView(context, view, false);
			TextView msg = (TextView) view.findViewById(R.id.dialog_msg);
			Button left_btn = (Button) view.findViewById(R.id.seeFile);
			Button right_btn = (Button) view.findViewById(R.id.upload);
			msg.setText("文件下载完成，是否立即观看展示？");
			left_btn.setText("稍后收看");
			right_btn.setText("立即收看");
			left_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDialogWithView();
				}
			});
			right_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The choice dialog is closed first because showProgressDialogWithView
					// overwrites the shared reference. Without this, the choice dialog would stay
					// on screen with no way left to close it.
					cancelDialogWithView();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("action", "mobileGetPageNo");
					map.put("shareId", share_id);
					Log.i("tha", "点击的文档shareid为：" + share_id);
					// Registers share_id as this device's JPush alias.
					JPushInterface.setAlias(context, share_id, null);
					showProgressDialogWithView(context, "拼命加载中。。。", false);
					// Util.mHandler closes the loading dialog once the request ends. The callback
					// below runs on the request's worker thread.
					postRequest(context,
							Util.INTERFACE_URL + "/showAction", map, Util.mHandler,
							new RequestCallback() {
								@Override
								public void isSuccess(boolean success,
										String result) {
									Log.i("tha", "tha" + result);
									// postRequest never passes null; on failure it passes "". The
									// JSONObject constructor throws on "", so a failed request
									// ends in the catch, which sends -1 to mHandler to close the
									// dialog.
									if (result != null) {
										JSONObject json = null;
										try {
											json = new JSONObject(result);
										} catch (JSONException e) {
											e.printStackTrace();
											Util.mHandler.sendEmptyMessage(-1);
											return;
										}
										// optString returns "" for a missing key. A reply without
										// sharemsg is therefore not "-1" and still opens the
										// viewer.
										String page = new String(json
												.optString("sharemsg"));
										String voice_room_id = new String(
												json.optString("voice_room_id"));
										if (page.equals("-1")) {
											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															Util.toast(context,
																	"亲，该文档未在演示哦~");
														}
													});
										} else {
											String local_id = Util.getData(
													context, "login_info",
													"local_id");
											String path = Util.file_path + "/"
													+ own_id + "/" + file_name;
											Intent intent_view = new Intent(
													context, MuPDFActivity.class);
											// The Uri is built from a bare file path, with no
											// scheme.
											Uri uri = Uri.parse(path);
											intent_view
													.setAction(Intent.ACTION_VIEW);
											intent_view.setData(uri);
											intent_view.putExtra("type",
													Util.RECEVIE_ONLY);
											intent_view.putExtra("share_id",
													share_id);
											intent_view.putExtra(
													"voice_room_id",
													voice_room_id);
											intent_view.putExtra("user_id",
													own_id);
											intent_view.putExtra("file_name",
													file_name);
											context.startActivity(intent_view);
										}
										// Runs after both branches, so the loading dialog closes
										// whether or not the viewer opens.
										Util.cancelDialogWithView();
									}
								}

								@Override
								public void dismissDialog() {
									Util.cancelDialogWithView();
								}
							});
				}
			});
		} else {
			// Unlike the other overload, a non-200 reply or an exception here leaves download_flag
			// set.
			new Thread(new Runnable() {
				public void run() {
					Log.i("tha", "文件id" + file_id);
					String urlStr = Util.INTERFACE_URL + "/fileAction?fileId="
							+ file_id + "&action=filedownload";
					InputStream input = null;
					try {
						URL url = new URL(urlStr);
						HttpURLConnection urlConn = (HttpURLConnection) url
								.openConnection();
						if (urlConn.getResponseCode() != 200) {
							Log.v("cyz", "cyz download error");
							Util.cancelDialogWithView();
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									Util.toast(context, "下载失败，网络不给力哦~");
								}
							});
						}
						if (urlConn.getResponseCode() == 200) {
							zipFile.createNewFile();
							input = urlConn.getInputStream();
							BufferedReader buffer = new BufferedReader(
									new InputStreamReader(
											urlConn.getInputStream()));
							Log.i("tha", "总长度：" + urlConn.getContentLength());
							// Uses the same progress scheme as the other overload: percent = bytes
							// so far × 100 / content length, sent to mHandler2 once per 5 KB
							// chunk.
							double rate = 100.0 / urlConn.getContentLength();
							OutputStream output = new BufferedOutputStream(
									new FileOutputStream(zipFile));

							byte[] b = new byte[5 * 1024];
							int len;
							int download_length = 0;
							while ((len = input.read(b)) != -1) {
								if (!download_flag) {
									output.close();
									input.close();
									zipFile.delete();
									return;
								}
								output.write(b, 0, len);
								download_length += len;
								int p = (int) (download_length * rate);
								Log.i("tha", "已下载百分比为：" + p);
								Message msg = new Message();
								msg.what = DOWNLOAD_PROGRESS;
								msg.obj = p;
								mHandler2.sendMessage(msg);
							}
							output.flush();
							output.close();
							input.close();
							Log.v("cyz", "cyz download success");
							Util.cancelDialogWithView();
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									Util.toast(context, file_name + "下载成功");
									View view = ((Activity) context)
											.getLayoutInflater().inflate(
													R.layout.dialog_uploadfile,
													null);
									Util.showDialogWithView(context, view, false);
									TextView msg = (TextView) view
											.findViewById(R.id.dialog_msg);
									Button left_btn = (Button) view
											.findViewById(R.id.seeFile);
									Button right_btn = (Button) view
											.findViewById(R.id.upload);
									msg.setText("文件下载完成，是否立即观看展示？");
									left_btn.setText("稍后收看");
									right_btn.setText("立即收看");
									left_btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											cancelDialogWithView();
										}
									});
									right_btn
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													cancelDialogWithView();
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("action",
															"mobileGetPageNo");
													map.put("shareId", share_id);
													Log.i("tha",
															"点击的文档shareid为："
																	+ share_id);
													JPushInterface.setAlias(
															context, share_id,
															null);
													showProgressDialogWithView(
															context,
															"拼命加载中。。。",
															false);
													postRequest(
															context,
															Util.INTERFACE_URL
																	+ "/showAction",
															map,
															Util.mHandler,
															new RequestCallback() {
																@Override
																public void isSuccess(
																		boolean success,
																		String result) {
																	Log.i("tha",
																			"tha"
																					+ result);
																	if (result != null) {
																		JSONObject json = null;
																		try {
																			json = new JSONObject(
																					result);
																		} catch (JSONException e) {
																			e.printStackTrace();
																			Util.mHandler
																					.sendEmptyMessage(-1);
																			return;
																		}
																		String page = new String(
																				json.optString("sharemsg"));
																		String voice_room_id = new String(
																				json.optString("voice_room_id"));
																		if (page.equals("-1")) {
																			((Activity) context)
																					.runOnUiThread(new Runnable() {
																						public void run() {
																							Util.toast(
																									context,
																									"亲，该文档未在演示哦~");
																						}
																					});
																		} else {
																			String local_id = Util
																					.getData(
																							context,
																							"login_info",
																							"local_id");
																			String path = Util.file_path
																					+ "/"
																					+ own_id
																					+ "/"
																					+ file_name;
																			Intent intent_view = new Intent(
																					context,
																					MuPDFActivity.class);
																			Uri uri = Uri
																					.parse(path);
																			intent_view
																					.setAction(Intent.ACTION_VIEW);
																			intent_view
																					.setData(uri);
																			intent_view
																					.putExtra(
																							"type",
																							Util.RECEVIE_ONLY);
																			intent_view
																					.putExtra(
																							"share_id",
																							share_id);
																			intent_view
																					.putExtra(
																							"voice_room_id",
																							voice_room_id);
																			intent_view
																					.putExtra(
																							"user_id",
																							own_id);
																			intent_view
																					.putExtra(
																							"file_name",
																							file_name);
																			context.startActivity(intent_view);
																		}
																		Util.cancelDialogWithView();
																	}
																}

																@Override
																public void dismissDialog() {
																	Util.cancelDialogWithView();
																}
															});
												}
											});
								}
							});
							// Sent to mHandler2, the same handler that receives progress, so its
							// receiver must tell them apart by what.
							Message msg = new Message();
							msg.what = DOWNLOAD_SUCCESS;
							msg.obj = file_name;
							mHandler2.sendMessage(msg);
						}
					} catch (Exception e) {
						// Deletes the partial file on the UI thread after any failure during the
						// transfer.
						e.printStackTrace();
						Util.cancelDialogWithView();
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Util.toast(context, "下载失败，网络不给力哦~");
								zipFile.delete();
							}
						});
					}
				}
			}).start();
		}
	}

	public static void deleteFile(final Context context, final String id,
			final String name, final String user_id, final Handler mHandler) {
		// On a worker thread, deletes file_path/user_id/name if it lies inside file_path and
		// exists. DELETE_SUCCESS with the name is sent whenever the file existed, whatever
		// delete() returned. A missing file sends nothing.
		new Thread(new Runnable() {
			public void run() {
				// The user folder is created even here, so the canonical path used by the check
				// below resolves.
				File file = new File(file_path + "/" + user_id);
				if (!file.exists()) {
					file.mkdirs();
				}
				String filename = file_path + "/" + user_id + "/" + name;
				File file2 = new File(filename);
				if (!isInsideFolder(new File(file_path), file2)) {
					return;
				}
				if (file2.exists()) {
					file2.delete();
					Message msg = new Message();
					msg.what = DELETE_SUCCESS;
					msg.obj = name;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the base must be followed by a
	 * separator. With base /sdcard/SharePDF, the path /sdcard/SharePDF/7/a.pdf passes. The paths
	 * /sdcard/SharePDF/7/../../x, /sdcard/SharePDF2/x and the folder itself all fail. If either
	 * path cannot be resolved, the result is false.
	 */
	private static boolean isInsideFolder(File folder, File target) {
		try {
			String base = folder.getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isFastDoubleClick() {
		// Returns true when less than 1000 ms have passed since the last accepted click. Rejected
		// clicks do not update lastClickTime, so taps at 0, 600 and 1200 ms are accepted, rejected
		// and accepted. A difference of 0 or less counts as not fast. The state is shared by every
		// caller.
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/***
	 * 上传文件
	 * 
	 * @param pathToOurFile
	 *            上传路径(参数:请求上传文件的路径)
	 * @param url
	 *            上传地址(参数:服务器连接地址)
	 */
	public static void postFile(final Context context,
			final String pathToOurFile, final String url,
			final RequestCallback callback) {
		// Runs post on a new thread, so the callback is invoked off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(context, pathToOurFile, url, callback);
			}
		}).start();
	}

	public static void postFile2(final Context context,
			final String pathToOurFile, final String url,
			final RequestCallback callback) {
		// Runs post2 on a new thread, so the callback is invoked off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post2(context, pathToOurFile, url, callback);
			}
		}).start();
	}

	// 判断网络连接

	public static boolean networkEnable(Context context) {
		// Only Wi-Fi and mobile networks are checked. Any other connected network type returns
		// false.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifiInfo != null && wifiInfo.isConnected())
				|| (mobileInfo != null && mobileInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}

	// 复制文件
	public static boolean copyFile(String oldPath, String newPath) {
		// Returns true only if the source exists and the whole copy finishes. Any exception
		// returns false. An existing destination file is overwritten.
		boolean isok;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
				fs.close();
				inStream.close();
				isok = true;
			} else {
				isok = false;
			}
			return isok;

		} catch (Exception e) {
			return false;
		}
	}

	public static void post(Context context, String pathToOurFile,
			String urlServer, RequestCallback callback) {
		// For "/sdcard/SharePDF/5/a.pdf", fileName is "a.pdf" and storePath first becomes
		// "/sdcard/SharePDF/5". Its last '/' is at index 16, so the full path cut from 16 to 18
		// gives "/5". This works because storePath is a prefix of the full path.
		String fileName = pathToOurFile.substring(
				pathToOurFile.lastIndexOf("/") + 1, pathToOurFile.length());
		String storePath = pathToOurFile.substring(0,
				pathToOurFile.lastIndexOf("/"));
		storePath = pathToOurFile.substring(storePath.lastIndexOf("/"),
				storePath.length());
		// A path that already contains "<local_id>/<fileName>", for example ".../SharePDF/9/a.pdf"
		// when local_id is 9, is reported as already uploaded and neither copied nor sent.
		if (pathToOurFile.contains(Util.getData(context, "login_info",
				"local_id") + "/" + fileName)) {
			callback.isSuccess(false, "文件已经上传");
		} else {
			File path1 = new File(Util.file_path + "/"
					+ Util.getData(context, "login_info", "local_id"));
			if (!path1.exists()) {
				path1.mkdirs();
			}
			// The copy into the user's own folder happens before the network check, so it is made
			// even when offline. Its result is not checked.
			Util.copyFile(
					Util.file_path + "/" + storePath + "/" + fileName,
					Util.file_path
							+ "/"
							+ Util.getData(context, "login_info", "local_id")
							+ "/" + fileName);
			// When offline, the failure message itself is passed as the result text.
			if (!networkEnable(context)) {
				callback.isSuccess(false, "网络未连接，请连接后再试");
			} else {
				MyEntity myEntity = new MyEntity();
				// The file is sent as the multipart part named "uploadfile".
				myEntity.addFilePart("uploadfile", new File(pathToOurFile));
				HttpPost post = new HttpPost(urlServer);
				post.setEntity(myEntity);
				HttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(post);
					HttpEntity restult = response.getEntity();
					// A non-200 status reports a failure message; a 200 reply passes the body
					// decoded as UTF-8.
					if (response.getStatusLine().getStatusCode() != 200) {
						callback.isSuccess(false, "上传失败，请稍后再试");
						return;
					}
					callback.isSuccess(true,
							EntityUtils.toString(restult, "utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
					callback.isSuccess(false, "上传失败，请稍后再试");
				}
			}
		}
	}

	public static void post2(Context context, String pathToOurFile,
			String urlServer, RequestCallback callback) {

		// Builds the multipart body by hand on a plain HttpURLConnection with the boundary
		// "*****". The body is "--*****" CRLF, one Content-Disposition header, a blank line, the
		// raw file bytes, then CRLF and "--*****--" CRLF. Any exception reports isSuccess(false,
		// "网络不给力哦~").
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			URL url = new URL(urlServer);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			/*
			 * 设置传送的method=POST
			 */
			con.setRequestMethod("POST");
			/*
			 * setDoInput的默认值就是true
			 */
			con.setDoInput(true);
			/*
			 * 设置维持长连接
			 */
			con.setRequestProperty("Connection", "Keep-Alive");
			/*
			 * 设置文件字符集:
			 */
			con.setRequestProperty("Charset", "UTF-8");
			/*
			 * 设置文件类型:
			 */
			con.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			/*
			 * 允许Post提交
			 */
			con.setDoOutput(true);
			con.setUseCaches(false);

			// Every request property above must be set before this call, because opening the
			// output stream connects, and after that headers can no longer change.
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);

			File f = new File(pathToOurFile);
			String filename = pathToOurFile.substring(
					pathToOurFile.lastIndexOf("/") + 1, pathToOurFile.length());
			// The header is encoded with getBytes("utf-8") because writeBytes would drop the high
			// byte of each char and garble a Chinese filename.
			ds.write(("Content-Disposition: form-data; "
					+ "name=\"uploadfile\";filename=\""
					+ filename + "\"" + end).getBytes("utf-8"));
			// An empty line ends the part headers before the file bytes.
			ds.writeBytes(end);

			FileInputStream fStream = new FileInputStream(f);

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length1;
			long total = f.length();
			long currentLength = 0;
			while ((length1 = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length1);
				currentLength += length1;
			}

			ds.writeBytes(end);
			// Closes the body with the boundary followed by "--".
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			fStream.close();

			ds.flush();

			// For HTTP error statuses, HttpURLConnection throws here, so they reach the catch and
			// are reported as failures.
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			// Each response byte becomes one char, so UTF-8 text that is not ASCII arrives as
			// separate Latin-1 characters.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			Log.v("b", "输出信息...." + b.toString());

			System.out.println("end success");
			callback.isSuccess(true, b.toString());

			ds.close();

		} catch (Exception e) {
			System.out.println("end fail");
			callback.isSuccess(false, "网络不给力哦~");

		}

	}

	/**
	 * isSuccess receives either a response body or a user-facing message. In this class,
	 * dismissDialog is called only by postRequest when an exception occurs. Both run on background
	 * threads.
	 */
	public interface RequestCallback {
		public void isSuccess(boolean success, String result);

		public void dismissDialog();
	}

	/**
	 * 取消dialog，与view和（加载动画）组合使用
	 */
	public static void cancelDialogWithView() {
		// Dismisses the dialog only if it is showing, then drops the reference, so repeated calls
		// do nothing.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * 开启dialog，与view（dialog中的内容）组合使用
	 * 
	 * @param context
	 *            上下文
	 * @param view
	 *            dialog的样式
	 * @param isCancelable
	 *            点击外部是否可以关闭dialog
	 */
	public static void showDialogWithView(Context context, View view,
			Boolean isCancelable) {
		// Replaces the shared reference without dismissing any earlier dialog. The content view is
		// set after show() because AlertDialog installs its own layout when it is first shown,
		// which would replace a view set earlier.
		dialog = new AlertDialog.Builder(context, R.style.dialog).create();
		dialog.show();
		dialog.getWindow().setContentView(view);
		if (isCancelable) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
	}

	public static void showProgressDialogWithView(Context context,
			String content, Boolean isCancelable) {
		// Shows a loading dialog with the given text and a spinning logo, stored in the shared
		// field. cancelDialogWithView or any message to mHandler closes it.
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_loading, null);
		dialog = new AlertDialog.Builder(context, R.style.dialog).create();
		dialog.show();
		dialog.getWindow().setContentView(view);
		if (isCancelable) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
		TextView msg = (TextView) view.findViewById(R.id.content);
		msg.setText(content);
		ImageView logo = (ImageView) view.findViewById(R.id.logo);
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.rotate_dialog);
		// The linear interpolator keeps the rotation at a constant speed, so each loop does not
		// slow down at its ends.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		logo.startAnimation(operatingAnim);
	}
}
