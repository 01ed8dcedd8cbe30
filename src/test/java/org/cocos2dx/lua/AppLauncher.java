/*
 * The loop polls because the download runs on its own thread. Each pass idles the main looper so
 * messages and dialogs are handled, then sleeps 10 ms. It ends at status 2 or after 60 seconds.
 * The frame is drawn with a manual onDraw call. The finally block destroys the surface and stops
 * the server even when a step throws.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): serves stubs/server through the update-server stand-in, launches AppActivity
 * with the launcher intent under Robolectric, creates the surface and runs the main looper as the
 * device would, prints each change of m_iAppStatus and the text of each dialog that opens, and
 * writes the update screen's frame to target/screen.png. Not picked by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer(new File("stubs/server"));
		UpdateImageView view = null;
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).create();
			AppActivity activity = controller.get();
			// Read right after onCreate and before the later lifecycle steps, so the first printed
			// status is the one at creation.
			int status = activity.m_iAppStatus;
			System.out.println("m_iAppStatus: " + status);
			controller.start().postCreate(null).resume().visible();
			view = activity.m_updateImageView;
			view.surfaceCreated(view.getHolder());

			Dialog shown = null;
			long end = System.currentTimeMillis() + 60000;
			// If it times out, the frame is still drawn and written and nothing fails.
			while (status != 2 && System.currentTimeMillis() < end) {
				if (activity.m_iAppStatus != status) {
					status = activity.m_iAppStatus;
					System.out.println("m_iAppStatus: " + status);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A dialog already printed is skipped by identity. A dialog that opens and closes
				// between two passes is never printed.
				if (dialog != null && dialog != shown && dialog.isShowing()) {
					shown = dialog;
					System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
				}
				Thread.sleep(10);
			}

			// The bitmap takes the view's surface size under the 640x360 dp landscape
			// configuration set on the class.
			Bitmap frame = Bitmap.createBitmap(view.m_surfaceWidth, view.m_surfaceHeight, Bitmap.Config.ARGB_8888);
			view.onDraw(new Canvas(frame));
			try (OutputStream out = new FileOutputStream("target/screen.png")) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote target/screen.png");
		} finally {
			if (view != null) {
				view.surfaceDestroyed(view.getHolder());
			}
			server.stop();
		}
	}

	/**
	 * Depth-first walk that joins the text of every visible, non-empty TextView as " [text]".
	 * Buttons are TextViews, so their labels appear too. Only each view's own visibility is
	 * checked, so a visible TextView under a hidden parent is still included.
	 */
	private static String texts(View view) {
		String result = "";
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			result += " [" + ((TextView) view).getText() + "]";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return result;
	}
}
