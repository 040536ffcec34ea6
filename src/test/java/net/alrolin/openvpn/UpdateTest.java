/*
 * Tests the update screen: check() opens it and presses the check button, whose answer arrives
 * through the looper, so toast() and waitFor poll for the result. The backend's release record
 * decides the outcome. A versionCode above the app's 1 shows the news box, and the download button
 * then queues one DownloadManager request into the app's external Downloads folder. An equal code
 * reports the app up to date, and no JSON at all reports a format error.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
	static ActivityController<update> check() {
		ActivityController<update> screen = Robolectric.buildActivity(update.class).setup();
		screen.get().start_check.performClick();
		return screen;
	}

	static void toast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerReleaseIsOfferedAndDownloaded() throws Exception {
		backend.release(2, backend.web() + "dd.apk", "修复了断线问题");
		ActivityController<update> screen = check();
		update activity = screen.get();
		// The label shows versionName(versionCode), here 1.0(1).
		assertEquals("1.0(1)", activity.version.getText().toString());
		waitFor(() -> activity.newbox.getVisibility() == View.VISIBLE);
		assertEquals("修复了断线问题", activity.new_version.getText().toString());

		activity.download.performClick();
		Context app = RuntimeEnvironment.getApplication();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		Cursor queued = manager.query(new DownloadManager.Query());
		queued.moveToFirst();
		// The id of the queued row is what the completion broadcast must carry.
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertEquals(backend.web() + "dd.apk", shadowOf(request).getUri().toString());
		File target = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dd.apk");
		assertEquals(target.getAbsolutePath(), shadowOf(request).getDestination().getPath());

		// the screen is re-created (turned) while the download runs; the finished file is no package signed like the app
		screen.recreate();
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		// After recreation exactly one receiver listens, so the finished download is handled once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
		app.sendBroadcast(done);
		toast("安装包签名校验失败");
		// A failed signature check starts no installer.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sameVersionOrNoJsonIsNoUpdate() throws Exception {
		backend.release(1, backend.web() + "dd.apk", "");
		update same = check().get();
		toast("您当前已经是最新版本啦!");
		assertEquals(View.GONE, same.newbox.getVisibility());
		// With the backend down, the check gets no JSON.
		backend.stop();
		check();
		toast("数据格式错误请重新再试");
	}
}
