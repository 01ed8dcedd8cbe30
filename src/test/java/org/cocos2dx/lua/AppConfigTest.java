/*
 * Checks AppConfig's settings on the Robolectric application context. Each saved value is read
 * back, and each getter returns the caller's default when nothing was saved. With a null context,
 * getters return the default even when a value was saved through a real context, and savers store
 * nothing. The second test needs a fresh application with no values from the first test, which
 * Robolectric gives each test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.environment.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Test
	public void savedSettingsAreReadBack() {
		AppConfig.saveUpdateDataTime(m_context, 1700000000000L);
		AppConfig.saveDownloadState(m_context, true);
		AppConfig.saveEnableState(m_context, false);
		AppConfig.saveUpdateInterval(m_context, 3600L);
		AppConfig.saveTaskTimeout(m_context, 90L);

		assertEquals(1700000000000L, AppConfig.getUpdateDataTime(m_context, 0L));
		assertTrue(AppConfig.isDownloading(m_context, false));
		assertFalse(AppConfig.isEnable(m_context, true));
		assertEquals(3600L, AppConfig.getUpdateInterval(m_context, 0L));
		assertEquals(90L, AppConfig.getTaskTimeout(m_context, 0L));
	}

	@Test
	public void defaultsWhenNeverSavedOrNoContext() {
		assertEquals(5L, AppConfig.getUpdateDataTime(m_context, 5L));
		assertTrue(AppConfig.isDownloading(m_context, true));
		assertTrue(AppConfig.isEnable(m_context, true));
		assertEquals(6L, AppConfig.getUpdateInterval(m_context, 6L));
		assertEquals(7L, AppConfig.getTaskTimeout(m_context, 7L));

		AppConfig.saveUpdateInterval(m_context, 3600L);
		// saveUpdateInterval has just stored 3600, yet the null context gives the default 8.
		assertEquals(8L, AppConfig.getUpdateInterval(null, 8L));
		assertFalse(AppConfig.isEnable(null, false));

		AppConfig.saveTaskTimeout(null, 90L);
		AppConfig.saveEnableState(null, false);
		// The null-context saves above left nothing behind, so the real context still gets the
		// defaults 7 and true.
		assertEquals(7L, AppConfig.getTaskTimeout(m_context, 7L));
		assertTrue(AppConfig.isEnable(m_context, true));
	}
}
