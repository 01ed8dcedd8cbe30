/*
 * Drives the update flow on the UI side. onCreate shows the update layout, then creates a
 * DownloadThread bound to this activity and starts it. m_handler turns message codes into screen
 * changes and dialogs. It is bound to the main looper, so a message sent from any thread still
 * runs on the UI thread. The public methods below fill the state those cases read: m_serverEnvs
 * for the server list, m_newPackageUrl for the package download, and the static
 * m_selectedServerEnv for the chosen server. Dialogs that wait on the user either call myResume on
 * the thread or finish the activity.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.drasano.AVG.R;

/**
 * Launcher activity: shows the update screen and runs the update check in DownloadThread, then
 * answers the check's messages on the main thread.
 */
public class AppActivity extends Activity {
	/** This build's distribution channel, matched against the update info's channels. */
	public static final String CHANNEL = "drasano";
	/**
	 * isPluginInstalled looks this name up, and only whether the package exists is checked.
	 */
	private static final String PLUGIN_PACKAGE = "com.drasano.AVG.plugin";

	/** One entry of the server list. */
	public static class ServerEnv {
		public String name;
		public String mainVersion;
		public String remoteVersionUrl;
		public String updateInfoUrl;
	}

	/**
	 * Static, so the choice outlives this activity instance and is read as
	 * AppActivity.m_selectedServerEnv. It stays null until a server is chosen, and
	 * autoSelectServer clears it before each search.
	 */
	public static ServerEnv m_selectedServerEnv = null;
	/**
	 * Only a successful parseServerConf replaces this list, so after one it is never empty. The
	 * row positions in showServerList index straight into it.
	 */
	public ArrayList<ServerEnv> m_serverEnvs = new ArrayList<ServerEnv>();

	/** 0 while the logo shows, 1 once the update check is done, 2 for the update screen. */
	public volatile int m_iAppStatus = 0;
	/**
	 * Created and started in onCreate. The "yes" and server-list buttons call its myResume to let
	 * it go on.
	 */
	public DownloadThread m_downloadThread = null;
	public UpdateImageView m_updateImageView = null;
	public ImageButton m_btnNewInfo = null;
	/**
	 * Read only when the download button of case 10 is pressed, so setNewPackageUrl has to run
	 * before then.
	 */
	private String m_newPackageUrl = "";

	/** A dialog button that closes the app. */
	private final DialogInterface.OnClickListener m_closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Whatever thread sends the message, these cases run on the UI thread, where dialogs and views
	 * may be touched. Codes not listed fall to default and do nothing.
	 */
	public Handler m_handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 3:		// the logo has faded out: show the update screen
				m_iAppStatus = 2;
				m_updateImageView.showNewInfoButton();
				break;
			case 10:	// a whole new package must be installed
				// Not cancelable and with a single button, so the only way out of this dialog is
				// the download. That button hands the URL to a viewer activity, then finishes this
				// one.
				new AlertDialog.Builder(AppActivity.this)
					.setMessage("新しいバージョンのアプリがあります。ダウンロードしてインストールしてください。")
					.setCancelable(false)
					.setPositiveButton("ダウンロード", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// m_newPackageUrl is read here at click time, not when the dialog was
							// built.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_newPackageUrl)));
							finish();
						}
					})
					.show();
				break;
			case 11:	// plugin installed: the user picks the server
				showServerList();
				break;
			case 12:	// not on Wi-Fi: ask before downloading over mobile data
				// "No" shares m_closeListener with the error dialogs and finishes the app. Only
				// "yes" lets the thread go on through myResume.
				new AlertDialog.Builder(AppActivity.this)
					.setMessage("Wi-Fiに接続されていません。モバイルデータ通信で更新データをダウンロードしますか？")
					.setCancelable(false)
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_downloadThread.myResume();
						}
					})
					.setNegativeButton("いいえ", m_closeListener)
					.show();
				break;
			// -1 and -2 both end in a one-button dialog that closes the app. Only the message text
			// tells the two apart.
			case -1:
				showErrorAndClose("サーバー情報が正しくないか、接続できるサーバーがありません。");
				break;
			case -2:
				showErrorAndClose("サーバーに接続できません。通信環境を確認してください。");
				break;
			default:	// 1: the check is done; the logo fades by itself
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_view);
		// The layout must hold an UpdateImageView with id update_logo and an ImageButton with id
		// ImageView01, or these casts fail.
		m_updateImageView = (UpdateImageView) findViewById(R.id.update_logo);
		m_btnNewInfo = (ImageButton) findViewById(R.id.ImageView01);

		// The views are looked up before the thread starts, so nothing the thread triggers finds
		// these fields null (case 3 uses m_updateImageView).
		m_downloadThread = new DownloadThread(this, CHANNEL);
		m_downloadThread.start();
	}

	/**
	 * Shared by the -1 and -2 cases. The dialog cannot be cancelled, and its only button finishes
	 * the activity.
	 */
	private void showErrorAndClose(String message){
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("終了", m_closeListener)
			.show();
	}

	/**
	 * Row i of the dialog names m_serverEnvs.get(i), so the selected position indexes the list
	 * directly. The first row counts as chosen until another is tapped, so the list needs at least
	 * one server. parseServerConf never stores an empty one.
	 */
	private void showServerList(){
		final ServerListDialog.Builder builder = new ServerListDialog.Builder(this);
		String[] names = new String[m_serverEnvs.size()];
		for(int i = 0; i < names.length; i ++){
			names[i] = m_serverEnvs.get(i).name;
		}
		builder.setBeans(names);
		builder.setBtnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is stored before myResume, so it is in place when the thread is
				// resumed.
				m_selectedServerEnv = m_serverEnvs.get(builder.getSelectedPosition());
				dialog.dismiss();
				m_downloadThread.myResume();
			}
		});
		builder.create().show();
	}

	/**
	 * Reads the server list: {"servers":[{"name", "mainVersion", "remoteVersionUrl",
	 * "updateInfoUrl" (optional)}, ...]}. Returns 0, or -1 when it is no such list or is empty.
	 */
	public int parseServerConf(String strServerConf){
		// The entries go into a local list that is swapped in only at the end. A failed or empty
		// parse therefore leaves the previous m_serverEnvs untouched. Example: {"servers":[]}
		// returns -1 and keeps the old list.
		ArrayList<ServerEnv> serverEnvs = new ArrayList<ServerEnv>();
		try{
			JSONArray ja = new JSONObject(strServerConf).getJSONArray("servers");
			for(int i = 0; i < ja.length(); i ++){
				JSONObject jo = ja.getJSONObject(i);
				ServerEnv env = new ServerEnv();
				// getString throws JSONException when a key is missing, so one incomplete entry
				// fails the whole list, not just that entry.
				env.name = jo.getString("name");
				env.mainVersion = jo.getString("mainVersion");
				env.remoteVersionUrl = jo.getString("remoteVersionUrl");
				// With a null fallback, an absent updateInfoUrl stays null rather than becoming an
				// empty string.
				env.updateInfoUrl = jo.optString("updateInfoUrl", null);
				serverEnvs.add(env);
			}
		}
		catch(JSONException e){
			e.printStackTrace();
			return -1;
		}

		// A well-formed but empty array also counts as failure, since showServerList needs at
		// least one row.
		if(serverEnvs.isEmpty()){
			return -1;
		}
		m_serverEnvs = serverEnvs;
		return 0;
	}

	/** Selects the first server for this main version or for "*", or null when none fits. */
	public void autoSelectServer(String localMainVersion){
		// Cleared first, so a miss leaves null rather than the previous choice.
		m_selectedServerEnv = null;
		for(ServerEnv env : m_serverEnvs){
			// List order decides, because the first entry that is "*" or equal wins. A "*" entry
			// placed before an exact match is picked over it. Example: entries a:2, b:1, c:*, d:1
			// give b for local "1" and c for "3".
			if(env.mainVersion.equals("*") || env.mainVersion.equals(localMainVersion)){
				m_selectedServerEnv = env;
				break;
			}
		}
	}

	public boolean isPluginInstalled(Context context){
		try{
			// Only whether the lookup throws matters, and the returned PackageInfo is discarded.
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}

	public void setNewPackageUrl(String url){
		m_newPackageUrl = url;
	}

	/** The active network's type name ("WIFI", "MOBILE", ...), or "" with no network. */
	public static String getNetworkTypeName(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info == null){
			return "";
		}
		return info.getTypeName();
	}
}
