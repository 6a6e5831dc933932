/*
 * Walks the account screens end to end under Robolectric against the test server AppCase starts:
 * quick register, email login and auto login, binding a quick account to an email, editing name,
 * email and password, changing the avatar through gallery or camera and crop, sending feedback,
 * and logging out. Each test seeds accounts on the server and, when it starts signed in, the
 * login_info preferences, then drives screens with open and follow. Checks read toasts, login_info
 * keys and fresh server answers. Some tests point Util.INTERFACE_URL at a "/gone" path so that
 * requests fail.
 */
package cn.com.ixsator.sharepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.ixsator.sharepdf.Activity.BindAccountActivity;
import cn.com.ixsator.sharepdf.Activity.EditAccountActivity;
import cn.com.ixsator.sharepdf.Activity.FeedbackActivity;
import cn.com.ixsator.sharepdf.Activity.LoginActivity;
import cn.com.ixsator.sharepdf.Activity.MainActivity;
import cn.com.ixsator.sharepdf.Activity.PersonalActivity;
import cn.com.ixsator.sharepdf.Activity.SettingActivity;
import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppCase {

	@Test
	public void quickRegisterOpensTheMainScreenWithItsName() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.register);
		MainActivity main = follow(login, MainActivity.class);
		assertEquals("0", login("local_usertype"));
		assertFalse(login("local_id").isEmpty());
		awaitToast("文件列表更新成功");
		assertEquals(login("local_username"), text(main.getWindow().getDecorView(), R.id.person_name));
		// This holds only when the adapter reports exactly one item for the new account, which has
		// no files yet.
		assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount() - 1);
	}

	@Test
	public void loginStoresTheAccountAndOpensTheMainScreen() throws Exception {
		String id = account("ann@example.com", "secret", "Ann");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_email, "ann@example.com");
		type(login, R.id.login_password, "secret");
		click(login, R.id.login);
		MainActivity main = follow(login, MainActivity.class);
		assertEquals(id, login("local_id"));
		assertEquals("1", login("local_usertype"));
		assertEquals(Util.string2MD5("secret"), login("local_password"));
		assertEquals("", login("local_avatarUrl"));
		assertEquals("Ann", text(main.getWindow().getDecorView(), R.id.person_name));
	}

	@Test
	public void loginRefusesEmptyMalformedAndWrongEntries() throws Exception {
		account("ann@example.com", "secret", "Ann");
		LoginActivity login = open(LoginActivity.class);
		// Empty and malformed entries are refused at once, since their toasts are read straight
		// after the click; only the wrong password waits for the server, hence awaitToast.
		click(login, R.id.login);
		assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email, "ann@example");
		type(login, R.id.login_password, "secret");
		click(login, R.id.login);
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email, "ann@example.com");
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login);
		awaitToast("邮箱或密码错误");
		// A refused login stores no id and starts no screen.
		assertEquals("", login("local_id"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void autoLoginOpensTheMainScreenForBothKindsOfAccount() throws Exception {
		// A quick account signs in automatically from local_id and usertype "0" alone.
		remember("local_id", post("userAction", "action", "register").getString("id"));
		remember("local_usertype", "0");
		LoginActivity quick = open(LoginActivity.class);
		follow(quick, MainActivity.class);

		String id = account("ann@example.com", "secret", "Ann");
		remember("local_email", "ann@example.com");
		remember("local_password", Util.string2MD5("secret"));
		remember("local_usertype", "1");
		// For the registered account local_id is cleared first, so the id checked afterwards must
		// come from the login the screen sends with the remembered email and MD5 password.
		remember("local_id", "");
		LoginActivity registered = open(LoginActivity.class);
		assertEquals("ann@example.com", text(registered.getWindow().getDecorView(), R.id.login_email));
		follow(registered, MainActivity.class);
		assertEquals(id, login("local_id"));
	}

	private PersonalActivity personal(MainActivity main) {
		// Tapping person_info on the main screen leads to the personal screen.
		main.findViewById(R.id.person_info).performClick();
		return follow(main, PersonalActivity.class);
	}

	@Test
	public void personalScreenShowsTheAccountAndOffersAQuickAccountBinding() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		PersonalActivity registered = personal(main());
		assertEquals("Ann", text(registered.getWindow().getDecorView(), R.id.personal_username));
		assertEquals("ann@example.com", text(registered.getWindow().getDecorView(), R.id.personal_email));

		signInQuick();
		// With local_email cleared, the quick account has no email, and the personal screen offers
		// binding; the dialog's right button opens the binding screen and finishes this one.
		remember("local_email", "");
		PersonalActivity quick = personal(main());
		assertEquals(login("local_username"), text(quick.getWindow().getDecorView(), R.id.personal_username));
		tapDialog(R.id.dialog_bind_right_btn);
		follow(quick, BindAccountActivity.class);
		assertTrue(quick.isFinishing());
	}

	@Test
	public void bindingStoresTheEmailAndMakesTheAccountRegistered() throws Exception {
		String id = signInQuick();
		BindAccountActivity bind = open(BindAccountActivity.class);
		type(bind, R.id.bind_account_email, "bob@example.com");
		type(bind, R.id.bind_account_password, "pw");
		type(bind, R.id.bind_account_password_again, "pw");
		click(bind, R.id.bind_account_buttonRight);
		await(bind::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("bob@example.com", login("local_email"));
		assertEquals(Util.string2MD5("pw"), login("local_password"));
		assertEquals("1", login("local_usertype"));
		// Binding attaches the email to the existing quick account: a server login with it answers
		// the same id, and the stored usertype becomes "1".
		assertEquals(id, serverLogin("bob@example.com", "pw").getString("id"));
	}

	@Test
	public void bindingRefusesBadEntriesAndAnEmailHeldElsewhere() throws Exception {
		account("ann@example.com", "secret", "Ann");
		signInQuick();
		BindAccountActivity bind = open(BindAccountActivity.class);
		click(bind, R.id.bind_account_buttonRight);
		assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bind_account_email, "bob@");
		type(bind, R.id.bind_account_password, "pw");
		click(bind, R.id.bind_account_buttonRight);
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bind_account_email, "ann@example.com");
		type(bind, R.id.bind_account_password_again, "px");
		click(bind, R.id.bind_account_buttonRight);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.bind_account_password_again, "pw");
		click(bind, R.id.bind_account_buttonRight);
		awaitToast("该邮箱已被使用");
		// With the interface at "/gone" the request fails, and the account must stay quick with
		// the screen still open.
		Util.INTERFACE_URL = server.url() + "/gone";
		type(bind, R.id.bind_account_email, "bob@example.com");
		click(bind, R.id.bind_account_buttonRight);
		awaitToast("绑定失败，未知错误");
		assertEquals("0", login("local_usertype"));
		assertFalse(bind.isFinishing());
	}

	private EditAccountActivity edit(PersonalActivity personal, int row) {
		// Taps one row of the personal screen and opens the edit screen it starts; the tests then
		// fill in the fields that row edits.
		personal.findViewById(row).performClick();
		return follow(personal, EditAccountActivity.class);
	}

	@Test
	public void editedNameIsSavedAndShownOnThePersonalAndMainScreens() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		PersonalActivity personal = personal(main);
		EditAccountActivity edit = edit(personal, R.id.personal_username_layout);
		type(edit, R.id.edit_account_username, "Anna");
		click(edit, R.id.edit_account_buttonRight);
		await(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// back only pauses and resumes the covered screens; after that both show Anna, and so does
		// the server's login answer.
		back(personal);
		assertEquals("Anna", text(personal.getWindow().getDecorView(), R.id.personal_username));
		back(main);
		assertEquals("Anna", text(main.getWindow().getDecorView(), R.id.person_name));
		assertEquals("Anna", serverLogin("ann@example.com", "secret").getString("username"));
	}

	@Test
	public void editedEmailAndPasswordAreSavedOnTheServer() throws Exception {
		// The email edit and the password edit run in turn from one personal screen; the final
		// server login with both new entries answers the original id.
		String id = signIn("ann@example.com", "secret", "Ann");
		PersonalActivity personal = personal(main());
		EditAccountActivity email = edit(personal, R.id.personal_email_layout);
		type(email, R.id.edit_account_email, "anna@example.com");
		click(email, R.id.edit_account_buttonRight);
		await(email::isFinishing);
		assertEquals("anna@example.com", login("local_email"));

		EditAccountActivity password = edit(personal, R.id.personal_password_layout);
		type(password, R.id.edit_account_password_old, "secret");
		type(password, R.id.edit_account_password_new, "newer");
		type(password, R.id.edit_account_password_new_again, "newer");
		click(password, R.id.edit_account_buttonRight);
		await(password::isFinishing);
		assertEquals(Util.string2MD5("newer"), login("local_password"));
		assertEquals(id, serverLogin("anna@example.com", "newer").getString("id"));
	}

	@Test
	public void editRefusesBadEntriesAndAnEmailHeldElsewhere() throws Exception {
		account("bob@example.com", "pw", "Bob");
		signIn("ann@example.com", "secret", "Ann");
		PersonalActivity personal = personal(main());
		EditAccountActivity name = edit(personal, R.id.personal_username_layout);
		// An empty name and an empty email are refused at once; a taken email needs the server and
		// leaves local_email unchanged.
		click(name, R.id.edit_account_buttonRight);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		EditAccountActivity email = edit(personal, R.id.personal_email_layout);
		click(email, R.id.edit_account_buttonRight);
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		type(email, R.id.edit_account_email, "bob.example.com");
		click(email, R.id.edit_account_buttonRight);
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		type(email, R.id.edit_account_email, "bob@example.com");
		click(email, R.id.edit_account_buttonRight);
		awaitToast("该邮箱已被使用");
		assertEquals("ann@example.com", login("local_email"));

		EditAccountActivity password = edit(personal, R.id.personal_password_layout);
		click(password, R.id.edit_account_buttonRight);
		assertEquals("请输入旧密码以及新密码", ShadowToast.getTextOfLatestToast());
		type(password, R.id.edit_account_password_old, "guess");
		type(password, R.id.edit_account_password_new, "newer");
		type(password, R.id.edit_account_password_new_again, "newer");
		click(password, R.id.edit_account_buttonRight);
		// The wrong old password's toast is read straight after the click, not awaited, and the
		// stored MD5 stays that of secret throughout.
		assertEquals("旧密码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		type(password, R.id.edit_account_password_old, "secret");
		type(password, R.id.edit_account_password_new_again, "newest");
		click(password, R.id.edit_account_buttonRight);
		assertEquals("新密码两次输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(Util.string2MD5("secret"), login("local_password"));
	}

	/** The crop app answers with the cropped picture as its "data" extra. */
	private static void answerCrop(PersonalActivity personal, Uri expected) {
		// The crop request must carry the CROP action and the picture chosen earlier; the answer
		// it gets is a 160 by 160 red bitmap.
		Intent crop = shadowOf(personal).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(expected, crop.getData());
		Bitmap picture = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
	}

	@Test
	public void newAvatarIsUploadedAndShownOnTheMainScreen() throws Exception {
		String id = signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		PersonalActivity personal = personal(main);
		// The intent main started for a result is taken before going on, so the personal screen's
		// result can later be handed back to main as the system would.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		personal.findViewById(R.id.avatar).performClick();
		tapDialog(R.id.select_gallary);
		Intent gallery = shadowOf(personal).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(personal).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		answerCrop(personal, picked);
		awaitToast("上传头像成功");
		// The upload stores avatar/<id>.png as the avatar URL and sets result code 1; once main
		// receives that result, its avatar is redrawn as a rounded drawable.
		assertEquals("avatar/" + id + ".png", login("local_avatarUrl"));
		assertEquals(1, shadowOf(personal).getResultCode());

		click(personal, R.id.personal_buttonLeft);
		shadowOf(main).receiveResult(opened, shadowOf(personal).getResultCode(),
				shadowOf(personal).getResultIntent());
		ImageView avatar = main.findViewById(R.id.person_avatar);
		await(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
	}

	@Test
	public void cameraPictureGoesToCropAndACancelOrAnEmptyCropStopsThere() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		PersonalActivity personal = personal(main());
		personal.findViewById(R.id.avatar).performClick();
		tapDialog(R.id.select_picture);
		Intent camera = shadowOf(personal).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera answers with no intent, yet the crop must still open on the EXTRA_OUTPUT uri
		// the capture request named.
		shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(personal).getNextStartedActivity();
		assertEquals(output, crop.getData());
		// A cancelled crop, then one with no "data" extra, both end the flow: nothing more starts
		// and no avatar URL is saved.
		shadowOf(personal).receiveResult(crop, Activity.RESULT_CANCELED, null);
		shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("uri", output));
		assertNull(shadowOf(personal).getNextStartedActivity());
		assertEquals("", login("local_avatarUrl"));
	}

	@Test
	public void feedbackFromTheSettingsReachesTheServer() throws Exception {
		String id = signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		// Drawer item 1 opens the settings; an empty feedback is refused at once, and a failing
		// request keeps the screen open.
		menu(main, 1);
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting, R.id.setting_feedback);
		FeedbackActivity feedback = follow(setting, FeedbackActivity.class);
		click(feedback, R.id.feedback_buttonRight);
		assertEquals("反馈信息为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_edittext, "很好用");
		Util.INTERFACE_URL = server.url() + "/gone";
		click(feedback, R.id.feedback_buttonRight);
		awaitToast("上传反馈信息失败，请稍后再试。");
		assertFalse(feedback.isFinishing());
		Util.INTERFACE_URL = server.url() + "/interface";
		click(feedback, R.id.feedback_buttonRight);
		await(feedback::isFinishing);
		awaitToast("我们已经收到您的反馈信息，感谢您的支持！");
		// Once the interface path is restored, the server records the feedback as the user id
		// followed by the text.
		assertEquals(id, server.feedback.get(0)[0]);
		assertEquals("很好用", server.feedback.get(0)[1]);
	}

	@Test
	public void quickAccountLogoutWarnsOfDataLoss() throws Exception {
		signInQuick();
		MainActivity main = main();
		// For a quick account, drawer item 3 warns of data loss: the right button offers binding
		// without logging out, and the left one clears local_id and returns to login.
		menu(main, 3);
		assertEquals("注销后数据丢失！", dialogText(R.id.dialog_bind_title));
		tapDialog(R.id.dialog_bind_right_btn);
		follow(main, BindAccountActivity.class);
		assertEquals("0", login("local_usertype"));

		menu(main, 3);
		tapDialog(R.id.dialog_bind_left_btn);
		follow(main, LoginActivity.class);
		assertEquals("", login("local_id"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void registeredAccountLogsOutOnTheSecondTap() throws Exception {
		signIn("ann@example.com", "secret", "Ann");
		MainActivity main = main();
		// A registered account needs two taps on item 3: the first only shows a toast and keeps
		// the usertype, the second clears local_id and returns to login.
		menu(main, 3);
		assertEquals("再点击一次注销", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("1", login("local_usertype"));
		menu(main, 3);
		follow(main, LoginActivity.class);
		assertEquals("", login("local_id"));
		assertTrue(main.isFinishing());
	}
}
