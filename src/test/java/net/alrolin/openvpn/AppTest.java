/*
 * Base for the Robolectric tests: before each test it starts a fresh Backend and points base at
 * it, and it stops the Backend afterwards. The app sends its requests on worker threads and
 * reports back through the main looper, so waitFor alternately idles that looper and polls a
 * condition. nextActivity and the file helpers build on waitFor and on the app's files folder.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.alrolin.openvpn.stub.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** Runs each test against its own stand-in backend, with base pointed at it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public abstract class AppTest {
	Backend backend;

	@Before
	public void startBackend() throws IOException {
		backend = new Backend();
		base.web = backend.web();
		// app_path was built from the old web when base loaded, so it must be rebuilt here.
		base.app_path = base.web + "app_api/";
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Lets the main looper and its clock run until the value is there (the app's requests run on threads). */
	static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// At most 500 rounds, each advancing the looper clock 100 ms and sleeping 20 ms: about 10
		// s of real time before the test fails.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			T v = value.get();
			// Boolean.FALSE counts as not yet, so a boolean condition can be waited on.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	static Intent nextActivity(Class<?> expected) throws InterruptedException {
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static String read(String name) {
		return new Modclass().readFile(file(name).getAbsolutePath());
	}

	/** Registers a user on the stand-in as reg does, reading the code off its captcha. */
	void register(String user, String pass) throws IOException {
		// Fetching the captcha for rand t makes the backend keep a code under t; the form below is
		// not encoded, so user and pass must avoid & and =.
		new URL(base.app_path + "check_code.php?rand=t").openStream().close();
		String p = "username=" + user + "&pass=" + pass + "&rand=t&code=" + backend.code("t");
		assertEquals("success", new Modclass().getHttp(base.app_path + "api.php?act=app_reg", p).trim());
	}
}
