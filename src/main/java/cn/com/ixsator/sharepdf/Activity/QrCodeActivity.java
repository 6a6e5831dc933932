/*
 * Encodes the "qrcode" string from the starting intent as a 400 by 400 black and white QR image,
 * and shows it under the "title" extra; the left title button closes the screen.
 */
package cn.com.ixsator.sharepdf.Activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.sharepdf.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 显示文件分享的二维码
 */
public class QrCodeActivity extends Activity implements View.OnClickListener {
	private static final int QR_SIZE = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.qrcode_title)).setText(bundle.getString("title"));
		try {
			BitMatrix matrix = new QRCodeWriter().encode(bundle.getString("qrcode"),
					BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			// Pixels are stored row by row, as createBitmap expects when the stride equals the
			// width: module (x=3, y=2) lands at index 2*400+3 = 803.
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.qrcode_image)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.qrcode_buttonLeft) {
			finish();
		}
	}
}
