/*
 * Tests the connection screen with the saved user frank/pw, written before each test. A profile is
 * installed the way the portal page does it, through the myObj bridge. The test then checks that
 * connecting shows the first remote line as HOST:PORT and that a second click disconnects. It also
 * covers a missing profile, the reload extra and the portal button.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import net.dingd.vpn.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ClientTest extends AppTest {
	@Before
	public void saveUser() throws Exception {
		new Modclass().writeFile(RuntimeEnvironment.getApplication(), "userinfo.txt", "frank\npw", "");
	}

	static OpenVPNClient client() {
		return Robolectric.buildActivity(OpenVPNClient.class).setup().get();
	}

	@Test
	public void installedProfileConnectsAndDisconnects() throws Exception {
		MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.JavaScriptObject page = (MainActivity.JavaScriptObject) shadowOf(portal.webview).getJavascriptInterface("myObj");
		String profile = "client\ndev tun\nremote vpn1.example.net 1194\nremote vpn2.example.net 443\n";
		// The bridge takes the content base64-encoded, plus a folder under the files folder, here
		// conf.
		page.writeFile("line1.ovpn", Base64.encodeToString(profile.getBytes(), Base64.DEFAULT), "conf");
		page.installPro("conf/line1.ovpn");
		OpenVPNClient activity = client();
		activity.connect.performClick();
		// Only the first remote line counts: vpn1.example.net 1194 becomes vpn1.example.net:1194,
		// and the vpn2 line is ignored.
		assertEquals("已连接 vpn1.example.net:1194", activity.server.getText().toString());
		assertEquals("断开连接", activity.connect.getText().toString());
		activity.connect.performClick();
		assertEquals("未连接", activity.server.getText().toString());
		assertEquals("连接", activity.connect.getText().toString());
		// Checks only that the raw disconnect sound resource is present and not empty.
		assertTrue(activity.getResources().openRawResource(R.raw.disconnect).available() > 0);
	}

	@Test
	public void noProfileConnectsNothing() {
		OpenVPNClient activity = client();
		activity.connect.performClick();
		assertEquals("请先安装线路配置文件！", ShadowToast.getTextOfLatestToast());
		assertNull(activity.remote);
		assertEquals("连接", activity.connect.getText().toString());
	}

	@Test
	public void reloadExtraBecomesTheSavedUser() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenVPNClient.class).putExtra("reload", "gina\npw2");
		Robolectric.buildActivity(OpenVPNClient.class, intent).setup();
		// The extra is saved exactly as given, replacing frank's record.
		assertEquals("gina\npw2", read("userinfo.txt"));
	}

	@Test
	public void portalButtonOpensThePortal() throws Exception {
		client().portal.performClick();
		assertNull(nextActivity(MainActivity.class).getExtras());
	}
}
