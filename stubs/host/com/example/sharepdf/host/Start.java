// The start: the phone's part under Robolectric, the host here. It starts the server stand-in
// (port from -Dport, 9090 when none), points the app at it, launches the activity that the
// manifest names for MAIN/LAUNCHER, prints the texts that the screen shows and saves a PNG
// screenshot of it as target/start.png.
package com.example.sharepdf.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ixsator.sharepdf.Utils.Util;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Starts the server stand-in and points the app's addresses at it. */
	public static SharePdfServer serve(int port) throws Exception {
		SharePdfServer server = SharePdfServer.start(port);
		Util.URL = server.url();
		Util.INTERFACE_URL = server.url() + "/interface";
		return server;
	}

	/** The texts of the shown TextViews under root, an empty field giving its hint. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (root instanceof TextView) {
			CharSequence text = ((TextView) root).getText();
			if (text.length() == 0 && root instanceof EditText) {
				text = ((EditText) root).getHint();
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void start() throws Exception {
		SharePdfServer server = serve(Integer.getInteger("port", 9090));
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
					launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			for (String text : texts(root)) {
				System.out.println(text);
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/start.png");
		} finally {
			server.stop();
		}
	}
}
