/*
 * Each test serves a different folder, launches AppActivity and takes the first AlertDialog.
 * servers/package leads to the new-package dialog, and servers/mobile on a mobile network to the
 * data prompt. servers/badlist leads to the wrong-list error. An empty folder, where every request
 * gets 404, leads to the connection error. Each test then checks the message or what pressing the
 * button does.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateOutcomesTest {
	@Rule
	public TemporaryFolder m_emptyFolder = new TemporaryFolder();

	private UpdateServer m_server;
	private AppActivity m_activity;

	@After
	public void stopServer() {
		// Runs after every test, so each test must call launchAgainst, or m_server is null here.
		m_server.stop();
	}

	private AlertDialog launchAgainst(File folder) throws Exception {
		m_server = new UpdateServer(folder);
		m_activity = Launch.launch();
		// Takes the first AlertDialog whatever case raised it. The caller checks that it is the
		// expected one.
		Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void replacementPackageOpensItsUrlAndCloses() throws Exception {
		AlertDialog dialog = launchAgainst(new File("src/test/resources/servers/package"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://game-host.example/AVG.apk", intent.getDataString());
		// The download button both starts the viewer intent and finishes the activity.
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void mobileDataPromptCarriesOnWithYes() throws Exception {
		Launch.onNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		AlertDialog dialog = launchAgainst(new File("src/test/resources/servers/mobile"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("モバイルデータ"));
		// While the prompt waits the status stays 0. Only "yes" lets the check reach 1.
		assertEquals(0, m_activity.m_iAppStatus);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Launch.waitFor(() -> m_activity.m_iAppStatus == 1);
	}

	@Test
	public void wrongServerListIsReportedAndCloses() throws Exception {
		AlertDialog dialog = launchAgainst(new File("src/test/resources/servers/badlist"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("サーバー情報が正しくない"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		AlertDialog dialog = launchAgainst(m_emptyFolder.getRoot());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("サーバーに接続できません"));
	}
}
