package cn.com.ixsator.sharepdf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import cn.com.ixsator.sharepdf.Activity.LoginActivity;

import com.example.sharepdf.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppCase {

	@Test
	public void launcherOpensTheLoginScreen() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = open(LoginActivity.class, launch);
		assertEquals("快速注册", text(login.getWindow().getDecorView(), R.id.register));
	}
}
