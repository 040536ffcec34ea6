/*
 * Tests MainActivity, the portal screen that shows server pages in a WebView with a JavaScript
 * bridge named myObj. page() fetches that bridge so tests can call its methods as a page would.
 * Answers come back as javascript:cli_sendData(...) loads, which lastUrl reads after idling the
 * main looper. The cases cover the start URL built from the saved user or a url extra, the screens
 * the bridge opens, where bridge files may go, dialogs and links, the back key, and the theme that
 * theme.txt chooses.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.JsResult;

import java.io.File;

import net.dingd.vpn.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class PortalTest extends AppTest {
	static MainActivity portal(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity.JavaScriptObject page(MainActivity activity) {
		return (MainActivity.JavaScriptObject) shadowOf(activity.webview).getJavascriptInterface("myObj");
	}

	static String lastUrl(MainActivity activity) {
		// Runs anything queued on the main thread first, so the latest load is in place.
		ShadowLooper.idleMainLooper();
		return shadowOf(activity.webview).getLastLoadedUrl();
	}

	static String base64(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	@Test
	public void pageCarriesTheSavedUserOrTheUrlExtra() throws Exception {
		// With no saved user, only the app_key goes on the start URL.
		assertTrue(lastUrl(portal(new Intent())).endsWith("/app_api/api.php?app_key=" + base.app_key));
		new Modclass().writeFile(RuntimeEnvironment.getApplication(), "userinfo.txt", "hank\np&w\n1\n2026-01-01\n0", "");
		String user = "username=hank&password=p%26w&app_key=" + base.app_key;
		// With a saved user, its first two lines go on as username and password, encoded: p&w is
		// sent as p%26w.
		assertTrue(lastUrl(portal(new Intent())).endsWith("/app_api/api.php?" + user));
		assertEquals("http://h/p?a=1&" + user, lastUrl(portal(new Intent().putExtra("url", "http://h/p?a=1&"))));
		assertEquals("http://h/p?" + user, lastUrl(portal(new Intent().putExtra("url", "http://h/p"))));
	}

	@Test
	public void bridgeOpensTheScreens() throws Exception {
		MainActivity activity = portal(new Intent());
		page(activity).goUpdate();
		nextActivity(update.class);
		page(activity).goLogin();
		nextActivity(Main2Activity.class);
		assertFalse(activity.isFinishing());
		page(activity).login2Client("ivy", "pw", "1");
		// The third argument is not part of the reload extra; only the name and password are.
		assertEquals("ivy\npw", nextActivity(OpenVPNClient.class).getStringExtra("reload"));
		assertTrue(activity.isFinishing());
		MainActivity other = portal(new Intent());
		page(other).goClient();
		nextActivity(OpenVPNClient.class);
		assertTrue(other.isFinishing());
		MainActivity closed = portal(new Intent());
		page(closed).colsePage();
		assertTrue(closed.isFinishing());
	}

	@Test
	public void bridgeFilesStayInsideTheFilesFolder() throws Exception {
		MainActivity activity = portal(new Intent());
		page(activity).writeFile("a.txt", base64("it's"), "sub");
		assertEquals("javascript:cli_sendData('success','file_w','写入成功')", lastUrl(activity));
		page(activity).readFile(file("sub/a.txt").getAbsolutePath());
		// Content comes back in double quotes, so the apostrophe in it's does not end the string.
		assertEquals("javascript:cli_sendData('success','file',\"it's\")", lastUrl(activity));
		page(activity).readFile(file("sub/none.txt").getAbsolutePath());
		assertEquals("javascript:cli_sendData('error','file','')", lastUrl(activity));
		// A path outside the files folder gets the same answer as a missing file.
		page(activity).readFile("/etc/passwd");
		assertEquals("javascript:cli_sendData('error','file','')", lastUrl(activity));
		page(activity).writeFile("b.txt", base64("x"), "../..");
		assertEquals("javascript:cli_sendData('error','file_w','写入失败')", lastUrl(activity));
		// file("") is the files folder; its grandparent is where ../.. would have put b.txt.
		assertFalse(new File(file("").getParentFile().getParentFile(), "b.txt").exists());
	}

	@Test
	public void dialogsLinksAndTheBackKey() throws Exception {
		MainActivity activity = portal(new Intent());
		ShadowWebView web = shadowOf(activity.webview);
		boolean[] answered = new boolean[1];
		JsResult result = new JsResult(r -> answered[0] = true);
		web.getWebChromeClient().onJsAlert(activity.webview, "", "余额不足", result);
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(answered[0]);
		web.getWebChromeClient().onJsConfirm(activity.webview, "", "确定退出？", result);
		assertEquals("询问", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertTrue(shadowOf(result).wasCancelled());
		web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, "mqqwpa://im/chat");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("mqqwpa://im/chat"), intent.getData());
		// With activity checking on, a link that no installed app can open must still return true
		// rather than throw.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, "weixin://dl/chat"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, "http://h/next");
		// A plain http link to another site is handed to another app as ACTION_VIEW.
		assertEquals(Uri.parse("http://h/next"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, "http://app.service.example/app_api/next");
		// This link is recorded in localurl instead of being handed out.
		assertEquals("http://app.service.example/app_api/next", activity.localurl);
		web.setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With no history, the back key closes the screen.
		assertTrue(activity.isFinishing());
	}

	static int background(Class<? extends android.app.Activity> screen) {
		TypedValue value = new TypedValue();
		// With resolveRefs false, value.data keeps the reference itself, so it can be compared
		// with the color ids below.
		Robolectric.buildActivity(screen).setup().get().getTheme().resolveAttribute(android.R.attr.windowBackground, value, false);
		return value.data;
	}

	@Test
	public void themeFileChoosesTheTheme() throws Exception {
		MainActivity activity = portal(new Intent());
		assertEquals(R.color.default_bg, background(reg.class));
		// Written through the bridge with folder "", so theme.txt sits directly in the files
		// folder.
		page(activity).writeFile("theme.txt", base64("theme_2"), "");
		assertEquals(R.color.theme2_bg, background(Main2Activity.class));
		page(activity).writeFile("theme.txt", base64("theme_3"), "");
		assertEquals(R.color.theme3_bg, background(OpenVPNClient.class));
		// An unknown theme name falls back to the default background.
		page(activity).writeFile("theme.txt", base64("theme_9"), "");
		assertEquals(R.color.default_bg, background(MainActivity.class));
	}
}
