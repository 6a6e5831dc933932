/*
 * Fills a list with two kinds of row from a list of file records. Records whose name appears in
 * the tag list become plain text headers; every other record becomes a file row with an avatar, a
 * formatted size, an upload time and action buttons. Each file row's click handlers download or
 * delete the local copy under a per-user folder, request a QR share link, or open a popup whose
 * three items start the PDF viewer in show, watch or read mode. Request callbacks and download
 * progress report to the private handler, which updates or closes whichever dialog is on screen.
 * Popup state lives in currentPos, isSelected and lastPos and is mirrored into MainActivity.
 */
package cn.com.ixsator.sharepdf.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixsator.sharepdf.Activity.MainActivity;
import cn.com.ixsator.sharepdf.Activity.QrCodeActivity;
import cn.com.ixsator.sharepdf.Utils.Util;
import cn.com.ixsator.sharepdf.Utils.Util.RequestCallback;
import cn.com.ixsator.sharepdf.dao.MyFile;
import cn.jpush.android.api.JPushInterface;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.example.sharepdf.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ListItemAdapter extends BaseAdapter {
	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1, so these two values match the 2
	 * returned below; type 0 is a header row.
	 */
	final int ITEM_VIEW_TYPE_1 = 0;
	final int ITEM_VIEW_TYPE_2 = 1;
	private Context context;
	/**
	 * Names that mark a record as a header; contains is called on every getItemViewType, so each
	 * lookup scans the whole list.
	 */
	private List<String> list_tag;
	/**
	 * Held by reference and read live by getCount, getItem and every click handler, so after the
	 * caller changes it notifyDataSetChanged must follow.
	 */
	private List<MyFile> selfFileList;
	/**
	 * Assigned each time a download dialog opens and read by mHandler2 on progress messages, so
	 * they point at the most recently opened dialog.
	 */
	ProgressBar download_progress;
	TextView download_progress_text;
	private HashMap<String, String> map;
	private HashMap<String, String> map2;
	private LayoutInflater inflater;
	/**
	 * Popup state: currentPos is the row whose more button was last tapped, isSelected whether its
	 * popup is open, lastPos the row tapped before; they start at 0 and false, so no popup shows
	 * until a tap.
	 */
	public int currentPos;
	public boolean isSelected;
	public int lastPos;
	private DisplayImageOptions options;
	TranslateAnimation mShowAction;
	
	
	/**
	 * Supplied by the owner and handed to Util for requests and deletes, while mHandler2 below
	 * drives this adapter's dialogs.
	 */
	private Handler mHandler;

	public ListItemAdapter(Context context, List<String> list_tag,
			List<MyFile> selfFileList,Handler mHandler) {
		super();
		this.context = context;
		this.list_tag = list_tag;
		this.selfFileList = selfFileList;
		this.mHandler = mHandler;
		
		
	}

	@Override
	public int getCount() {
		return selfFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return selfFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as id, so ids shift when records are inserted or removed.
		return position;
	}

	public int getItemViewType(int position) {
		// Example: with list_tag holding "A", a record named "A" gets type 0 and is drawn as a
		// header, and any other name gets type 1.
		return list_tag.contains(selfFileList.get(position).getName()) ? ITEM_VIEW_TYPE_1
				: ITEM_VIEW_TYPE_2;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder1 holder1 = null;
		viewHolder2 holder2 = null;
		int type = getItemViewType(position);
		inflater = LayoutInflater.from(context);
		// ListView only recycles a view into a row of the same type, so the tag cast in the else
		// branch matches the holder class created here.
		if (convertView == null) {
			switch (type) {
			case ITEM_VIEW_TYPE_1:
				convertView = inflater.inflate(R.layout.list_item_tag, null);// 绑定layout里面的listitem
				holder1 = new viewHolder1();
				holder1.item_text = (TextView) convertView
						.findViewById(R.id.list_item_text);
				convertView.setTag(holder1);// 储存对象
				break;

			case ITEM_VIEW_TYPE_2:
				convertView = inflater.inflate(R.layout.list_item, null);// 绑定layout里面的listitem
				holder2 = new viewHolder2();
				holder2.item_text = (TextView) convertView
						.findViewById(R.id.list_item_text);
				holder2.avatar = (ImageView) convertView
						.findViewById(R.id.item_icon);
				holder2.item_size = (TextView) convertView
						.findViewById(R.id.list_item_size);
				holder2.item_time = (TextView) convertView
						.findViewById(R.id.list_item_time);
				holder2.qrcode = (ImageView) convertView
						.findViewById(R.id.list_item_qrcode);
				holder2.download = (ImageView) convertView
						.findViewById(R.id.list_item_download);

				holder2.more = (ImageView) convertView.findViewById(R.id.more);
				holder2.popupMenu = (LinearLayout) convertView
						.findViewById(R.id.popupmenu);
				holder2.show = (LinearLayout) convertView
						.findViewById(R.id.pop_show);
				holder2.watch = (LinearLayout) convertView
						.findViewById(R.id.pop_watch);
				holder2.check = (LinearLayout) convertView
						.findViewById(R.id.pop_check);
				convertView.setTag(holder2);// 储存对象
				break;

			}
		} else {
			switch (type) {
			case ITEM_VIEW_TYPE_1:
				holder1 = (viewHolder1) convertView.getTag();
				break;

			case ITEM_VIEW_TYPE_2:
				holder2 = (viewHolder2) convertView.getTag();
				break;
			}
		}
		// 设置listitem数据
		switch (type) {
		case ITEM_VIEW_TYPE_1:
			holder1.item_text.setText(selfFileList.get(position).getName());

			break;
		case ITEM_VIEW_TYPE_2:
			// The slide-up starts one full own height below its place (1.0 on Y) and ends at 0
			// over 500 ms; it and the image options are rebuilt on every bind.
			mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			options = new DisplayImageOptions.Builder()//配置Imgloader图片参数
	              .showStubImage(R.drawable.head_default)          // 设置图片下载期间显示的图片
	              .showImageForEmptyUri(R.drawable.head_default)  // 设置图片Uri为空或是错误的时候显示的图片
	              .showImageOnFail(R.drawable.head_default)       // 设置图片加载或解码过程中发生错误显示的图片              
	              .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
	              .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
	              .displayer(new RoundedBitmapDisplayer(20))  // 设置成圆角图片
	              .build();
			// The avatar url is relative and joined to Util.URL; the stub, empty and failure cases
			// all show the default head image.
			ImageLoader.getInstance().displayImage(Util.URL + "/" + selfFileList.get(position).getAvatar_url(), holder2.avatar,options);
			
			
			String size = selfFileList.get(position).getSizes();
			// The size must be a decimal integer string of bytes that fits in an int, or parseInt
			// throws.
			int size_int = Integer.parseInt(size);
			DecimalFormat df = new DecimalFormat("#");
			String size_str = null;
			// Strict comparisons and the "#" pattern (no decimals, half-even rounding) give:
			// 1572864 becomes 1.5, shown as "2MB"; exactly 1048576 is shown as "1024KB"; 1024 is
			// shown as "1024B".
			if (size_int > 1024 * 1024) {
				size_str = df.format(((size_int / 1024.0) / 1024.0)) + "MB";
			} else if (size_int > 1024) {
				size_str = df.format((size_int / 1024.0)) + "KB";
			} else {
				size_str = size_int + "B";
			}

			holder2.item_text.setText(selfFileList.get(position).getName());
			holder2.item_size.setText(size_str);
			holder2.item_time.setText(selfFileList.get(position)
					.getCreate_time() + "[上传]");
			// Downloads are kept in one folder per uploader id under Util.file_path; the folder is
			// created only if its canonical path stays inside that root.
			final File file = new File(Util.file_path + "/"
					+ selfFileList.get(position).getUser_id());
			if (!file.exists() && isInsideFolder(Util.file_path, file.getPath())) {
				file.mkdirs();
			}
			final String zipFileName = Util.file_path
					+ "/"
					+ selfFileList.get(position).getUser_id()
					+ "/"
					+ selfFileList.get(position).getName();
			// 用于判断文件是否已下载
			File zipFile = new File(zipFileName);
			// A local copy that exists inside the root turns the button into delete, otherwise it
			// downloads; because views are recycled, both branches must set both the icon and the
			// listener.
			if (isInsideFolder(Util.file_path, zipFileName) && zipFile.exists()) {
				holder2.download.setBackground(context.getResources()
						.getDrawable(R.drawable.delete));
				holder2.download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LayoutInflater li = ((Activity)context).getLayoutInflater();
				        View view = li.inflate(R.layout.dialog_delete, null);
				        Util.showDialogWithView(context, view,true);
				        TextView delete_name = (TextView)view.findViewById(R.id.dialog_delete_name);
				        Button delete_yes = (Button)view.findViewById(R.id.dialog_delete_yes);
				        Button delete_no = (Button)view.findViewById(R.id.dialog_delete_no);
				        delete_name.setText(selfFileList.get(position).getName());
				        delete_yes.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Util.cancelDialogWithView();
								// The confirm dialog closes before the delete request starts; its
								// outcome is reported to mHandler, not to mHandler2.
								Util.deleteFile(context,selfFileList.get(position).getId(),selfFileList.get(position).getName(),
										selfFileList.get(position).getUser_id(),mHandler);
							}
						});
				        delete_no.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Util.cancelDialogWithView();
							
							}
						});

					}
				});

			} else {
				holder2.download.setBackground(context.getResources()
						.getDrawable(R.drawable.download));
				holder2.download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// isFastDoubleClick drops repeated taps, and the target must resolve
						// inside the root before any dialog opens.
						if (!Util.isFastDoubleClick() && isInsideFolder(Util.file_path, zipFileName)) {// 防快速点击
							LayoutInflater li = ((Activity)context).getLayoutInflater();
					        View view = li.inflate(R.layout.dialog_download, null);
					        Util.showDialogWithView(context, view,false);
					        TextView download_name = (TextView)view.findViewById(R.id.dialog_download_title);
					        // These assignments happen before downLoadFile is called, because
					        // mHandler2 writes progress into these widgets.
					        download_progress = (ProgressBar)view.findViewById(R.id.download_progress);
					        download_progress_text = (TextView)view.findViewById(R.id.dialog_download_progress);
					        Button download_cancle = (Button)view.findViewById(R.id.dialog_download_cancle);
					        download_name.setText(selfFileList.get(position).getName());
					        download_cancle.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Util.cancelDialogWithView();
									// Clearing download_flag is the only stop signal this adapter
									// gives a running download.
									Util.download_flag = false;
									Util.toast(context, "已取消下载");
								}
							});
							// The download starts only when external storage is mounted; otherwise
							// a toast is posted to the UI thread.
							boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
							if (sdCardExist) {
								Log.i("tha", "sd卡存在");
								// Raised again here so that an earlier cancel does not leave the
								// flag cleared for this new download.
								Util.download_flag = true;
								// mHandler2 is passed so DOWNLOAD_PROGRESS messages update this
								// dialog and close it at 100.
								Util.downLoadFile(context,v, selfFileList
										.get(position).getId(),selfFileList
										.get(position).getName(),selfFileList
										.get(position).getUser_id(),
										mHandler,mHandler2);
								
								
							} else {
								Log.i("tha", "sd卡不存在");
								((Activity)context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Util.toast(context, "sd卡不存在");
										
									}
								});
								
							}
						}
					}
				});
			}
			// 传递id参数给图片，实现点击图片按钮，跳转到二维码显示界面
			holder2.qrcode.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!Util.isFastDoubleClick()) {// 防快速点击
						
						// The request carries the file id and the logged-in user's local_id, read
						// from the login_info store.
						map = new HashMap<String, String>();
						map.put("action", "createQRCode");// 申请二维码
						map.put("fileId", selfFileList.get(position).getId());
						Log.i("tha", "申请shareId发送的fileId:"+selfFileList.get(position).getId());
						map.put("userId",
								Util.getData(context, "login_info", "local_id"));
						// This progress dialog is closed by the -1 messages that both callback
						// methods send, which fall into mHandler2's default branch.
						Util.showProgressDialogWithView(context, "生成二维码中。。。", false);
						Util.postRequest(context, Util.INTERFACE_URL + "/fileAction",
								map, mHandler, new RequestCallback() {

									@Override
									public void isSuccess(boolean b, String result) {
										if (b) {
											Log.i("tha", "share_id请求成功" + result);
											String resultCode;
											try {
												JSONObject json = new JSONObject(
														result);
												// The reply's share_id becomes the shareId query
												// value of the webScanQRCode link, passed to
												// QrCodeActivity as "qrcode" together with the file
												// owner's user id.
												resultCode = new String(
														json.optString("share_id"));
												Intent intent = new Intent(
														context,
														QrCodeActivity.class);

												Bundle bundle = new Bundle();
												bundle.putString(
														"qrcode",
														Util.INTERFACE_URL
																+ "/fileAction?action=webScanQRCode&userId="
																+ selfFileList.get(position).getUser_id()
																+ "&shareId="
																+ resultCode);
												bundle.putString(
														"title",
														selfFileList.get(position).getName());
												intent.putExtras(bundle);
												mHandler2.sendEmptyMessage(-1);
												context.startActivity(intent);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											Log.i("tha",
													"share_id请求失败" + result);
										}
										mHandler2.sendEmptyMessage(-1);
									}

									@Override
									public void dismissDialog() {
										
										mHandler2.sendEmptyMessage(-1);
									}
								});
					}
				}
			});
			holder2.more.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Tapping the same row toggles its popup, while tapping another row resets the
					// flag and then opens it: with lastPos 3 and the popup open, a tap on row 3
					// closes it and a tap on row 5 opens row 5's.
					currentPos = position;
					if (position != lastPos)
						isSelected = false;
					if (!isSelected) {
						isSelected = true;
						// Mirrored into MainActivity's static fields.
						MainActivity.isSelected = isSelected;
					} else if (isSelected) {
						isSelected = false;
						MainActivity.isSelected = isSelected;
					}
					lastPos = position;
					MainActivity.lastPos = position;

					// Redraws every row so getView shows the popup only at currentPos and hides it
					// everywhere else.
					notifyDataSetChanged();

				}
			});
			// 判断当前点击的按钮的状态
			if (currentPos == position) {
				Log.i("tha", "adapter select:" + isSelected);
				if (isSelected) {
					holder2.popupMenu.startAnimation(mShowAction);
					holder2.popupMenu.setVisibility(View.VISIBLE);
					holder2.show.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Log.i("tha", "点击了演示按钮");
							// Show, watch and check each rebuild the same local path and stop with
							// a toast unless that file exists inside the root.
							String path = Util.file_path
									+ "/"
									+ selfFileList.get(position).getUser_id()
									+ "/"
									+ selfFileList.get(position).getName();
							final Intent intent_view = new Intent(
									context,
									MuPDFActivity.class);
							// The local path becomes the intent's data URI for the viewer.
							Uri uri = Uri.parse(path);
							intent_view.setAction(Intent.ACTION_VIEW);
							intent_view.setData(uri);
							File file2 = new File(path);
							if (!isInsideFolder(Util.file_path, path) || !file2.exists()) {
								// 防崩溃
								Toast.makeText(context, "请先下载后再操作", 200)
										.show();

							} else {
								// beginShow is sent with the file id and user id; the reply's
								// share_id and voice_room_id go to the viewer, which opens in
								// SHOW_ONLY mode.
								map2 = new HashMap<String, String>();
								map2.put("action", "beginShow");
								map2.put("fileId", selfFileList.get(position).getId());
								Log.i("tha", "申请shareId发送的fileId:"+selfFileList.get(position).getId());
								map2.put("userId",
										Util.getData(context, "login_info", "local_id"));
								Util.showProgressDialogWithView( context, "拼命加载中。。。", false);
								Util.postRequest(context, Util.INTERFACE_URL + "/showAction",
										map2, mHandler, new RequestCallback() {
											@Override
											public void isSuccess(boolean b, String result) {
												Log.i("tha", "返回结果："+result);
												if (b) {
													String share_id;
													try {
														JSONObject json = new JSONObject(
																result);
														share_id = new String(
																json.optString("share_id"));
														String voice_room_id = new String(
																json.optString("voice_room_id"));
														// The "type" extra tells MuPDFActivity which button
														// opened it: SHOW_ONLY for show, RECEVIE_ONLY for
														// watch, READ_ONLY for local check.
														intent_view.putExtra("type", Util.SHOW_ONLY);
														intent_view.putExtra("voice_room_id", voice_room_id);
														intent_view.putExtra("share_id", share_id);
														intent_view.putExtra("user_id", selfFileList.get(position).getUser_id());
														intent_view.putExtra("file_name", selfFileList.get(position).getName());
														mHandler2.sendEmptyMessage(-1);
														context.startActivity(intent_view);
														
													
												} catch (JSONException e) {	
													e.printStackTrace();
												}} else {
													Log.i("tha", "share_id请求失败"+result);
												}
												mHandler2.sendEmptyMessage(-1);
												
											}
											@Override
											public void dismissDialog() {
												mHandler2.sendEmptyMessage(-1);
												
											}
										});
							}
						}
					});
					holder2.watch.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Log.i("tha", "点击了收看演示按钮");
							String path = Util.file_path
									+ "/"
									+ selfFileList.get(position).getUser_id()
									+ "/"
									+ selfFileList.get(position).getName();
							final Intent intent_view = new Intent(
									context,
									MuPDFActivity.class);
							Uri uri = Uri.parse(path);
							intent_view.setAction(Intent.ACTION_VIEW);
							intent_view.setData(uri);
							File file2 = new File(path);
							if (!isInsideFolder(Util.file_path, path) || !file2.exists()) {
								// 防崩溃
								Toast.makeText(context, "请先下载后再操作", 200)
										.show();

							} else {

								// A local map that shadows the map2 field and is keyed by the
								// record's share id rather than its file id.
								final HashMap<String, String> map2 = new HashMap<String, String>();
								map2.put("action", "mobileGetPageNo");
								map2.put("shareId", selfFileList.get(position).getShare_id());
								Log.i("tha","点击的文档shareid为："+selfFileList.get(position).getShare_id());
								// A record without a share id is treated as the user's own
								// document: only a toast is shown, and no request is sent.
								if(selfFileList.get(position).getShare_id() == null){
									((Activity)context).runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Util.toast(context, "亲，这是你的文档，快分享给大家吧~");
											
										}
									});
								}else{
								// Sets this device's JPush alias to the share id before asking the
								// server for the current page.
								JPushInterface.setAlias(context, selfFileList.get(position).getShare_id(), null);
								Util.showProgressDialogWithView( context, "拼命加载中。。。", false);
								Util.postRequest(context, Util.INTERFACE_URL
										+ "/showAction", map2, mHandler,
										new RequestCallback() {
											@Override
											public void isSuccess(boolean b,
													String result) {
												Log.i("tha", "tha" + result);
												// Every result, null too, closes the progress dialog.
												if (result != null) {
													JSONObject json = null;
													try {
														json = new JSONObject(
																result);
													} catch (JSONException e) {
														e.printStackTrace();
														// A reply that is not JSON closes the dialog and
														// returns here.
														mHandler2.sendEmptyMessage(-1);
														return;
													}
													String page = new String(
															json.optString("sharemsg"));
													String voice_room_id = new String(
															json.optString("voice_room_id"));
													// A sharemsg of "-1" means the document is not being
													// shown; any other value opens the viewer in
													// RECEVIE_ONLY mode with the record's share id.
													if (page.equals("-1")) {
														((Activity)context).runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																Util.toast(context, "亲，该文档未在展示哦~");
																
															}
														});
														
													} else {
														intent_view.putExtra("type", Util.RECEVIE_ONLY);
														intent_view.putExtra("voice_room_id", voice_room_id);
														intent_view.putExtra("share_id", selfFileList.get(position).getShare_id());
														intent_view.putExtra("user_id", selfFileList.get(position).getUser_id());
														intent_view.putExtra("file_name", selfFileList.get(position).getName());
														mHandler2.sendEmptyMessage(-1);
														context.startActivity(intent_view);
													}
													
												}
												mHandler2.sendEmptyMessage(-1);
											}
											@Override
											public void dismissDialog() {
												mHandler2.sendEmptyMessage(-1);
												
											}
										});
								}
							}

						}
					});
					holder2.check.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Log.i("tha", "点击了本地查看按钮");
							String path = Util.file_path
									+ "/"
									+ selfFileList.get(position).getUser_id()
									+ "/"
									+ selfFileList.get(position).getName();
							final Intent intent_view = new Intent(
									context,
									MuPDFActivity.class);
							Uri uri = Uri.parse(path);
							intent_view.setAction(Intent.ACTION_VIEW);
							intent_view.setData(uri);
							File file2 = new File(path);
							if (!isInsideFolder(Util.file_path, path) || !file2.exists()) {
								// 防崩溃
								Toast.makeText(context, "请先下载后再操作", 200)
										.show();

							} else {
								// Local viewing needs no server call: the viewer opens in
								// READ_ONLY mode with the record's share id, which may be null.
								intent_view.putExtra("type", Util.READ_ONLY);
								intent_view.putExtra("share_id", selfFileList.get(position).getShare_id());
								context.startActivity(intent_view);
							}
						}
					});
				} else
					holder2.popupMenu.setVisibility(View.GONE);
			} else
				holder2.popupMenu.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		return convertView;
	}

	private static boolean isInsideFolder(String base, String path) {
		try {
			// Both paths are made canonical, so ".." parts and symbolic links are resolved before
			// the comparison; an IOException counts as outside.
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so a sibling such as /data/share2 does not pass as inside
			// /data/share; the root itself counts as inside.
			return target.equals(basePath)
					|| target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Cached child views of a header row, stored in the view's tag.
	 */
	class viewHolder1 {
		TextView item_text;
	}

	/**
	 * Cached child views of a file row; popupMenu holds the show, watch and check items.
	 */
	class viewHolder2 {
		TextView item_text;
		ImageView avatar;
		TextView item_size;
		TextView item_time;
		ImageView more;
		ImageView qrcode;
		ImageView download;
		LinearLayout popupMenu;
		LinearLayout show;
		LinearLayout watch;
		LinearLayout check;
	}

	/**
	 * This handler is bound to the looper of the thread that constructs the adapter. DOWNLOAD_PROGRESS
	 * carries an Integer percentage in obj. At 100 the download dialog is also closed. Any other
	 * what only closes the current dialog.
	 */
	private Handler mHandler2 = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Util.DOWNLOAD_PROGRESS:
				// obj must be an Integer or the cast throws; the widgets written are those of the
				// last opened download dialog.
				int p =(Integer)msg.obj;
				if(p == 100){
					download_progress.setProgress(p);
					download_progress_text.setText("正在下载：["+p+"%]");
					// At 100 the final value is written before the dialog closes.
					Util.cancelDialogWithView();
				}else{
				  download_progress.setProgress(p);
				  download_progress_text.setText("正在下载：["+p+"%]");
				}
				break;
			default:
				// The -1 messages from the request callbacks land here.
				Util.cancelDialogWithView();
				break;
			}
		}
	};
}
