/*
 * Tests the register and login screens against the test backend. fill and login drive the screens'
 * fields and buttons directly. Results that depend on a request are awaited through waitFor or
 * nextActivity, because the screens send on worker threads. The cases cover registering and then
 * logging in, reloading the captcha and entering a wrong code, a wrong password, the checks made
 * before any request is sent, and the buttons that link the two screens.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	static void fill(reg activity, String user, String pass, String pass2, String code) {
		activity.reg_username.setText(user);
		activity.reg_password.setText(pass);
		activity.reg_pass_check.setText(pass2);
		activity.check_code.setText(code);
	}

	/**
	 * The click only starts the request; callers wait for its result.
	 */
	static Main2Activity login(Intent intent, String user, String pass) {
		Main2Activity activity = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
		activity.login_username.setText(user);
		activity.login_password.setText(pass);
		activity.login_btn.performClick();
		return activity;
	}

	@Test
	public void registerThenLogIn() throws Exception {
		reg activity = Robolectric.buildActivity(reg.class).setup().get();
		assertNotNull(((ImageView) activity.findViewById(net.dingd.vpn.R.id.check_code_img)).getDrawable());
		// The password holds &, so the login further down shows that it survives form encoding;
		// the code is read from the backend for the rand this screen asked for.
		fill(activity, "bob", "pw&1", "pw&1", backend.code(activity.rand));
		activity.reg_right.performClick();
		Intent toLogin = nextActivity(Main2Activity.class);
		assertEquals("注册成功 请登录！", ShadowToast.getTextOfLatestToast());
		// The backend already accepts bob when sent pw%261, the encoded form of pw&1.
		assertTrue(new Modclass().getHttp(base.app_path + "api.php?act=login_check", "username=bob&pass=pw%261").startsWith("success"));
		Main2Activity logged = login(toLogin, "bob", "pw&1");
		nextActivity(OpenVPNClient.class);
		assertTrue(logged.isFinishing());
		// 1 is bob's user number: the first user on a fresh backend.
		assertTrue(read("userinfo.txt").startsWith("bob\npw&1\n1\n"));
	}

	@Test
	public void captchaReloadsAndAWrongCodeIsRefused() throws Exception {
		reg activity = Robolectric.buildActivity(reg.class).setup().get();
		String first = activity.rand;
		activity.reloadCheck(null);
		assertNotEquals(first, activity.rand);
		assertNotNull(backend.code(activity.rand));
		fill(activity, "carol", "pw", "pw", "wrong");
		activity.reg_right.performClick();
		// Read before waitFor runs the looper, while the request is still out.
		assertEquals("正在注册中...", activity.reg_right.getText().toString());
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("注册", activity.reg_right.getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wrongPasswordFailsLogin() throws Exception {
		register("dave", "right");
		Main2Activity activity = login(new Intent(), "dave", "wrong");
		waitFor(() -> "登录失败 请检查用户名和密码！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login writes no userinfo.txt and keeps the screen open.
		assertFalse(file("userinfo.txt").exists());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyFieldsAndDifferentPasswordsSendNothing() {
		reg activity = Robolectric.buildActivity(reg.class).setup().get();
		fill(activity, "erin", "", "", "");
		activity.reg_right.performClick();
		assertEquals("用户名和密码不能为空！", ShadowToast.getTextOfLatestToast());
		fill(activity, "erin", "a", "b", "");
		activity.reg_right.performClick();
		assertEquals("两次密码不一致请重新输入！", ShadowToast.getTextOfLatestToast());
		assertEquals("注册", activity.reg_right.getText().toString());
		// An empty username is refused before a thread starts, so there is nothing to wait for.
		login(new Intent(), "", "pw");
		assertEquals("用户名和密码不能为空！", ShadowToast.getTextOfLatestToast());
		// None of these clicks started another screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loginAndRegisterScreensLeadToEachOther() throws Exception {
		Main2Activity login = Robolectric.buildActivity(Main2Activity.class).setup().get();
		login.reg_btn.performClick();
		nextActivity(reg.class);
		assertTrue(login.isFinishing());
		reg activity = Robolectric.buildActivity(reg.class).setup().get();
		activity.back_login.performClick();
		nextActivity(Main2Activity.class);
		assertTrue(activity.isFinishing());
	}
}
