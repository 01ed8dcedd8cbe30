/*
 * Robolectric tests of AppActivity. The first launches it on Wi-Fi against the files in
 * stubs/server. It then draws UpdateImageView frames into a bitmap before and after the update
 * screen appears, and checks pixel colours, the progress bar fill and the position of the new-info
 * button. The second drives parseServerConf and autoSelectServer on fixed JSON. The third checks
 * row selection in ServerListDialog. Native graphics mode makes Canvas drawing produce real pixels
 * that can be read back.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.drasano.AVG.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

	@Test
	public void launchShowsLogoThenUpdateScreen() throws Exception {
		Launch.onNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		UpdateServer server = new UpdateServer(new File("stubs/server"));
		try {
			AppActivity activity = Launch.launch();
			UpdateImageView view = activity.m_updateImageView;
			// Before the update screen the button is hidden. The first frame is sampled 5 pixels
			// from the left edge, halfway down.
			assertEquals(View.INVISIBLE, activity.m_btnNewInfo.getVisibility());
			Bitmap frame = Bitmap.createBitmap(view.m_surfaceWidth, view.m_surfaceHeight, Bitmap.Config.ARGB_8888);
			view.onDraw(new Canvas(frame));
			assertEquals(0xff203060, frame.getPixel(5, view.m_surfaceHeight / 2));

			view.surfaceCreated(view.getHolder());
			// waitFor keeps idling the main looper, which is where m_handler runs case 3 and sets
			// status 2.
			Launch.waitFor(() -> activity.m_iAppStatus == 2);
			view.surfaceDestroyed(view.getHolder());
			view.onDraw(new Canvas(frame));
			assertEquals(0xfff0e6c8, frame.getPixel(5, (int) view.m_fInfoBgY + 5));
			// This point lies just inside the bar and is scaled like the info background. With
			// m_fInfoBgScale 1.0 and m_fInfoBgY 300 it is (190, 355). At progress 0 it has the
			// background colour. After m_iProgress is set to 50, the next draw gives it a
			// different colour.
			int barX = (int) (188 * view.m_fInfoBgScale) + 2, barY = (int) (view.m_fInfoBgY + 52 * view.m_fInfoBgScale) + 3;
			assertEquals(0xfff0e6c8, frame.getPixel(barX, barY));
			activity.m_downloadThread.m_iProgress = 50;
			view.onDraw(new Canvas(frame));
			assertEquals(0xff30b040, frame.getPixel(barX, barY));

			assertEquals(View.VISIBLE, activity.m_btnNewInfo.getVisibility());
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) activity.m_btnNewInfo.getLayoutParams();
			// The button's x uses the same scale, so a scale of 0.5 gives x 510.
			assertEquals((int) (view.m_fInfoBgScale * 1020), params.x);
			assertEquals("main", AppActivity.m_selectedServerEnv.name);
		} finally {
			server.stop();
		}
	}

	@Test
	public void serverListRules() {
		// get() without setup() does not run onCreate, so no download thread starts and only the
		// server list state is touched.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).get();
		assertEquals(0, activity.parseServerConf("{\"servers\":["
				+ "{\"name\":\"a\",\"mainVersion\":\"2\",\"remoteVersionUrl\":\"https://a\"},"
				+ "{\"name\":\"b\",\"mainVersion\":\"1\",\"remoteVersionUrl\":\"https://b\",\"updateInfoUrl\":\"https://b/info\"},"
				+ "{\"name\":\"c\",\"mainVersion\":\"*\",\"remoteVersionUrl\":\"https://c\"},"
				+ "{\"name\":\"d\",\"mainVersion\":\"1\",\"remoteVersionUrl\":\"https://d\"}]}"));
		// For local "1", a has 2 and b has 1, so b wins ahead of the later "*" entry and the later
		// d.
		activity.autoSelectServer("1");
		assertEquals("b", AppActivity.m_selectedServerEnv.name);
		assertEquals("https://b/info", AppActivity.m_selectedServerEnv.updateInfoUrl);
		activity.autoSelectServer("3");
		assertEquals("c", AppActivity.m_selectedServerEnv.name);
		assertNull(AppActivity.m_selectedServerEnv.updateInfoUrl);

		// A successful parse replaces the whole list, so the "*" entry c is gone and "3" finds
		// nothing.
		assertEquals(0, activity.parseServerConf("{\"servers\":[{\"name\":\"a\",\"mainVersion\":\"2\",\"remoteVersionUrl\":\"https://a\"}]}"));
		activity.autoSelectServer("3");
		assertNull(AppActivity.m_selectedServerEnv);

		// Malformed JSON and an empty array both return -1.
		assertEquals(-1, activity.parseServerConf("not a server list"));
		assertEquals(-1, activity.parseServerConf("{\"servers\":[]}"));
	}

	@Test
	public void serverListSelectsFirstRowThenTappedRow() {
		// A plain Activity is enough, since the dialog is built directly without AppActivity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ServerListDialog.Builder builder = new ServerListDialog.Builder(activity);
		builder.setBeans(new String[] {"main", "next"});
		ServerListDialog dialog = builder.create();
		dialog.show();
		ListView list = (ListView) dialog.findViewById(R.id.listView1);
		// Idling lets the ListView lay out its rows, so getChildAt returns them.
		ShadowLooper.idleMainLooper();
		assertEquals(0, builder.getSelectedPosition());
		assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.rb_light)).isChecked());

		// The click runs the adapter's listener. After another idle the rows are rebound and the
		// check moves from row 0 to row 1.
		list.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, builder.getSelectedPosition());
		assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.rb_light)).isChecked());
		assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.rb_light)).isChecked());
	}
}
