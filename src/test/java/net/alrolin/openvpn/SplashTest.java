/*
 * Tests splash, the launch screen; dialog() renders the latest AlertDialog as title: message.
 * start launches splash as Android would and expects the licence-failure dialog. The other cases
 * call getData directly and check where it leads. With no saved user it opens login. With a saved
 * user it logs in, rewrites userinfo.txt, opens the client and shows the ad image. When the
 * backend is down it shows a server error dialog.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import net.dingd.vpn.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends AppTest {
	static String dialog() {
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return shown.getTitle() + ": " + shown.getMessage();
	}

	/** The start command: splash launched as Android would; with no key it refuses the licence. */
	@Test
	public void start() {
		Robolectric.buildActivity(splash.class).setup();
		System.out.println("splash shows the dialog " + dialog());
		assertTrue(dialog().startsWith("授权失败: "));
	}

	@Test
	public void noSavedUserOpensLoginAfterTwoSeconds() throws Exception {
		splash activity = Robolectric.buildActivity(splash.class).setup().get();
		activity.getData();
		nextActivity(Main2Activity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedUserIsLoggedInAndSeesTheAd() throws Exception {
		register("alice", "secret");
		// Only the name and password are saved; getData's login fills in the rest, starting with
		// user number 1.
		new Modclass().writeFile(RuntimeEnvironment.getApplication(), "userinfo.txt", "alice\nsecret", "");
		splash activity = Robolectric.buildActivity(splash.class).setup().get();
		activity.getData();
		nextActivity(OpenVPNClient.class);
		assertTrue(read("userinfo.txt").startsWith("alice\nsecret\n1\n"));
		ImageView ad = activity.findViewById(R.id.netpics);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
	}

	@Test
	public void backendDownShowsTheServerError() throws Exception {
		// Stopped before the screen is built, so every request fails.
		backend.stop();
		splash activity = Robolectric.buildActivity(splash.class).setup().get();
		activity.getData();
		waitFor(() -> dialog().startsWith("服务器响应失败"));
	}
}
