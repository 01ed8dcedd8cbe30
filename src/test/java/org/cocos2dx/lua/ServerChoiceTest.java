/*
 * Covers the path with the plugin package installed and a mobile network. The shadow package
 * manager gets a package with the plugin's name, so the launch shows ServerListDialog listing the
 * two servers from stubs/server. Picking the second row and pressing OK sets the static selection.
 * The mobile data prompt that follows must be answered yes before status reaches 1.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.AVG.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

	@Test
	public void pluginLetsTheUserPickTheServerChecked() throws Exception {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.drasano.AVG.plugin";
		// Only the package name matters, matching the lookup in isPluginInstalled.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		Launch.onNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		UpdateServer server = new UpdateServer(new File("stubs/server"));
		try {
			AppActivity activity = Launch.launch();
			Launch.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ServerListDialog);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Idle once more so the list lays out its rows before they are counted.
			ShadowLooper.idleMainLooper();
			ListView list = (ListView) dialog.findViewById(R.id.listView1);
			assertEquals(2, list.getChildCount());
			assertEquals("main", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
			assertEquals("next", ((TextView) list.getChildAt(1).findViewById(R.id.tv_device_name)).getText().toString());

			list.getChildAt(1).performClick();
			// The row is tapped before OK because the OK listener reads the position at click
			// time.
			dialog.findViewById(R.id.okButton).performClick();
			assertEquals("next", AppActivity.m_selectedServerEnv.name);

			// only the second server's version.manifest is ahead of the local one: on mobile data it asks
			Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Launch.waitFor(() -> activity.m_iAppStatus == 1);
		} finally {
			server.stop();
		}
	}
}
