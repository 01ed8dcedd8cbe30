/*
 * Tests DownloadThread's version helpers against the files served from stubs/server. Setup
 * launches AppActivity and waits for status 1. It then makes a second DownloadThread that is never
 * started and calls its methods directly. The tests steer the helpers by writing manifests and
 * partial so files under files/new_version.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {
	private static final String MAIN_URL = "https://game-host.example/main/version.manifest";
	private static final String NEXT_URL = "https://game-host.example/next/version.manifest";

	private UpdateServer m_server;
	private AppActivity m_activity;
	private DownloadThread m_thread;
	private File m_newVersionDir;

	@Before
	public void launch() throws Exception {
		m_server = new UpdateServer(new File("stubs/server"));
		m_activity = Launch.launch();
		Launch.waitFor(() -> m_activity.m_iAppStatus == 1);
		m_thread = new DownloadThread(m_activity, AppActivity.CHANNEL);
		m_newVersionDir = new File(m_activity.getFilesDir(), "new_version");
	}

	@After
	public void stopServer() {
		m_server.stop();
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	@Test
	public void compareVersionAndGetValueByKey() {
		// The comparison is numeric, not textual, so "10" comes after "9". A value that is not a
		// number gives -2.
		assertEquals(1, m_thread.compareVersion("10", "9"));
		assertEquals(0, m_thread.compareVersion("10", "10"));
		assertEquals(-1, m_thread.compareVersion("9", "10"));
		assertEquals(-2, m_thread.compareVersion("9", "x"));

		// Returns the quoted text after the key and its colon, ignoring spaces, tab, comma and
		// CRLF around it. A missing key gives null, and an empty value gives an empty string, not
		// null.
		assertEquals("100", m_thread.getValueByKey("\t\"version\" : \"100\",\r\n", "\"version\""));
		assertNull(m_thread.getValueByKey("\"mainVersion\": \"1\"", "\"version\""));
		assertEquals("", m_thread.getValueByKey("\"version\": \"\",", "\"version\""));
	}

	@Test
	public void remoteVersionFileUrlAndPackageNeed() throws Exception {
		// no downloaded manifest: the asset's values
		assertEquals(MAIN_URL, m_thread.getRemoteVersionFileUrl());
		assertTrue(m_thread.needUpdatePackage(2));
		assertFalse(m_thread.needUpdatePackage(1));
		// A return of 0 means the download from NEXT_URL succeeded. The no-argument
		// needUpdatePackage is asked only after this download.
		assertEquals(0, m_thread.downloadRemoteVersionFile(NEXT_URL));
		assertTrue(m_thread.needUpdatePackage());

		// a downloaded manifest behind the asset's: the asset's URL and main version
		File downloaded = new File(m_newVersionDir, "version.manifest");
		write(downloaded, "\"remoteVersionUrl\": \"" + NEXT_URL + "\",\n\"version\": \"99\",\n\"engineVersion\": \"1\",\n\"mainVersion\": \"0\"\n");
		assertEquals(MAIN_URL, m_thread.getRemoteVersionFileUrl());
		assertTrue(m_thread.needUpdatePackage(2));

		// a downloaded manifest ahead: its URL and its main version
		write(downloaded, "\"remoteVersionUrl\": \"" + NEXT_URL + "\",\n\"version\": \"101\",\n\"engineVersion\": \"2\",\n\"mainVersion\": \"2\"\n");
		assertEquals(NEXT_URL, m_thread.getRemoteVersionFileUrl());
		// Once the downloaded manifest wins, its mainVersion 2 is compared: 2 needs no package, 3
		// does.
		assertFalse(m_thread.needUpdatePackage(2));
		assertTrue(m_thread.needUpdatePackage(3));
		assertFalse(m_thread.needUpdatePackage());

		// dotted versions in the downloaded manifest: the asset's URL, no crash
		write(downloaded, "\"remoteVersionUrl\": \"" + NEXT_URL + "\",\n\"version\": \"1.0.1\",\n\"engineVersion\": \"2.0\",\n\"mainVersion\": \"2\"\n");
		// The dotted values are not plain numbers. The asset's URL must still come back, with no
		// exception.
		assertEquals(MAIN_URL, m_thread.getRemoteVersionFileUrl());
	}

	@Test
	public void localSoVersionAndSavedRemoteVersionFile() {
		// Before any update the so version is "1". Once the NEXT_URL manifest is saved with a lib
		// folder present, it becomes "2".
		assertEquals("1", m_thread.getLocalSoVersion());

		assertEquals(0, m_thread.downloadRemoteVersionFile(NEXT_URL));
		new File(m_newVersionDir, "lib").mkdirs();
		m_thread.saveRemoteVersionFile();
		assertEquals("2", m_thread.getLocalSoVersion());
	}

	@Test
	public void interruptedSoOfTheRemoteEngineVersionIsKept() throws Exception {
		// Partial so downloads are named by engine version. Saving the NEXT_URL manifest moves the
		// so version to "2", so .download.2 matches and is kept, while .download.1 is deleted.
		File kept = new File(m_newVersionDir, "lib/.libcocos2dlua.so.download.2");
		File stale = new File(m_newVersionDir, "lib/.libcocos2dlua.so.download.1");
		write(kept, "part");
		write(stale, "part");
		assertEquals(0, m_thread.downloadRemoteVersionFile(NEXT_URL));

		assertTrue(m_thread.getInterruptedSoInfo());
		assertTrue(kept.exists());
		assertFalse(stale.exists());

		kept.delete();
		// With the matching partial file gone, no interrupted download is reported.
		assertFalse(m_thread.getInterruptedSoInfo());
	}

	@Test
	public void fileDigest() throws Exception {
		File file = new File(m_activity.getFilesDir(), "digest");
		write(file, "update 210");
		// Expects a fixed lower-case hex digest of the file's bytes. A null path gives an empty
		// string instead of throwing.
		assertEquals("00ec642a69409f9f5b3c13e1b481a311", DownloadThread.MD5.getFileDigestHex(file.getPath()));
		assertEquals("", DownloadThread.MD5.getFileDigestHex(null));
	}
}
