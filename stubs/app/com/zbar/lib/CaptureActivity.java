// Stand-in for the ZBar camera scanner (a device, not served here): the public static Bitmap
// picture stands in for the camera. Its QR code is decoded with ZXing and the share it names is
// scanned on the server (action=mobileScanQRCode); the file's details go back with result 1.
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import cn.com.ixsator.sharepdf.Utils.Util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends Activity {
	public static Bitmap picture;
	private static final String[] FILE_KEYS = { "file_id", "file_name", "file_size",
			"share_id", "user_id" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(picture);
		if (text == null) {
			Util.toast(this, "未识别到二维码");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "mobileScanQRCode");
		map.put("shareId", Uri.parse(text).getQueryParameter("shareId"));
		map.put("userId", Util.getData(this, "login_info", "local_id"));
		Util.postRequest(this, Util.INTERFACE_URL + "/fileAction", map, new Handler(),
				new Util.RequestCallback() {
					@Override
					public void isSuccess(final boolean b, final String result) {
						runOnUiThread(new Runnable() {
							public void run() {
								scanned(b ? result : null);
							}
						});
					}

					@Override
					public void dismissDialog() {
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				});
	}

	private void scanned(String result) {
		JSONObject json = null;
		try {
			json = result == null ? null : new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null && json.optString("resultCode").equals("200")) {
			Bundle bundle = new Bundle();
			for (String key : FILE_KEYS) {
				bundle.putString(key, json.optString(key));
			}
			Intent data = new Intent();
			data.putExtra("bundle", bundle);
			setResult(1, data);
		} else {
			Util.toast(this, json == null ? "扫描失败" : json.optString("resultMsg"));
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
