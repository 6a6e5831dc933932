package cn.com.ixsator.sharepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.ixsator.sharepdf.Activity.LoginActivity;
import cn.com.ixsator.sharepdf.Activity.MainActivity;
import cn.com.ixsator.sharepdf.Utils.Util;

import com.example.sharepdf.R;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppCase {

	private static void remember(String key, String value) {
		Util.saveData(RuntimeEnvironment.getApplication(), "login_info", key, value);
	}

	@Test
	public void quickRegisterOpensTheMainScreenWithItsName() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.register);
		MainActivity main = follow(login, MainActivity.class);
		assertEquals("0", login("local_usertype"));
		assertEquals(false, login("local_id").isEmpty());
		await(() -> "文件列表更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(login("local_username"), text(main.getWindow().getDecorView(), R.id.person_name));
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
		assertEquals("secret", login("local_password"));
		assertEquals("", login("local_avatarUrl"));
		assertEquals("Ann", text(main.getWindow().getDecorView(), R.id.person_name));
	}

	@Test
	public void loginRefusesEmptyMalformedAndWrongEntries() throws Exception {
		account("ann@example.com", "secret", "Ann");
		LoginActivity login = open(LoginActivity.class);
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
		assertEquals("", login("local_id"));
		assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void autoLoginOpensTheMainScreenForBothKindsOfAccount() throws Exception {
		remember("local_id", post("userAction", "action", "register").getString("id"));
		remember("local_usertype", "0");
		LoginActivity quick = open(LoginActivity.class);
		follow(quick, MainActivity.class);

		String id = account("ann@example.com", "secret", "Ann");
		remember("local_email", "ann@example.com");
		remember("local_password", "secret");
		remember("local_usertype", "1");
		remember("local_id", "");
		LoginActivity registered = open(LoginActivity.class);
		assertEquals("ann@example.com", text(registered.getWindow().getDecorView(), R.id.login_email));
		follow(registered, MainActivity.class);
		assertEquals(id, login("local_id"));
	}
}
