/*
 * MainActivity is the app's home screen. It shows the user's file list from the server, a side
 * drawer with profile, upload, settings, about and logout entries, and a scan button whose result
 * offers a download. onCreate reads the stored user id first, then initView wires the title bar
 * and drawer, and initData builds the list and calls loadData. selfFileList and list_item_tag are
 * handed by reference to ListItemAdapter, so loadData refills those same instances and then asks
 * the adapter to redraw. The adapter and the Util network calls report back through mHandler on
 * the main thread. The back key and logout both require a second press within 3 seconds.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixsator.sharepdf.Adapter.ListItemAdapter;
import cn.com.ixsator.sharepdf.Adapter.MenuAdapter;
import cn.com.ixsator.sharepdf.Utils.Util;
import cn.com.ixsator.sharepdf.View.RoundImageView;
import cn.com.ixsator.sharepdf.dao.MyFile;
import cn.jpush.android.api.JPushInterface;

import com.artifex.mupdfdemo.ChoosePDFActivity;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.example.sharepdf.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.zbar.lib.CaptureActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell a scan result apart from a return from
	 * PersonalActivity.
	 */
	private static final int CODE_REQUEST_CAPTUREACTIVITY = 1;
	private static final int CODE_REQUEST_PERSONACTIVIYT = 2;
	ListView mListView = null; // 本地文件

	private List<String> list_item = new ArrayList<String>();
	/**
	 * Group titles ("我的", "他人的") shared with the adapter; loadData clears and refills this same
	 * list rather than replacing it, because the adapter holds the reference.
	 */
	private List<String> list_item_tag = new ArrayList<String>();

	/**
	 * One flat list of rows: a header MyFile whose name is the group title, then that group's
	 * files, for own files and then scanned files; the adapter reads it in place, so it must be
	 * mutated, not reassigned.
	 */
	private List<MyFile> selfFileList = new ArrayList<MyFile>();
	private ListItemAdapter itemadapter;
	private ImageView buttonScan;
	private Context context;
	public ImageView qrview = null; // 展示二维码
	private static ProgressDialog loadingDialog = null; // 上传的loading

	private TextView tv_title;
	private TextView tv_right;
	private ImageView buttonLeft;
	private ImageView buttonBack;

	// 主界面的标题栏
	private RelativeLayout title_bar;
	// ListView,SwipeRefreshLayout
	private SwipeRefreshLayout swipeRefreshLayout;

	// Menu and LeftListView.
	public DrawerLayout drawerLayout;
	public ListView leftList;
	public LinearLayout leftDrawer;

	HashMap<String, String> map = null;
	HashMap<String, String> map2 = null;

	// 分组的状态，点击后变为改变后的状态，有选中和没有选中的状态，所有只要记录其中的一个状态即可(点击item显示详细内容)
	// 这是当前的状态
	public static boolean isSelected = false;
	// 上一次点击的位置
	public static int lastPos = 0;
	// 记录当前position
	private int ItemPosition;

	// 本人头像和姓名
	private RoundImageView personAvatar;
	private LinearLayout personInfo;
	private TextView personName;
	private DisplayImageOptions options;

	// 本地保存的账户信息
	private String local_user_email;
	private String local_user_password;
	private String local_user_id;
	private String local_user_username;
	private String local_user_type;

	Map<String, String> file_list_map;
	List<Map<String, String>> file_list;

	// 下载部分进度条
	ProgressBar download_progress;
	TextView download_progress_text;

	// 点击跳转设置背景色
	int currentPos = -1;

	// JPush
	private Set<String> tag = null;

	/**
	 * Startup order matters: local_user_id must be read before initData, because the first
	 * loadData sends it as the request id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = MainActivity.this;
		setContentView(R.layout.activity_main);

		// umeng
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);

		// JPush调试
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		// 获取本人id
		local_user_id = Util.getData(this, "login_info", "local_id");
		// 极光设置标记
		tag = new HashSet<String>();
		// The user id becomes the only JPush tag, so pushes addressed by tag reach this user's
		// devices.
		tag.add(local_user_id);
		JPushInterface.setTags(context, tag, null);

		// initView runs first, but the title double-tap uses mListView, which only initData
		// assigns; a tap before initData finishes would find it null.
		initView();
		initData();
	}

	// 设置主界面View界面的监听器
	private void initView() {
		// 二维码展示
		qrview = (ImageView) findViewById(R.id.iv_qr_image);

		buttonLeft = (ImageView) findViewById(R.id.buttonLeft);

		buttonBack = (ImageView) findViewById(R.id.buttonBack);

		// 二维码扫描按钮
		buttonScan = (ImageView) findViewById(R.id.scan);

		tv_title = (TextView) findViewById(R.id.title);

		title_bar = (RelativeLayout) findViewById(R.id.actionbarLayoutId);
		// 双击标题栏，回到顶部
		title_bar.setOnTouchListener(new View.OnTouchListener() {

			// State kept across touch events: count of ACTION_DOWNs seen so far, and the times of
			// the first and second press.
			int count = 0;
			int firClick = 0;
			int secClick = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only presses are counted. Two presses 400 ms apart scroll the list to the top.
				// Two presses 1500 ms apart do nothing, and the counter resets, so the second
				// press does not start a new pair. Returning false leaves the touch unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					count++;
					if (count == 1) {
						firClick = (int) System.currentTimeMillis();
					} else if (count == 2) {
						secClick = (int) System.currentTimeMillis();
						if (secClick - firClick < 1000) {
							Log.i("tha", "双击了title");
							mListView.setSelection(0);
						}
						count = 0;
						firClick = 0;
						secClick = 0;
					}
				}
				return false;
			}
		});

		tv_right = (TextView) findViewById(R.id.tv_right);
		/* *********实现侧边栏多层listView****************** */
		// drawerlayout
		drawerLayout = (DrawerLayout) findViewById(R.id.container);
		// 菜单项列表
		leftList = (ListView) findViewById(R.id.left_list);
		// 容器内的菜单抽屉
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		// 显示 头像
		personAvatar = (RoundImageView) findViewById(R.id.person_avatar);
		// Display options for the avatar: the default head image is used as placeholder, for an
		// empty URI and on failure. Images are cached in memory and on disk, with corners rounded
		// by 20.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default) // 展示失败显示默认头像
				.cacheInMemory(true) // 图片加载到内存
				.cacheOnDisc(true) // 图片加载到sd卡
				.displayer(new RoundedBitmapDisplayer(20)) // 加载圆角20
				.build();
		// The avatar URL is Util.URL, a slash, and the path stored under local_avatarUrl in
		// login_info; onActivityResult rebuilds it the same way.
		ImageLoader.getInstance().displayImage(
				Util.URL
						+ "/"
						+ Util.getData(context, "login_info",
								"local_avatarUrl"), personAvatar, options);
		personInfo = (LinearLayout) findViewById(R.id.person_info);
		// 显示姓名
		personName = (TextView) findViewById(R.id.person_name);
		personName.setText(Util.getData(context, "login_info", "local_username"));
		personInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this,
						PersonalActivity.class);
				// Started for a result so that a return code of 1 from PersonalActivity reloads
				// the avatar.
				startActivityForResult(i, CODE_REQUEST_PERSONACTIVIYT);
			}
		});

		// 菜单打开和关闭的监听器
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// The open drawer swaps the menu icon for the back icon; closing restores it.
				setButtonLeftIcon(1, 1.0f);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				setButtonLeftIcon(0, 0f);
			}
		});
		// 菜单项的名字和图标
		String[] menuItems = getResources().getStringArray(R.array.menu_items);
		// Icons are matched to menu_items by index, so the string array must list upload,
		// settings, about and exit in this order and have at least four entries, or the loop below
		// fails.
		int[] menuItemIcons = { R.drawable.upload, R.drawable.setting,
				R.drawable.about, R.drawable.exit };

		// 创建menu的适配器
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 4; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("itemIcon", menuItemIcons[i]);
			listItem.put("itemName", menuItems[i]);
			listItems.add(listItem);
		}

		MenuAdapter adapter = new MenuAdapter(this, listItems);
		leftList.setAdapter(adapter);
		leftList.setOnItemClickListener(itemListener);

		// 设置菜单宽度
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftDrawer
				.getLayoutParams();
		// The drawer takes four fifths of the screen width; for example, 1080 px wide gives 864
		// px.
		params.width = width * 4 / 5;
		leftDrawer.setLayoutParams(params);

	}

	/**
	 * Drawer menu positions 0 to 3 map to upload (PDF chooser), settings, about and logout.
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView view1 = (TextView) view.findViewById(R.id.itemName);
			switch (position) {
			// 点击上传
			case 0:
				// 弹出pfdchooseactivity
				Intent chooseIntent = new Intent(MainActivity.this,
						ChoosePDFActivity.class);
				MainActivity.this.startActivity(chooseIntent);
				break;
			// 点击了设置按钮
			case 1:
				Intent setting = new Intent(MainActivity.this,
						SettingActivity.class);
				MainActivity.this.startActivity(setting);
				break;
			// 点击了关于按钮
			case 2:
				Intent intent_about = new Intent(MainActivity.this,
						AboutActivity.class);
				MainActivity.this.startActivity(intent_about);
				break;
			// 点击了注销
			case 3:
				// 先查看是否注册了,注册了直接注销(注销清除数据)，没有注册，弹出框提示注册(账户绑定)
				local_user_email = Util.getData(MainActivity.this,
						"login_info", "local_email");
				local_user_password = Util.getData(MainActivity.this,
						"login_info", "local_password");
				local_user_id = Util.getData(MainActivity.this, "login_info",
						"local_id");
				local_user_username = Util.getData(MainActivity.this,
						"login_info", "local_username");
				local_user_type = Util.getData(MainActivity.this,
						"login_info", "local_usertype");

				// An empty stored email means the account was never bound. Logout then asks for
				// confirmation and offers binding, instead of using the double-press rule.
				if (Util.isEmpty(local_user_email)) {
					View view2 = getLayoutInflater().inflate(
							R.layout.dialog_bind_account, null);
					Util.showDialogWithView(context, view2, true);

					TextView dialog_title = (TextView) view2
							.findViewById(R.id.dialog_bind_title);
					TextView dialog_msg = (TextView) view2
							.findViewById(R.id.dialog_bind_msg);
					Button left_btn = (Button) view2
							.findViewById(R.id.dialog_bind_left_btn);
					Button right_btn = (Button) view2
							.findViewById(R.id.dialog_bind_right_btn);

					dialog_title.setText("注销后数据丢失！");
					dialog_msg.setText("尚未注册，注销后将丢失文件数据。\n是否快速注册，获取更多服务？");
					left_btn.setText("继续注销");
					right_btn.setText("立即注册");
					left_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 直接完成注销操作--清除本地登录信息
							Util.clearData(context, "login_info");
							Intent loginIntent = new Intent(
									MainActivity.this, LoginActivity.class);
							MainActivity.this.startActivity(loginIntent);
							finish();
						}
					});
					right_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(MainActivity.this,
									BindAccountActivity.class);
							MainActivity.this.startActivity(i);
							Util.cancelDialogWithView();
						}
					});

				} else {
					// 直接注销，需要在3秒内点击两次
					quit2--;

					// quit2 starts at 2. The first tap drops it to 1, shows a hint and schedules a
					// reset to 2 after 3000 ms. A second tap before the reset reaches 0, clears
					// login_info and both image caches, and returns to login.
					if (quit2 == 0) {
						// 清除本地登录信息和图片缓存
						Util.clearData(context, "login_info");
						ImageLoader.getInstance().getMemoryCache().clear();
						ImageLoader.getInstance().getDiscCache().clear();
						Intent loginIntent = new Intent(MainActivity.this,
								LoginActivity.class);
						MainActivity.this.startActivity(loginIntent);
						finish();
					} else {
						Toast.makeText(MainActivity.this.getApplicationContext(), "再点击一次注销",
								200).show();
						// Each press gets its own Timer, and the task cancels it after running so
						// its thread ends. The reset itself is posted to the UI thread, so quit2
						// is only written there.
						Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										quit2 = 2;
									}
								});
							}
						};
						timer.schedule(task, 3000);
					}
				}
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	private void initData() {
		/* *********listView****************** */
		mListView = (ListView) findViewById(R.id.listView);
		// 添加footer布局
		mListView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.header, null), null, false);

		// 新的适配器，含有各种点击事件;
		itemadapter = new ListItemAdapter(this, list_item_tag, selfFileList,
				mHandler);
		mListView.setAdapter(itemadapter);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// 设置卷轴的颜色
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright);

		// The first load shows the blocking progress dialog; pull-to-refresh below calls
		// loadData(false) and relies on the spinner alone.
		loadData(true);
		// 设置刷新事件触发的监听器
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// 刷新动画开始后,回调到这里联网刷新
						// 刷新的时候不显示加载框
						loadData(false);
					}
				});

		// 列表项点击的监听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView item_name = (TextView) view
						.findViewById(R.id.list_item_text);
				String item_str = item_name.getText().toString();
				// 分组标题不响应选中
				if (item_str.equals("我的") || item_str.equals("他人的")) {
					Log.i("tha", "点击了分组标题");
				} else {
					Log.i("tha", "点击了分组项目");

					// Tap toggles: tapping row 3 when lastPos is 0 resets and then selects it;
					// tapping row 3 again deselects it; tapping row 5 after that resets and
					// selects row 5. The state is copied into the adapter, which redraws from
					// currentPos, isSelected and lastPos.
					itemadapter.currentPos = position;

					// 点击了不同的项，重置选中状态
					if (position != lastPos) {
						isSelected = false;
					}

					if (!isSelected) { // 没有选中，就是false,要改为true，并且传送到adapter中改变颜色
						isSelected = true;
						itemadapter.isSelected = isSelected;
					} else if (isSelected) {
						// 设置为取消选中的状态
						isSelected = false;
						itemadapter.isSelected = isSelected;
					}

					lastPos = position;
					itemadapter.lastPos = lastPos;
					itemadapter.notifyDataSetChanged();

					Log.i("tha", "MainActivity select:" + isSelected);
					Log.i("tha", "pos:" + currentPos);
				}
			}
		});
	}

	// 改变左边的图片
	public void setButtonLeftIcon(int state, float alpha) {
		// Only state 0 shows the menu button; any other value shows the back button.
		if (state == 0) {
			buttonLeft.setVisibility(View.VISIBLE);
			buttonBack.setVisibility(View.GONE);
		} else {
			buttonBack.setVisibility(View.VISIBLE);
			buttonLeft.setVisibility(View.GONE);
		}
	}

	// 监听器
	@Override
	public void onClick(View v) {
		// Opens or closes the drawer from the title buttons, or starts the scanner for a result
		// handled under CODE_REQUEST_CAPTUREACTIVITY.
		switch (v.getId()) {
		case R.id.buttonLeft:
			drawerLayout.openDrawer(leftDrawer);
			break;
		case R.id.buttonBack:
			drawerLayout.closeDrawer(leftDrawer);
			break;
		case R.id.scan:
			// 跳转到二维码
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, CODE_REQUEST_CAPTUREACTIVITY);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts action=filelist with the user id to /fileAction. Both callbacks switch to the UI
	 * thread before touching views, and both stop the spinner. Only a call with isFirst true
	 * closes the dialog, because only such a call opened it.
	 */
	public void loadData(final boolean isFirst) {
		// 将加载框放进来
		if (isFirst) {
			Util.showProgressDialogWithView(context, "加载列表中。。。", false);
		}
		// 开始刷新，设置当前为刷新状态
		swipeRefreshLayout.setRefreshing(true);
		// 获取用户id，发送请求获取数据
		String action = "filelist";

		map = new HashMap<String, String>();

		// 请求参数
		map.put("action", action);
		map.put("id", local_user_id);

		Util.postRequest(context, Util.INTERFACE_URL + "/fileAction", map,
				mHandler, new Util.RequestCallback() {

					@Override
					public void isSuccess(final boolean b, final String result) {

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (b) {
									try {
										JSONObject json = new JSONObject(result);

										String resultCode = new String(json
												.optString("resultCode"));
										final String resultMsg = new String(
												json.optString("resultMsg"));

										// On "200" the shared lists are rebuilt in place. For
										// example, two own files and one scanned file give
										// selfFileList [我的, a, b, 他人的, c] and list_item_tag [我的,
										// 他人的]. A group with no files gets no header.
										if (resultCode.equals("200")) {
											list_item.clear();
											list_item_tag.clear();
											selfFileList.clear();
											file_list = new ArrayList<Map<String, String>>();
											JSONArray list = (JSONArray) json
													.get("selfFileList");
											// 保证添加我的主题栏
											if (list.length() != 0) {
												list_item.add("我的");
												MyFile myFile2 = new MyFile();
												myFile2.setName("我的");
												selfFileList.add(myFile2);
												list_item_tag.add("我的");
											}
											for (int i = 0; i < list.length(); i++) {
												JSONObject jsonObject2 = list
														.getJSONObject(i);

												// Each JSON entry is mapped to MyFile with Gson
												// through its string form; a missing selfFileList or
												// scanFileList array throws JSONException and ends
												// in the failure toast.
												MyFile myFile = Util.getGson()
														.fromJson(
																jsonObject2
																		.toString(),
																MyFile.class);
												selfFileList.add(myFile);
											}

											Log.i("cyz",
													"cyz self size = "
															+ list.length());
											Log.i("cyz",
													"file_list size="
															+ selfFileList
																	.size());

											// scanFileList
											JSONArray list_scan = (JSONArray) json
													.get("scanFileList");
											// 保证添加 他人主题栏
											if (list_scan.length() != 0) {
												list_item.add("他人的");
												MyFile myFile1 = new MyFile();
												myFile1.setName("他人的");
												selfFileList.add(myFile1);
												list_item_tag.add("他人的");
											}
											for (int i = 0; i < list_scan
													.length(); i++) {
												JSONObject jsonObject2 = list_scan
														.getJSONObject(i);

												MyFile myFile = Util.getGson()
														.fromJson(
																jsonObject2
																		.toString(),
																MyFile.class);
												// 把数据，全部放在一起
												selfFileList.add(myFile);
											}

											Log.i("cyz",
													"cyz scan size = "
															+ list_scan
																	.length());
											Log.i("cyz",
													"file_list size="
															+ selfFileList
																	.size());
											Util.toast(context, "文件列表更新成功");
										} else {
											((Activity) context)
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															Util.toast(
																	context,
																	resultMsg);
														}
													});

											Log.i("tha", resultMsg);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Log.i("jsonException",
												e.getMessage().toString());
										Util.toast(context, "文件列表更新失败，未知错误");
									}

									// 更新文件列表
									mListView.requestLayout();
									itemadapter.notifyDataSetChanged();
								} else {
									Util.toast(context, "文件列表更新失败，未知错误");
								}
								// 结束刷新，返回原来的状态
								swipeRefreshLayout.setRefreshing(false);
								if (isFirst) {
									Util.cancelDialogWithView();
								}
							}
						});

					}

					@Override
					public void dismissDialog() {

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 结束刷新，返回原来的状态
								swipeRefreshLayout.setRefreshing(false);
								if (isFirst) {
									Util.cancelDialogWithView();
								}
							}
						});

					}
				});
	}

	/**
	 * Back-press counters: quit for leaving the app and quit2 for logout; both count down from 2
	 * and are reset to 2 three seconds after the first press.
	 */
	private int quit = 2;
	private int quit2 = 2;

	@Override
	public void onBackPressed() {
		quit--;

		// First press: quit becomes 1, a hint is shown and a reset is scheduled. A second press
		// within 3000 ms makes it 0 and finishes the activity.
		if (quit == 0) {
			finish();
		} else {
			Toast.makeText(this, "再点击一次退出", 200).show();
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					timer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							quit = 2;
						}
					});
				}
			};
			timer.schedule(task, 3000);
		}
	}

	SelectPicPopupWindow menuWindow;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case CODE_REQUEST_CAPTUREACTIVITY:
			// Result code 1 means the scan succeeded. The list is reloaded at once so a newly
			// shared file appears, and the bundle then feeds the download prompt.
			if (resultCode == 1) {
				loadData(false);
				if (data != null) {
					// 显示扫描获得的文件信息
					String file_id;
					String file_name;
					String file_size;
					String share_id;
					String user_id;

					Bundle bundle = data.getBundleExtra("bundle");

					file_id = bundle.getString("file_id");
					file_name = bundle.getString("file_name");
					file_size = bundle.getString("file_size");
					share_id = bundle.getString("share_id");
					user_id = bundle.getString("user_id");

					// 处理文件大小的问题
					int size_int = Integer.parseInt(file_size);
					DecimalFormat df = new DecimalFormat("#");
					String size_str;
					// The "#" pattern keeps no decimals. For example, 3,500,000 bytes gives 3.34
					// and shows "3MB"; 2048 gives "2KB"; exactly 1024 is not above 1024 and shows
					// "1024B".
					if (size_int > 1024 * 1024) {
						size_str = df
								.format(((double) size_int) / 1024 / 1024) + "MB";
					} else if (size_int > 1024) {
						size_str = df.format(((double) size_int) / 1024) + "KB";
					} else {
						size_str = size_int + "B";
					}

					Log.i("tha", "新扫描获得的文件：" + file_id + file_name);

					View view = getLayoutInflater().inflate(
							R.layout.dialog_bind_account, null);
					Util.showDialogWithView(context, view, false);

					TextView title = (TextView) view
							.findViewById(R.id.dialog_bind_title);
					TextView msg = (TextView) view
							.findViewById(R.id.dialog_bind_msg);
					Button left_btn = (Button) view
							.findViewById(R.id.dialog_bind_left_btn);
					Button right_btn = (Button) view
							.findViewById(R.id.dialog_bind_right_btn);

					title.setText("下载：" + file_name);
					msg.setText("扫描成功，大小为：[" + size_str + "],是否立即下载？");
					left_btn.setText("稍后下载");
					right_btn.setText("立即下载");

					left_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 隐藏
							Util.cancelDialogWithView();
						}
					});

					right_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Util.cancelDialogWithView();

							// 判断sd卡是否存在
							boolean sdCardExist = Environment
									.getExternalStorageState().equals(
											android.os.Environment.MEDIA_MOUNTED);
							// The download goes ahead only when external storage is mounted;
							// otherwise a toast is shown.
							if (sdCardExist) {
								// 显示进度条
								View view = getLayoutInflater().inflate(
										R.layout.dialog_download, null);
								Util.showDialogWithView(MainActivity.this,
										view, false);
								// 下载文件
								// As in ListItemAdapter, the flag is set before the download starts,
								// so a cancel from an earlier dialog does not stop this one.
								Util.download_flag = true;
								// Progress for this download is reported to mHandler as
								// DOWNLOAD_PROGRESS, which updates the download_progress bar and
								// text assigned just below.
								Util.downLoadFile(MainActivity.this, file_id,
										file_name, user_id, mHandler, share_id);

								TextView download_name = (TextView) view
										.findViewById(R.id.dialog_download_title);
								download_progress = (ProgressBar) view
										.findViewById(R.id.download_progress);
								download_progress_text = (TextView) view
										.findViewById(R.id.dialog_download_progress);
								Button download_cancle = (Button) view
										.findViewById(R.id.dialog_download_cancle);

								download_name.setText(file_name);
								download_cancle
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Util.cancelDialogWithView();
												// Clearing the flag after closing the dialog tells
												// the running download in Util to stop.
												Util.download_flag = false;
												Util.toast(context, "已取消下载");
											}
										});
							} else {
								((Activity) context)
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Util.toast(context, "sd卡不存在");
											}
										});
							}
						}
					});
				}
			}
			break;
		case CODE_REQUEST_PERSONACTIVIYT:
			// A return code of 1 from PersonalActivity reloads the avatar from the stored path,
			// using the same options as initView.
			if (resultCode == 1) {
				ImageLoader.getInstance().displayImage(
						Util.URL
								+ "/"
								+ Util.getData(context, "login_info",
										"local_avatarUrl"), personAvatar,
						options);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void init() {
		JPushInterface.init(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长

		// 刷新昵称
		personName.setText(Util.getData(context, "login_info", "local_username"));

		// Redraws from the shared lists, since other screens may have changed them while this one
		// was paused.
		itemadapter.notifyDataSetChanged();

		// MuPDFActivity.isForeground is true exactly while this screen is resumed; onPause sets it
		// back to false.
		MuPDFActivity.isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 统计时长
		MuPDFActivity.isForeground = false;

	}

	// 异步线程更新UI
	private Handler mHandler = new Handler() {

		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// DATA_CHANGE, DOWNLOAD_SUCCESS and DELETE_SUCCESS all redraw the list from the shared
			// lists; DELETE_SUCCESS also names the deleted file, taken from msg.obj.
			case Util.DATA_CHANGE:
				mListView.requestLayout();
				itemadapter.notifyDataSetChanged();
				break;
			case Util.DOWNLOAD_SUCCESS:
				// 直接刷新界面
				String file_name = (String) msg.obj;
				mListView.requestLayout();
				itemadapter.notifyDataSetChanged();
				break;
			case Util.DELETE_SUCCESS:// 删除成功
				String name1 = (String) msg.obj;
				Toast.makeText(context, name1 + "删除成功", 200).show();
				// 刷新数据
				mListView.requestLayout();
				itemadapter.notifyDataSetChanged();
				break;
			case Util.DOWNLOAD_PROGRESS: // 下载进度
				// msg.obj carries an Integer percentage. At exactly 100 the bar and text are
				// updated one last time and the download dialog is closed.
				int progress = (Integer) msg.obj;
				if (progress == 100) {
					download_progress.setProgress(progress);
					download_progress_text.setText("正在下载：[" + progress + "%]");
					Util.cancelDialogWithView();
				} else {
					download_progress.setProgress(progress);
					download_progress_text.setText("正在下载：[" + progress + "%]");
				}
				break;
			default:
				// Any other message code is passed to Util.dismissDialog together with the static
				// loadingDialog.
				Util.dismissDialog(loadingDialog);
				break;
			}
		}
	};

}
