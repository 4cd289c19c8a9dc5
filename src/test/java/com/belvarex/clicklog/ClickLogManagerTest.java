/*
 * Robolectric tests for click logging. ClickLogManager counts clicks per action in memory, and
 * saveClickLogToFile writes one JSON line per entry into the log directory under the cache. The
 * upload methods send the counters and a log file to the server named by the server_url
 * preference, which here is a local StubServer. getInstance must receive the context before the
 * static edit and save methods are used. deleteAllLogs clears the counters afterwards.
 */
package com.belvarex.clicklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvarex.api.SipProfile;
import com.belvarex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClickLogManagerTest {

	/** The singletons keep the first Context they get; each test has its own application. */
	@Before
	public void forgetTheContextOfEarlierTests() throws Exception {
		// Field.set with a null target works only on static fields. Each named field that a class
		// lacks is skipped, so one list serves both classes.
		for (Class<?> c : new Class<?>[] { ClickLogManager.class, ClickLogUploader.class }) {
			for (String name : new String[] { "clickLogManager", "instance", "context" }) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					f.set(null, null);
				} catch (NoSuchFieldException e) {
					// not a field of this class
				}
			}
		}
	}

	@Test
	public void countsClicksAndWritesOneJsonLinePerEntry() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The account row supplies the extensionId "1001" that every saved entry carries (203).
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", "1001");
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);

		ClickLogManager.getInstance(context);
		ClickLogManager.editClickLog(ClickLogManager.DIAL_PAD);
		ClickLogManager.editClickLog(ClickLogManager.DIAL_PAD);
		ClickLogManager.editClickLog(ClickLogManager.LOCAL_CALL_NUM);
		ClickLogManager.editClickLogOperateTime();
		ClickLogManager.editInfoLog("time:5;env:wifi;phone_number:555", ClickLogManager.WEB_CALL_LOG);

		// DIAL_PAD is counted twice and the map holds two keys. The file written from it has two
		// lines: Dial_pad, and the Web_Call info entry with count 1.
		Map<String, Integer> counts = ClickLogManager.getClickLogMap();
		assertEquals(2, counts.size());
		assertEquals(2, (int) counts.get(ClickLogManager.DIAL_PAD));

		// The returned file is the one just written, so its parent is the log directory.
		File file = ClickLogManager.saveClickLogToFile(counts);
		assertTrue(file.getParentFile().equals(new File(context.getCacheDir(), "log")));
		// the *_NUM counter is left out of the file
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		JSONObject dial = new JSONObject(lines.get(0));
		assertEquals("Dial_pad", dial.getString("action"));
		assertEquals("拨号页面", dial.getString("actionName"));
		assertEquals("2", dial.getString("count"));
		assertEquals(TimeUtil.getTimeOfYMD(), dial.getString("clickTime"));
		assertEquals("1001", dial.getString("extensionId"));
		// Every line also carries the fixed appKey and logType "File" next to the action fields.
		assertEquals("39576270", dial.getString("appKey"));
		assertEquals("File", dial.getString("logType"));
		JSONObject call = new JSONObject(lines.get(1));
		assertEquals("Web_Call", call.getString("action"));
		assertEquals("1", call.getString("count"));
		assertEquals("time:5;env:wifi;phone_number:555", call.getString("info"));

		ClickLogManager.deleteAllLogs();
		assertTrue(ClickLogManager.getClickLogMap().isEmpty());
	}

	/**
	 * Polls up to 100 times, 50 ms apart, for about 5 s. It idles the main looper so that upload
	 * callbacks posted there run. It stops once the server holds at least the given number of
	 * entries and the log directory is back to at most one file.
	 */
	private static void waitFor(StubServer server, int lines, File dir) throws InterruptedException {
		for (int i = 0; i < 100 && (server.clickLog().size() < lines || dir.list().length > 1); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void uploadsTheCountersAndTheLogFileWhichGoesOnceTheServerHasIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StubServer server = new StubServer();
		// start(0) binds a free port and returns it, and the preference points the uploads at that
		// port.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("server_url", "http://127.0.0.1:" + server.start(0) + "/api").commit();
		try {
			ClickLogManager.getInstance(context);
			ClickLogManager.editClickLog(ClickLogManager.SHARE);
			ClickLogManager.editClickLogOperateTime();
			// a file written before stays: only the uploaded one goes
			File dir = ClickLogManager.saveClickLogToFile(ClickLogManager.getClickLogMap()).getParentFile();
			// The counters go first, so the server's first entry is the SHARE counter with today's
			// date.
			ClickLogManager.uploadClickLogItems();
			waitFor(server, 1, dir);
			JSONObject counter = new JSONObject(server.clickLog().get(0));
			assertEquals("分享", counter.getString("actionName"));
			assertEquals("1", counter.getString("count"));
			assertEquals(TimeUtil.getTimeOfYMD(), counter.getString("clickTime"));

			ClickLogManager.uploadclickLogFile();
			// Waiting for the directory to drop back to one file means the file written for this
			// upload was removed once the server accepted it.
			waitFor(server, 2, dir);
			assertEquals("File", new JSONObject(server.clickLog().get(1)).getString("logType"));
			assertEquals(1, dir.list().length);
		} finally {
			// The finally block runs even when an assertion fails, so the counters are cleared and
			// the port is freed.
			ClickLogManager.deleteAllLogs();
			server.stop();
		}
	}
}
