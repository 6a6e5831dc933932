/*
 * Drives the main file list under Robolectric against the test server: listing own and scanned
 * files, uploading from the chooser, downloading to and deleting from local storage, sharing by QR
 * code, scanning codes, and opening the PDF viewer to check, present or watch. Helpers seed the
 * server through the app's own Util.post upload and through post() form calls, write files of
 * chosen sizes under external storage, and read outcomes from list rows, toasts, dialogs and the
 * intents that screens start. Local copies live at Util.file_path/<owner id>/<name>; the tests
 * create and inspect them there.
 */
package cn.com.ixsator.sharepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.ixsator.sharepdf.Activity.AboutActivity;
import cn.com.ixsator.sharepdf.Activity.MainActivity;
import cn.com.ixsator.sharepdf.Activity.QrCodeActivity;
import cn.com.ixsator.sharepdf.Utils.Util;

import com.artifex.mupdfdemo.ChoosePDFActivity;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.example.sharepdf.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FileJobsTest extends AppCase {
	/**
	 * The upload and avatar helpers ignore this callback and read the outcome from the server
	 * instead.
	 */
	private static final Util.RequestCallback IGNORED = new Util.RequestCallback() {
		public void isSuccess(boolean success, String result) {
		}

		public void dismissDialog() {
		}
	};

	/** A file of size bytes under external storage. */
	private static File pdf(String path, int size) throws Exception {
		// Paths are relative to external storage, the parent of Util.file_path; the tests write
		// the app's local copies as SharePDF/<owner id>/<name>, the same file local() names.
		File file = new File(new File(Util.file_path).getParentFile(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** userId uploads file with the app's own upload; answers the file's id on the server. */
	private String upload(String userId, File file) throws Exception {
		Util.post(RuntimeEnvironment.getApplication(), file.getPath(), Util.INTERFACE_URL
				+ "/uploadFile?userId=" + userId, IGNORED);
		// The server's selfFileList is read right after Util.post returns, and its last entry is
		// taken as the file just sent.
		JSONArray list = post("fileAction", "action", "filelist", "id", userId).getJSONArray("selfFileList");
		return list.getJSONObject(list.length() - 1).getString("id");
	}

	private String share(String fileId, String userId) throws Exception {
		// Asks the server for a share of the file and answers its share_id; tests that call it
		// after the app has shared the same file expect the same id back.
		return post("fileAction", "action", "createQRCode", "fileId", fileId, "userId", userId)
				.getString("share_id");
	}

	/** The texts of the list's rows, in order. */
	private static List<String> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		// Only rows currently laid out as children count; section headers such as 我的 and 他人的 are
		// included because they also carry list_item_text.
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.list_item_text);
			if (name != null) {
				rows.add(text(name, R.id.list_item_text));
			}
		}
		return rows;
	}

	/** The list's row of the file called name, as the list shows it now. */
	private static View row(MainActivity main, String name) {
		// Idling the main looper once lets pending layout run before the children are read.
		await(() -> true);
		ListView list = main.findViewById(R.id.listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows with a size view match, so a header row is never returned.
			if (row.findViewById(R.id.list_item_size) != null
					&& name.equals(text(row, R.id.list_item_text))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(main));
	}

	/** The pull to refresh, as the gesture triggers it. */
	private static void refresh(MainActivity main) throws Exception {
		SwipeRefreshLayout layout = main.findViewById(R.id.swipeRefreshLayout);
		// The listener is private, so reflection fetches it; refreshing is set first so that
		// loaded() then waits for the app to clear it after the reload.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		loaded(main);
	}

	private static Bitmap qr(String text) throws Exception {
		// Renders text as a 200 by 200 black and white QR picture, pixel for pixel as
		// QrCodeActivity draws its 400 by 400 codes.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The bitmap's ARGB pixels are binarized and read back as the code's text; a picture with
		// no code makes the reader throw.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
				bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	/** Waits until the row of name shows the button of drawable, and taps it. */
	private static void tapOnceItOffers(MainActivity main, String name, int drawable) {
		// Drawables inflated from one resource share a ConstantState, so comparing it tells which
		// button the row shows; the row is looked up again on each check because the list may
		// rebuild it.
		Object offered = main.getDrawable(drawable).getConstantState();
		await(() -> row(main, name).findViewById(R.id.list_item_download).getBackground()
				.getConstantState() == offered);
		row(main, name).findViewById(R.id.list_item_download).performClick();
	}

	private static File local(String ownerId, String name) {
		return new File(Util.file_path + "/" + ownerId + "/" + name);
	}

	@Test
	public void listGroupsOwnAndScannedFilesAndRefreshes() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		// mine.pdf has 1536 bytes and is shown as 2KB; theirs.pdf has 3 MB and is shown as 3MB.
		upload(ann, pdf("Download/mine.pdf", 1536));
		String bob = account("bob@example.com", "pw", "Bob");
		String theirs = upload(bob, pdf("Download/theirs.pdf", 3 * 1024 * 1024));
		File picture = pdf("bob.png", 0);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			qr("Bob").compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Bob's avatar is a QR picture uploaded as PNG; the test checks only that it reaches his
		// file's row as a rounded drawable.
		Util.post2(RuntimeEnvironment.getApplication(), picture.getPath(),
				Util.INTERFACE_URL + "/uploadAvatar?userId=" + bob, IGNORED);
		MainActivity main = main();
		// Before any scan, only the own section appears.
		assertEquals(List.of("我的", "mine.pdf"), rows(main));

		// Ann scans Bob's share through the server directly; after a pull to refresh, a second
		// section lists his file.
		post("fileAction", "action", "mobileScanQRCode", "shareId", share(theirs, bob), "userId", ann);
		refresh(main);
		assertEquals(List.of("我的", "mine.pdf", "他人的", "theirs.pdf"), rows(main));
		View mine = row(main, "mine.pdf");
		assertEquals("2KB", text(mine, R.id.list_item_size));
		assertTrue(text(mine, R.id.list_item_time).endsWith("[上传]"));
		assertEquals("3MB", text(row(main, "theirs.pdf"), R.id.list_item_size));
		ImageView avatar = row(main, "theirs.pdf").findViewById(R.id.item_icon);
		await(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// The own row's icon is a plain BitmapDrawable, not the rounded kind.
		assertTrue(((ImageView) mine.findViewById(R.id.item_icon)).getDrawable() instanceof BitmapDrawable);
	}

	/** The chooser that the drawer's 上传 opens, its row of file tapped. */
	private ChoosePDFActivity choose(MainActivity main, File file) {
		// Drawer item 0 opens the chooser; the file's position is found by comparing adapter items
		// with it, and tapping that row shows a dialog naming the file.
		menu(main, 0);
		ChoosePDFActivity chooser = follow(main, ChoosePDFActivity.class);
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		int position = 0;
		while (!file.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertEquals(file.getName(), dialogText(R.id.dialog_msg));
		return chooser;
	}

	@Test
	public void uploadFromTheChooserShowsUnderMineAfterARefresh() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		pdf("notes.txt", 10);
		File report = pdf("Download/report.pdf", 2048);
		MainActivity main = main();
		ChoosePDFActivity chooser = choose(main, report);
		// seeFile opens the viewer read only on the chosen path.
		tapDialog(R.id.seeFile);
		MuPDFActivity viewer = follow(chooser, MuPDFActivity.class);
		assertEquals(report.getPath(), viewer.getIntent().getData().getPath());
		assertEquals(Util.READ_ONLY, viewer.getIntent().getIntExtra("type", 0));

		// The chooser is opened again for the upload; the file shows only after a refresh, its
		// 2048 bytes as 2KB.
		chooser = choose(main, report);
		tapDialog(R.id.upload);
		awaitToast("上传成功");
		refresh(main);
		assertEquals(List.of("我的", "report.pdf"), rows(main));
		assertEquals("2KB", text(row(main, "report.pdf"), R.id.list_item_size));
	}

	@Test
	public void uploadRefusesAFileAlreadyInTheOwnFolder() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		File own = pdf("SharePDF/" + ann + "/own.pdf", 100);
		MainActivity main = main();
		// A file already inside the account's own local folder is refused, and the list stays
		// empty, without even a section header.
		choose(main, own);
		tapDialog(R.id.upload);
		awaitToast("文件已经上传");
		refresh(main);
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void downloadSavesTheFileAndTheRowOffersDelete() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		upload(ann, pdf("Download/a.pdf", 20000));
		MainActivity main = main();
		// The download dialog is titled with the file name while it runs; afterwards the local
		// copy has all 20000 bytes and the row's button becomes delete.
		tapOnceItOffers(main, "a.pdf", R.drawable.download);
		assertEquals("a.pdf", dialogText(R.id.dialog_download_title));
		awaitToast("a.pdf下载成功");
		assertEquals(20000, local(ann, "a.pdf").length());
		tapOnceItOffers(main, "a.pdf", R.drawable.delete);
		assertEquals("a.pdf", dialogText(R.id.dialog_delete_name));
	}

	@Test
	public void downloadNeedsMountedStorage() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		upload(ann, pdf("Download/a.pdf", 100));
		MainActivity main = main();
		// With storage reported as removed, the tap is refused and no local copy is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(main, "a.pdf").findViewById(R.id.list_item_download).performClick();
		awaitToast("sd卡不存在");
		assertFalse(local(ann, "a.pdf").exists());
	}

	@Test
	public void deleteRemovesTheLocalCopyAndTheRowOffersDownload() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		upload(ann, pdf("Download/b.pdf", 100));
		// The local copy exists before the list loads, so the row offers delete first; confirming
		// removes the copy and the row goes back to download.
		pdf("SharePDF/" + ann + "/b.pdf", 100);
		MainActivity main = main();
		tapOnceItOffers(main, "b.pdf", R.drawable.delete);
		tapDialog(R.id.dialog_delete_yes);
		awaitToast("b.pdf删除成功");
		assertFalse(local(ann, "b.pdf").exists());
		tapOnceItOffers(main, "b.pdf", R.drawable.download);
		assertEquals("b.pdf", dialogText(R.id.dialog_download_title));
	}

	@Test
	public void shareByQrCodeShowsTheNameAndTheShareItsCodeNames() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		String fileId = upload(ann, pdf("Download/c.pdf", 100));
		MainActivity main = main();
		row(main, "c.pdf").findViewById(R.id.list_item_qrcode).performClick();
		QrCodeActivity qr = follow(main, QrCodeActivity.class);
		// The decoded URL must carry the same share id that share() answers afterwards for this
		// file.
		assertEquals("c.pdf", text(qr.getWindow().getDecorView(), R.id.qrcode_title));
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
		assertEquals(Util.INTERFACE_URL + "/fileAction?action=webScanQRCode&userId=" + ann
				+ "&shareId=" + share(fileId, ann), decode(code));
	}

	/** The title bar's scan, the camera showing picture; answers the scanner's result. */
	private void scan(MainActivity main, Bitmap picture) {
		// The capture screen takes its camera picture from this static field.
		CaptureActivity.picture = picture;
		click(main, R.id.scan);
		// Peeking leaves the started intent for follow to take, and keeps the request so the
		// scanner's result can be handed back to main.
		Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
		CaptureActivity capture = follow(main, CaptureActivity.class);
		await(capture::isFinishing);
		shadowOf(main).receiveResult(opened, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
	}

	@Test
	public void scanDownloadsAnotherAccountsFileAndWatchesItWhenPresented() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		String bob = account("bob@example.com", "pw", "Bob");
		String fileId = upload(bob, pdf("Download/talk.pdf", 1536));
		String shareId = share(fileId, bob);
		Bitmap code = qr(Util.INTERFACE_URL + "/fileAction?action=webScanQRCode&userId=" + bob
				+ "&shareId=" + shareId);
		MainActivity main = main();
		scan(main, code);
		// The scan shows the name and size before anything is fetched, 1536 bytes rounding to 2KB.
		assertEquals("下载：talk.pdf", dialogText(R.id.dialog_bind_title));
		assertEquals("扫描成功，大小为：[2KB],是否立即下载？", dialogText(R.id.dialog_bind_msg));
		tapDialog(R.id.dialog_bind_right_btn);
		assertEquals("talk.pdf", dialogText(R.id.dialog_download_title));
		awaitToast("talk.pdf下载成功");
		// The copy is stored under the owner's id, Bob's; Ann has no files of her own, so only the
		// 他人的 section shows.
		assertEquals(1536, local(bob, "talk.pdf").length());
		await(() -> List.of("他人的", "talk.pdf").equals(rows(main)));
		await(() -> "文件下载完成，是否立即观看展示？".equals(dialogText(R.id.dialog_msg)));
		// The watch prompt reuses the upload button id for yes; with no show begun, the request
		// ends in a toast.
		tapDialog(R.id.upload);
		awaitToast("亲，该文档未在演示哦~");

		// Once Bob begins the show, scanning the same code finds the file present, and watching
		// opens the viewer as a receiver on that share.
		post("showAction", "action", "beginShow", "fileId", fileId, "userId", bob);
		scan(main, code);
		// as after the first scan, the list's reload lands before the user goes on: the app starts
		// the viewer from its request thread, which must not meet the list being rebuilt
		loaded(main);
		tapDialog(R.id.dialog_bind_right_btn);
		assertEquals("talk.pdf文件已存在", ShadowToast.getTextOfLatestToast());
		tapDialog(R.id.upload);
		MuPDFActivity viewer = follow(main, MuPDFActivity.class);
		assertEquals(Util.RECEVIE_ONLY, viewer.getIntent().getIntExtra("type", 0));
		assertEquals(shareId, viewer.getIntent().getStringExtra("share_id"));
	}

	@Test
	public void watchPromptClosesItsSpinnerWhenTheServerFailsOrIsGone() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		String bob = account("bob@example.com", "pw", "Bob");
		Bitmap code = qr(Util.INTERFACE_URL + "/fileAction?action=webScanQRCode&userId=" + bob
				+ "&shareId=" + share(upload(bob, pdf("Download/talk.pdf", 100)), bob));
		MainActivity main = main();
		int closed;
		// Binding and then closing a socket yields a free port with nothing listening, so requests
		// to the last URL are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String up = Util.INTERFACE_URL;
		// after the download, then with the file there: the server errs, then it is gone
		String[] down = { server.url() + "/gone", server.url() + "/gone",
				"http://127.0.0.1:" + closed + "/SharePDF/interface" };
		for (String url : down) {
			// Each round restores the working interface for the scan and the download, then
			// switches to a failing one just before the watch tap; the spinner dialog must close
			// every time.
			Util.INTERFACE_URL = up;
			scan(main, code);
			tapDialog(R.id.dialog_bind_right_btn);
			await(() -> "文件下载完成，是否立即观看展示？".equals(dialogText(R.id.dialog_msg)));
			Util.INTERFACE_URL = url;
			tapDialog(R.id.upload);
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void scanRefusesAPictureWithoutACodeAndAnUnknownShare() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		Dialog before = ShadowDialog.getLatestDialog();
		Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		// A blank white picture has no code to find; an unknown user and share make the server
		// refuse the code, and neither case opens a dialog.
		scan(main, blank);
		assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast());
		scan(main, qr(Util.INTERFACE_URL + "/fileAction?action=webScanQRCode&userId=9&shareId=99"));
		assertEquals("二维码已失效", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelStopsADownloadAndLaterOnesFromARowOrAScanStillWork() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		upload(ann, pdf("Download/big.pdf", 4 * 1024 * 1024));
		String bob = account("bob@example.com", "pw", "Bob");
		String shareId = share(upload(bob, pdf("Download/small.pdf", 100)), bob);
		MainActivity main = main();
		tapOnceItOffers(main, "big.pdf", R.drawable.download);
		// The 4 MB download is cancelled from its dialog; the wait gives any late write time to
		// land before the test checks that no copy is left.
		tapDialog(R.id.dialog_download_cancle);
		assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		await(() -> true);
		assertFalse(local(ann, "big.pdf").exists());

		scan(main, qr(Util.INTERFACE_URL + "/fileAction?action=webScanQRCode&userId=" + bob
				+ "&shareId=" + shareId));
		tapDialog(R.id.dialog_bind_right_btn);
		awaitToast("small.pdf下载成功");
		assertEquals(100, local(bob, "small.pdf").length());

		// Clears Util's click time so that the download tap is not dropped after the scan's taps.
		aSecondLater();
		tapOnceItOffers(main, "big.pdf", R.drawable.download);
		awaitToast("big.pdf下载成功");
		assertEquals(4 * 1024 * 1024, local(ann, "big.pdf").length());
	}

	/** Taps the row's more, then the popup's item. */
	private static void pop(MainActivity main, String name, int item) {
		// Tapping more opens the row's popup; after the item, more is tapped again to close it,
		// and the row is looked up afresh each time.
		row(main, name).findViewById(R.id.more).performClick();
		View popup = row(main, name).findViewById(R.id.popupmenu);
		assertEquals(View.VISIBLE, popup.getVisibility());
		popup.findViewById(item).performClick();
		row(main, name).findViewById(R.id.more).performClick();
	}

	@Test
	public void presentBeginsTheShowAndOpensTheViewerOnceDownloaded() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		String fileId = upload(ann, pdf("Download/d.pdf", 100));
		MainActivity main = main();
		pop(main, "d.pdf", R.id.pop_show);
		// Presenting needs a local copy; with one, the viewer opens in show mode, its voice room
		// is "room" plus the share id, and the server's page for the share reads 1.
		assertEquals("请先下载后再操作", ShadowToast.getTextOfLatestToast());
		pdf("SharePDF/" + ann + "/d.pdf", 100);
		pop(main, "d.pdf", R.id.pop_show);
		MuPDFActivity viewer = follow(main, MuPDFActivity.class);
		String shareId = share(fileId, ann);
		assertEquals(Util.SHOW_ONLY, viewer.getIntent().getIntExtra("type", 0));
		assertEquals(shareId, viewer.getIntent().getStringExtra("share_id"));
		assertEquals("room" + shareId, viewer.getIntent().getStringExtra("voice_room_id"));
		assertEquals("1", post("showAction", "action", "mobileGetPageNo", "shareId", shareId)
				.getString("sharemsg"));
	}

	@Test
	public void watchNeedsAShareThatIsBeingShown() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		String fileId = upload(ann, pdf("Download/e.pdf", 100));
		pdf("SharePDF/" + ann + "/e.pdf", 100);
		MainActivity main = main();
		pop(main, "e.pdf", R.id.pop_watch);
		// Watching one's own file is refused until it is shared; after sharing and a refresh it is
		// refused until the show begins, and then the viewer opens as a receiver.
		assertEquals("亲，这是你的文档，快分享给大家吧~", ShadowToast.getTextOfLatestToast());
		String shareId = share(fileId, ann);
		refresh(main);
		pop(main, "e.pdf", R.id.pop_watch);
		awaitToast("亲，该文档未在展示哦~");
		post("showAction", "action", "beginShow", "fileId", fileId, "userId", ann);
		pop(main, "e.pdf", R.id.pop_watch);
		MuPDFActivity viewer = follow(main, MuPDFActivity.class);
		assertEquals(Util.RECEVIE_ONLY, viewer.getIntent().getIntExtra("type", 0));
		assertEquals(shareId, viewer.getIntent().getStringExtra("share_id"));
	}

	@Test
	public void checkOpensTheLocalCopyInTheViewer() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		upload(ann, pdf("Download/f.pdf", 100));
		File copy = pdf("SharePDF/" + ann + "/f.pdf", 100);
		MainActivity main = main();
		pop(main, "f.pdf", R.id.pop_check);
		MuPDFActivity viewer = follow(main, MuPDFActivity.class);
		// Check opens the local copy read only.
		assertEquals(Util.READ_ONLY, viewer.getIntent().getIntExtra("type", 0));
		assertEquals(copy.getPath(), viewer.getIntent().getData().getPath());
	}

	/** A frame of the screen drawn, as the display would: the drawer's slide moves on draws. */
	private static boolean drawn(Activity a) {
		// Always returns true, so it can lead an await condition.
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888)));
		return true;
	}

	@Test
	public void drawerButtonsSwapAndAboutShowsTheVersion() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		// The left button opens the drawer and gives way to the back button once drawing moves the
		// slide along; back swaps them again.
		click(main, R.id.buttonLeft);
		await(() -> drawn(main) && main.findViewById(R.id.buttonBack).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.buttonLeft).getVisibility());
		click(main, R.id.buttonBack);
		await(() -> drawn(main) && main.findViewById(R.id.buttonLeft).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.buttonBack).getVisibility());
		menu(main, 2);
		// Drawer item 2 opens About, whose label joins the app name and the version.
		Activity about = follow(main, AboutActivity.class);
		assertEquals("SharePDF 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
	}

	@Test
	public void doubleTapOnTheTitleBarScrollsTheListToTheTop() throws Exception {
		String ann = signIn("ann@example.com", "secret", "Ann");
		// Twelve files make the list long enough to scroll away from the top.
		for (int i = 0; i < 12; i++) {
			upload(ann, pdf("Download/" + i + ".pdf", 100));
		}
		MainActivity main = main();
		ListView list = main.findViewById(R.id.listView);
		list.setSelection(12);
		await(() -> list.getFirstVisiblePosition() > 0);
		View title = main.findViewById(R.id.actionbarLayoutId);
		for (int i = 0; i < 2; i++) {
			// Two touch-downs at the title's centre with the same event time make the double tap.
			title.dispatchTouchEvent(MotionEvent.obtain(0, 0,
					MotionEvent.ACTION_DOWN, title.getWidth() / 2, title.getHeight() / 2, 0));
		}
		await(() -> list.getFirstVisiblePosition() == 0);
	}

	@Test
	public void backClosesTheMainScreenOnTheSecondPress() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		// The first back press only shows a toast; the second finishes the screen.
		main.onBackPressed();
		assertEquals("再点击一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
