package cn.com.ixsator.sharepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import cn.com.ixsator.sharepdf.Activity.MainActivity;
import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;

import com.example.sharepdf.host.SharePdfServer;
import com.example.sharepdf.host.Start;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the server stand-in, on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
	protected SharePdfServer server;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = Start.serve(0);
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Util.file_path was fixed when Util first loaded: external storage stays there, emptied
		File external = new File(Util.file_path).getParentFile();
		wipe(external);
		external.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		aSecondLater();
	}

	/** A user's next tap comes more than a second after the last: Util's guard lets it through. */
	protected static void aSecondLater() throws Exception {
		Field lastClick = Util.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, 0);
	}

	private static void wipe(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			wipe(children[i]);
		}
		file.delete();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A request or download thread that dies of an exception would end the app on a device. */
	@After
	public void noThreadDied() {
		assertEquals(List.of(), crashes);
	}

	/** Lets the app's threads work and idles the main looper until done holds. */
	protected static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user comes back to a screen that another one covered. */
	protected void back(Activity a) {
		controllers.get(a).pause().resume();
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Waits for from to start an activity of type, and opens it. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!next[0].getComponent().getClassName().equals(type.getName())) {
			fail("started " + next[0].getComponent());
		}
		return open(type, next[0]);
	}

	protected static void awaitToast(String text) {
		await(() -> ShadowToast.showedToast(text));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String dialogText(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	protected static void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	protected static String login(String key) {
		return Util.getData(RuntimeEnvironment.getApplication(), "login_info", key);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Sends a form to the server stand-in as another device would, answering its JSON. */
	protected JSONObject post(String action, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Util.INTERFACE_URL + "/" + action)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** An account registered with an email on the server; answers its id. */
	protected String account(String email, String password, String name) throws Exception {
		String id = post("userAction", "action", "register").getString("id");
		post("userAction", "action", "add", "id", id, "account", email, "password",
				Util.string2MD5(password), "username", name);
		return id;
	}

	protected static void remember(String key, String value) {
		Util.saveData(RuntimeEnvironment.getApplication(), "login_info", key, value);
	}

	/** What the server answers to a login with these entries. */
	protected JSONObject serverLogin(String email, String password) throws Exception {
		return post("userAction", "action", "login", "account", email, "password",
				Util.string2MD5(password));
	}

	/** Signed in as a new registered account, as a login leaves login_info; answers its id. */
	protected String signIn(String email, String password, String name) throws Exception {
		String id = account(email, password, name);
		remember("local_id", id);
		remember("local_email", email);
		remember("local_password", Util.string2MD5(password));
		remember("local_username", name);
		remember("local_usertype", "1");
		return id;
	}

	/** Signed in as a new quick account, as a quick register leaves login_info. */
	protected String signInQuick() throws Exception {
		JSONObject json = post("userAction", "action", "register");
		remember("local_id", json.getString("id"));
		remember("local_username", json.getString("username"));
		remember("local_usertype", "0");
		return json.getString("id");
	}

	/** The main screen, once its list has loaded. */
	protected MainActivity main() {
		return loaded(open(MainActivity.class));
	}

	protected static MainActivity loaded(MainActivity main) {
		SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshLayout);
		await(() -> !refresh.isRefreshing());
		return main;
	}

	/** Taps the drawer's menu item at position. */
	protected static void menu(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.left_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
