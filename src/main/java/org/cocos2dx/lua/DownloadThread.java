/*
 * Runs the startup update check on its own thread and reports each outcome to the activity's
 * m_handler as a Message, whose what code the activity acts on. run downloads a server list and
 * lets the activity parse it and pick a server. It reads version values from the bundled manifest
 * and from any downloaded one, may fetch per-channel update info, then downloads the remote
 * manifest and compares version numbers. Values pass between steps through the m_ fields, so
 * getRemoteVersionFileUrl must run before needUpdatePackage and autoSelectServer, and
 * downloadRemoteVersionFile before getInterruptedSoInfo and saveRemoteVersionFile. When the user
 * must decide, the thread posts a message and blocks in myPause until the activity calls myResume.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThread extends Thread{
	public AppActivity m_activity = null;
	public String m_strChannel = "";
	public int m_iProgress = -1;
	public long m_realDownloadedSize = 0;
	
	/**
	 * Raw text of the server list, one "\n" per line read; stays null until downloadServerConf
	 * reaches the read loop.
	 */
	private StringBuffer m_sbServerConf = null;
	/**
	 * Raw update-info JSON that parseUpdateInfo reads; null until downloadUpdateInfo succeeds.
	 */
	private StringBuffer m_sbUpdateInfo = null;
	
	/**
	 * Chosen by getRemoteVersionFileUrl as the larger of the bundled and downloaded manifest
	 * values; needUpdatePackage and autoSelectServer read it as a decimal integer string.
	 */
	private String m_localMainVersion = "";
	private String m_localVersion = "";
	private String m_localSoVersion = "";
	/**
	 * Set by parseUpdateInfo from the matching channel entry; it stays 0 if no entry matches or
	 * the JSON fails to parse.
	 */
	private int m_iRemoteBaseVersion = 0;
	private String m_newPackageUrl = "";
	/**
	 * Full text of the remote manifest, which saveRemoteVersionFile writes to disk unchanged.
	 */
	private StringBuffer m_sbRemoteVersionFile = null;
	private String m_remoteVersion = "";
	private String m_remoteSoUrl = "";
	private String m_remoteSoVersion = "";
	private String m_remoteSoMD5 = "";
	private String m_remoteMainVersion = "";	
	
	/**
	 * Monitor shared by myPause and myResume; only the wait/notify pair uses it.
	 */
	private Object m_pauseLock;
	
	public DownloadThread(Context context, String strChannel){
		// The cast throws ClassCastException if the caller passes any Context that is not an
		// AppActivity.
		m_activity = (AppActivity) context;
		m_strChannel = strChannel;
		m_pauseLock = new Object();
	}
	
	/**
	 * Drops leading characters that appear anywhere in sTrim, one at a time; a string made only of
	 * such characters becomes empty, e.g. " :\"ab" with " :\"" gives "ab".
	 */
	public String trimHead(String sSource, String sTrim){
		String sResult = sSource;
		while(sResult.length() > 0 && sTrim.indexOf(sResult.substring(0, 1)) >= 0){
			sResult = sResult.substring(1);
		}
		return sResult;
	}
	
	/**
	 * Mirror of trimHead working from the end, e.g. "12\",\r" trimmed of " ,\t\r\n\"" gives "12".
	 */
	public String trimTail(String sSource, String sTrim){
		String sResult = sSource;
		while(sResult.length() > 0 && sTrim.indexOf(sResult.substring(sResult.length() - 1, sResult.length())) >= 0){
			sResult = sResult.substring(0, sResult.length() - 1);
		}
		return sResult;
	}
	
	/**
	 * Pulls a value out of one manifest line without a JSON parser: it finds the first occurrence
	 * of key, keeps the rest of the line and trims quotes, colons and separators. For the key
	 * "\"version\"" and the line  "version" : "12", the rest is  : "12", and the result is 12. The
	 * quotes inside each key stop "\"version\"" from matching inside "engineVersion". It returns
	 * null when the key is absent.
	 */
	public String getValueByKey(String line, String key){
		String result = null;
		int keyPos = line.indexOf(key);
		if(keyPos >= 0){
			String temp = line.substring(keyPos + key.length(), line.length());
			result = trimTail(trimHead(temp, " :\t\""), " ,\t\r\n\"");
		}
		return result;		
	}
	
	/**
	 * Lies inside the lib directory; saveRemoteVersionFile writes here and getLocalSoVersion reads
	 * here first.
	 */
	public String getLocalNewVersionFilePath(){
		return getLocalNewSoDir() + "/version.manifest";
	}
	
	public String getLocalNewSoDir(){
		return m_activity.getFilesDir().getAbsolutePath() + "/new_version/lib";
	}
	
	private static final String m_soFileName = "libcocos2dlua.so";
	
	public String getLocalNewSoPath(){
		return getLocalNewSoDir() + "/" + m_soFileName;
	}
	
	/**
	 * Blocks the download thread until another thread calls myResume; an interrupt is only printed
	 * and the thread then carries on.
	 */
	private void myPause(){
		synchronized (m_pauseLock){
			try
			{
				m_pauseLock.wait();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A notify sent while no thread is waiting is not remembered, so this only releases a wait
	 * already in progress inside myPause.
	 */
	public void myResume(){
		synchronized (m_pauseLock){
			m_pauseLock.notify();
		}
	}
	
	@Override
	public void run(){
		// send main message to main handler
		Message msg = new Message();
		// 1 is the success code; each failure branch overwrites what on this same Message before
		// sending it.
		msg.what = 1;
		
		// 0 on success, -1 for a malformed URL, -2 for any I/O failure; all failures are reported
		// as -2.
		int iResult = downloadServerConf("https://game-host.example/server.list");
		if(iResult < 0){
			msg.what = -2;	/*default server error*/
			m_activity.m_handler.sendMessage(msg);
			return;
		}
		
		// The activity parses the text; a negative result ends the run with -1.
		iResult = m_activity.parseServerConf(m_sbServerConf.toString());
		if(iResult < 0){
			msg.what = -1;	/*server conf error*/
			m_activity.m_handler.sendMessage(msg);
			return;
		}
		
		// Also fills m_localMainVersion, m_localVersion and m_localSoVersion; here the returned
		// URL only decides whether to go on, and the selected server's URL replaces it below.
		String remoteVersionUrl = getRemoteVersionFileUrl();

		// no remote version url found, skip update
		if(remoteVersionUrl == null || remoteVersionUrl.length() == 0)
		{
			msg.what = -1;
			m_activity.m_handler.sendMessage(msg);
			return;
		}
		
		Log.d("Download", "local main version: " + m_localMainVersion);
		
		// plugin installed: ask the user & go to ServerList scene, then wait until resumed
		if(m_activity.isPluginInstalled(m_activity)){
			Message msg1 = new Message();
			msg1.what = 11;
			m_activity.m_handler.sendMessage(msg1);			
			myPause();
		}
		// plugin not installed, allocate server automatically
		else{
			// Picks a server from the main version just read, so getRemoteVersionFileUrl has to
			// run first.
			m_activity.autoSelectServer(m_localMainVersion);
		}
		
		if(AppActivity.m_selectedServerEnv == null){
			msg.what = -1;	/*server conf error*/
			m_activity.m_handler.sendMessage(msg);
			return;
		}
		
		remoteVersionUrl = AppActivity.m_selectedServerEnv.remoteVersionUrl;
		
		// selected server has update info, check whether a replacement package is needed
		if(AppActivity.m_selectedServerEnv.updateInfoUrl != null){
			// Failure to fetch update info is fatal (-2), but an unparsable body is not:
			// parseUpdateInfo leaves the base version at its previous value.
			iResult = downloadUpdateInfo(AppActivity.m_selectedServerEnv.updateInfoUrl);
			if(iResult < 0){
				msg.what = -2;	/*default server error*/
				m_activity.m_handler.sendMessage(msg);
				return;
			}
			
			parseUpdateInfo(m_sbUpdateInfo.toString());
			// If the local main version is below the channel's base version, the activity receives
			// the replacement package URL and code 10, and the run stops without checking the
			// manifest.
			if(needUpdatePackage(m_iRemoteBaseVersion)){
				m_activity.setNewPackageUrl(m_newPackageUrl);
				msg.what = 10;
				m_activity.m_handler.sendMessage(msg);
				return;
			}
		}
	
		iResult = downloadRemoteVersionFile(remoteVersionUrl);
		if(iResult < 0){
			msg.what = -2;	/*default server error*/
			m_activity.m_handler.sendMessage(msg);
			return;
		}
		
		Log.d("Download", m_remoteSoUrl);
		Log.d("Download", "get remote main version: " + m_remoteMainVersion);
		
		iResult = 0;

		Log.d("Download", "get local version: " + m_localVersion);
		Log.d("Download", "get remote version: " + m_remoteVersion);
		// Numeric comparison, so "9" against "10" gives -1; a missing or non-numeric value gives
		// -2, which also counts as behind here.
		int iVersionCompareResult = compareVersion(m_localVersion, m_remoteVersion);
		Log.d("Download", "version compare result: " + iVersionCompareResult);
		
		// local version behind remote (or not comparable) and not on WIFI: ask the user, wait until resumed
		if(iResult < 0 || iVersionCompareResult < 0){
			// Code 12 asks the user to confirm downloading over a non-WIFI connection; the thread
			// resumes only after myResume.
			if(!AppActivity.getNetworkTypeName(m_activity).equals("WIFI"))
			{
				Message msg1 = new Message();
				msg1.what = 12;
				m_activity.m_handler.sendMessage(msg1);
				myPause();
			}
		}
		
		// Set on the activity just before the final code-1 message goes out.
		m_activity.m_iAppStatus = 1;
		if(iResult >= 0){
			m_activity.m_handler.sendMessage(msg);
		}
		else{
			m_activity.m_handler.sendMessage(msg);
		}
	}
	
	/** 
	 * Checks certificates against the system's default trust store
	 */  
	private static class CheckedTrustManager implements X509TrustManager {
		/**
		 * The first X509TrustManager returned by the platform factory; every check is delegated to
		 * it.
		 */
		private final X509TrustManager m_defaultTrustManager;

		CheckedTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's installed CA certificates.
			factory.init((KeyStore) null);
			X509TrustManager defaultTrustManager = null;
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					defaultTrustManager = (X509TrustManager) tm;
					break;
				}
			}
			// Construction fails rather than leaving a manager with nothing to delegate to.
			if (defaultTrustManager == null) {
				throw new KeyStoreException("no default X509TrustManager");
			}
			m_defaultTrustManager = defaultTrustManager;
		}

		public X509Certificate[] getAcceptedIssuers() {
			return m_defaultTrustManager.getAcceptedIssuers();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Log.i("skyapp", "checkClientTrusted");
			m_defaultTrustManager.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			Log.i("skyapp", "checkServerTrusted");
			m_defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}

	/**
	 * Replaces the process-wide default socket factory for every later HttpsURLConnection with one
	 * built on CheckedTrustManager; if any step throws, the previous default stays in place and
	 * the error is only printed.
	 */
	private static void installCheckedTrustManager() {
		try {
			X509TrustManager[] trustManagers = new X509TrustManager[] { new CheckedTrustManager() };

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the whole body into m_sbServerConf with 15-second connect and read timeouts. An HTTP
	 * error status makes getInputStream throw IOException, so it maps to -2 like any network
	 * failure. The connection is always disconnected in finally.
	 */
	public int downloadServerConf(String serverConfUrl){
		int iResult = 0;
		
		Log.d("Download", "download serverconf: " + serverConfUrl);
		
		HttpURLConnection conn = null;
		try{
			URL url = new URL(serverConfUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			
			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			m_sbServerConf = new StringBuffer();
			String line;
			while((line = reader.readLine()) != null){
				m_sbServerConf.append(line + "\n");
			}			
			
			Log.d("Download", "server conf: " + m_sbServerConf.toString());
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
			iResult = -1;
			Log.d("Download", "downloadServerConf() error 1");
		}
		catch(IOException e){
			e.printStackTrace();
			iResult = -2;
			Log.d("Download", "downloadServerConf() error 2");
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		return iResult;
	}
	
	/**
	 * Same flow and return codes as downloadServerConf, storing the body in m_sbUpdateInfo
	 * instead.
	 */
	public int downloadUpdateInfo(String updateInfoUrl){
		int iResult = 0;
		
		Log.d("Download", "download update info: " + updateInfoUrl);
		
		HttpURLConnection conn = null;
		try{
			URL url = new URL(updateInfoUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			
			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			m_sbUpdateInfo = new StringBuffer();
			String line;
			while((line = reader.readLine()) != null){
				m_sbUpdateInfo.append(line + "\n");
			}			
			
			Log.d("Download", "update info: " + m_sbUpdateInfo.toString());
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
			iResult = -1;
			Log.d("Download", "downloadUpdateInfo() error 1");
		}
		catch(IOException e){
			e.printStackTrace();
			iResult = -2;
			Log.d("Download", "downloadUpdateInfo() error 2");
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		return iResult;
	}
	
	/**
	 * Expects an object whose "channels" array holds entries with "channel", "baseVersion" and
	 * "replaceUrl". The first entry whose channel is "*" or equals m_strChannel wins, so order in
	 * the array decides ties. Any missing key or malformed JSON throws JSONException, which is
	 * only printed, leaving the fields at their earlier values.
	 */
	public void parseUpdateInfo(String strUpdateInfo){
		try{
			JSONObject jo = new JSONObject(strUpdateInfo);
			
			JSONArray ja = jo.getJSONArray("channels");
			int i = 0;
			boolean bFound = false;
			for(i = 0; i < ja.length(); i ++){
				String channel = ja.getJSONObject(i).getString("channel");
				if(channel != null){
					if(channel.equals("*") || channel.equals(m_strChannel)){
						bFound = true;
						break;
					}
				}
			}
			
			// After the break, i still indexes the matching entry; without a match the fields stay
			// unchanged.
			if(bFound){
				m_iRemoteBaseVersion = ja.getJSONObject(i).getInt("baseVersion");
				m_newPackageUrl = ja.getJSONObject(i).getString("replaceUrl");
				
				Log.d("Download", "remote base version: " + m_iRemoteBaseVersion);
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the bundled manifest and, if present, the downloaded manifest directly under
	 * new_version, then stores the chosen local versions in the m_local fields and returns the
	 * manifest URL to use. Each file is scanned line by line until all four keys have been seen or
	 * the file ends. For example, bundled version "3" and downloaded version "5" give
	 * m_localVersion "5" and the downloaded URL.
	 */
	public String getRemoteVersionFileUrl()
	{
		String keyUrl = "\"remoteVersionUrl\"";
		String keyVersion = "\"version\"";
		String keySoVersion = "\"engineVersion\"";
		String keyMainVersion = "\"mainVersion\"";

		String localVersionFileUrl = null;
		String localVersion = null;
		String localSoVersion = null;
		String localMainVersion = null;
		
		AssetManager assetManager = m_activity.getAssets();
		InputStream inputStream = null;
		try{
			// Failure to open the asset only logs; all four local values then stay null.
			inputStream = assetManager.open("res/manifest/version.manifest");
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			if(reader != null)
			{
				try{
					do{
						line = reader.readLine();
						if(line != null)
						{
							String temp = getValueByKey(line, keyUrl);
							if(temp != null)
							{
								localVersionFileUrl = temp;
							}
							
							temp = getValueByKey(line, keyVersion);
							if(temp != null)
							{
								localVersion = temp;
							}
							
							temp = getValueByKey(line, keySoVersion);
							if(temp != null)
							{
								localSoVersion = temp;
							}
								
							temp = getValueByKey(line, keyMainVersion);
							if(temp != null)
							{
								localMainVersion = temp;
							}
						}
					}while(line != null && (localVersionFileUrl == null || localVersion == null || localMainVersion == null || localSoVersion == null));
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		catch(UnsupportedEncodingException e)
		{
			Log.d("Download", "getRemoteVersionFileUrl() error 1");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			Log.d("Download", "getRemoteVersionFileUrl() error 2");
			e.printStackTrace();
		}
		finally
		{
			if(inputStream != null)
			{
				try{
					inputStream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		Log.d("Download", "localVersion: " + localVersion);
		Log.d("Download", "localSoVersion: " + localSoVersion);
		
		String remoteVersionFileUrl = null;
		String remoteVersion = null;
		String remoteSoVersion = null;
		String remoteMainVersion = null;
		
		String filesDir = m_activity.getFilesDir().getAbsolutePath();
		String manifestPath = filesDir + "/new_version/version.manifest";
		
		File versionFile = new File(manifestPath);
		if(versionFile.exists()){
			BufferedReader reader = null;
			try{
				reader = new BufferedReader(new FileReader(versionFile));
			}
			catch(IOException e){
				Log.d("Download", "getRemoteVersionFileUrl() error 3");
				e.printStackTrace();
				return localVersionFileUrl;
			}
			String line;
			try{
				do{
					line = reader.readLine();
					if(line != null)
					{
						String temp = getValueByKey(line, keyUrl);
						if(temp != null)
						{
							remoteVersionFileUrl = temp;
						}
						
						temp = getValueByKey(line, keyVersion);
						if(temp != null)
						{
							remoteVersion = temp;
						}

						temp = getValueByKey(line, keySoVersion);
						if(temp != null)
						{
							remoteSoVersion = temp;
						}
						
						temp = getValueByKey(line, keyMainVersion);
						if(temp != null)
						{
							remoteMainVersion = temp;
						}
					}
				}while(line != null && (remoteVersionFileUrl == null || remoteVersion == null || remoteMainVersion == null || remoteSoVersion == null));
			}
			catch(IOException e){
				e.printStackTrace();
				
				// A read error part way through falls back entirely to the bundled values.
				m_localMainVersion = localMainVersion;
				m_localVersion = localVersion;
				m_localSoVersion = localSoVersion;
				
				return localVersionFileUrl;
			}
			finally{
				try{
					reader.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}

			// choose version
			if(remoteVersion == null)
			{
				m_localVersion = localVersion;
			}
			else{
				try{
					// Integer.parseInt throws NumberFormatException for null as well, so a missing
					// bundled version also ends in the catch and keeps the bundled value.
					int iLocalVersion = Integer.parseInt(localVersion);
					int iRemoteVersion = Integer.parseInt(remoteVersion);
					if(iLocalVersion < iRemoteVersion)
					{
						m_localVersion = remoteVersion;
					}
					else{
						m_localVersion = localVersion;					
					}
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
					Log.d("Download", "choose version number format error");
					m_localVersion = localVersion;
				}
			}
		
			// choose so version
			if(remoteSoVersion == null)
			{
				m_localSoVersion = localSoVersion;
			}
			else{
				try{
					int iLocalSoVersion = Integer.parseInt(localSoVersion);
					int iRemoteSoVersion = Integer.parseInt(remoteSoVersion);
					if(iLocalSoVersion < iRemoteSoVersion)
					{
						m_localSoVersion = remoteSoVersion;
					}
					else{
						m_localSoVersion = localSoVersion;					
					}
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
					Log.d("Download", "choose so version number format error");
					m_localSoVersion = localSoVersion;
				}
			}

			// choose main version
			if(remoteMainVersion == null)	// remote manifest no main version
			{
				if(localMainVersion != null)
				{
					m_localMainVersion = localMainVersion;
				}
			}
			else{
				if(localMainVersion == null)
				{
					m_localMainVersion = remoteMainVersion;
				}
				else{	// both have main version
					try{
						int iLocalMainVersion = Integer.parseInt(localMainVersion);
						int iRemoteMainVersion = Integer.parseInt(remoteMainVersion);
						// On equal main versions the downloaded value is used; only a strictly
						// larger bundled value wins.
						if(iLocalMainVersion > iRemoteMainVersion)	// use local main version
						{
							m_localMainVersion = localMainVersion;
						}
						else{
							m_localMainVersion = remoteMainVersion;
						}
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
						Log.d("Download", "compare main version number format error");	
						m_localMainVersion = localMainVersion;
					}
				}
			}
		
			if(remoteVersion != null && remoteVersionFileUrl != null){
				if(localVersion != null && localVersionFileUrl != null){
					try{
						int iLocalVersion = Integer.parseInt(localVersion);
						int iRemoteVersion = Integer.parseInt(remoteVersion);
						
						// Unlike the version choice above, a tie here selects the downloaded URL;
						// if the bundled version or URL is missing, the downloaded URL is used
						// without comparing.
						if(iLocalVersion <= iRemoteVersion){
							localVersionFileUrl = remoteVersionFileUrl;
						}
					}
					catch(NumberFormatException e){
						e.printStackTrace();
						Log.d("Download", "compare version number format error");
					}
				}
				else{
					localVersionFileUrl = remoteVersionFileUrl;
				}
			}
		}
		else{	// no new version file exists, use main package's version file	
			if(localMainVersion != null)
			{
				m_localMainVersion = localMainVersion;
			}
			m_localVersion = localVersion;
			m_localSoVersion = localSoVersion;
		}
		
		// only return url
		return localVersionFileUrl;
	}
	
	/**
	 * Downloads the remote manifest, keeps its full text and pulls out the engine library URL,
	 * version, engine version, MD5 and main version. Lines are checked in an else-if chain, so a
	 * line holding packageUrl, version or engineVersion is not searched for the keys below it,
	 * while engineMD5 and mainVersion are both checked on the same line. Returns 0, -1, -2 as
	 * downloadServerConf does, or -3 if packageUrl has no slash.
	 */
	public int downloadRemoteVersionFile(String versionFileUrl)
	{
		int iResult = 0;

		Log.d("Download", versionFileUrl);

		String keyUrl = "\"packageUrl\"";
		String keyVersion = "\"version\"";
		String keySoVersion = "\"engineVersion\"";
		String keyMD5 = "\"engineMD5\"";
		String keyMainVersion = "\"mainVersion\"";
		
		HttpURLConnection conn = null;
		try{
			URL url = new URL(versionFileUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			
			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			m_sbRemoteVersionFile = new StringBuffer();
			String line;
			while((line = reader.readLine()) != null){
				m_sbRemoteVersionFile.append(line + "\n");
				
				String temp = getValueByKey(line, keyUrl);
				if(temp != null)
				{
					// The library URL replaces the last path segment of packageUrl, e.g. "a/b/c"
					// becomes "a/b/lib/libcocos2dlua.so".
					int pos = temp.lastIndexOf("/");
					if(pos < 0)
					{
						// Returning here still runs finally and disconnects, but leaves
						// m_sbRemoteVersionFile holding only the lines read so far.
						return -3;
					}
					m_remoteSoUrl = temp.substring(0, pos) + "/lib/" + m_soFileName;
				}
				else{
					temp = getValueByKey(line, keyVersion);
					if(temp != null)
					{
						m_remoteVersion = temp;
					}
					else
					{
						temp = getValueByKey(line, keySoVersion);
						if(temp != null)
						{
							m_remoteSoVersion = temp;
						}
						else{
							temp = getValueByKey(line, keyMD5);
							if(temp != null)
							{
								m_remoteSoMD5 = temp;
							}
											
							temp = getValueByKey(line, keyMainVersion);
							if(temp != null)
							{
								m_remoteMainVersion = temp;
							}
						}
					}
				}
			}
			
			Log.d("Download", m_sbRemoteVersionFile.toString());
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
			iResult = -1;
			Log.d("Download", "downloadRemoteVersionFile() error 1");
		}
		catch(IOException e){
			e.printStackTrace();
			iResult = -2;
			Log.d("Download", "downloadRemoteVersionFile() error 2");
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		
		return iResult;
	}
	
	/**
	 * True only when m_localMainVersion parses and is below the given base, e.g. "3" against 4; an
	 * empty or non-numeric local main version gives false.
	 */
	public boolean needUpdatePackage(int iRemoteBaseVersion)
	{
		boolean result = false;
		
		try{
			int iLocalMainVersion = Integer.parseInt(m_localMainVersion);
			if(iLocalMainVersion < iRemoteBaseVersion)
			{
				result = true;
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			Log.d("Download", "needUpdatePackage(1) compare version number format error");
		}
		
		return result;
	}
	
	/**
	 * Same rule as the overload above, but compares against m_remoteMainVersion, so both strings
	 * must parse for a true result.
	 */
	public boolean needUpdatePackage()
	{
		boolean result = false;
		
		try{
			int iLocalMainVersion = Integer.parseInt(m_localMainVersion);
			int iRemoteMainVersion = Integer.parseInt(m_remoteMainVersion);
			if(iLocalMainVersion < iRemoteMainVersion)
			{
				result = true;
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			Log.d("Download", "needUpdatePackage() compare main version number format error");
		}
		
		return result;
	}
	
	/**
	 * Looks in the lib directory for partial downloads named ".libcocos2dlua.so.download."
	 * followed by a version. A file whose suffix equals m_remoteSoVersion makes the result true
	 * and is kept; every other such file is deleted. For example, with remote version "7", a file
	 * ending ".download.6" is removed and one ending ".download.7" is kept. A missing directory
	 * gives null from listFiles and a false result.
	 */
	public boolean getInterruptedSoInfo()
	{
		boolean result = false;

		String newSoDirPath = getLocalNewSoDir();
		String interruptedSoPattern = newSoDirPath + "/." + m_soFileName + ".download.";
		File dir = new File(newSoDirPath);
		
		File[] files = dir.listFiles();
		if(files != null)
		{
			for(int i = 0; i < files.length; i ++){
				File f = files[i];
				// Comparing full absolute paths against the prefix limits the match to files
				// directly in that directory.
				if(f.isFile() && f.getAbsolutePath().indexOf(interruptedSoPattern) == 0)
				{
					String interruptedSoVersion = f.getAbsolutePath().substring(interruptedSoPattern.length(), f.getAbsolutePath().length());
					
					if(interruptedSoVersion.compareTo(m_remoteSoVersion) == 0)
					{
						result = true;
						Log.d("Download", "found interrupted so: " + interruptedSoVersion);
					}
					else{	// local so backup file version != latest version, delete it
						f.delete();
						Log.d("Download", "delete interrupted so: " + f.getAbsolutePath());
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * m_sbRemoteVersionFile must already be filled by downloadRemoteVersionFile, since it is null
	 * until then. The lib directory must already exist; otherwise FileWriter throws an
	 * IOException, which is only printed.
	 */
	void saveRemoteVersionFile()
	{
		BufferedWriter output;
		String versionFilePath = getLocalNewVersionFilePath();
		
		try{
			output = new BufferedWriter(new FileWriter(versionFilePath));
			output.write(m_sbRemoteVersionFile.toString());
			output.flush();
			output.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first engineVersion found, preferring the saved manifest in the lib directory
	 * over the bundled asset; it returns "" if no file can be read, the key is absent, or closing
	 * the reader fails.
	 */
	public String getLocalSoVersion(){
		String version = "";
		
		String versionFilePath = getLocalNewVersionFilePath();
		
		Log.d("Download", "local new version file path: " + versionFilePath);
		
		BufferedReader reader = null;
		InputStream inputStream = null;
		String key = "\"engineVersion\"";
		
		File versionFile = new File(versionFilePath);
		if(versionFile.exists()){
			try{
				reader = new BufferedReader(new FileReader(versionFile));
			}
			catch(IOException e){
				Log.d("Download", "getLocalSoVersion() error 1");
				e.printStackTrace();
				return version;
			}
		}
		else{
			Log.d("Download", "version file not exists");
			AssetManager assetManager = m_activity.getAssets();
			try{
				inputStream = assetManager.open("res/manifest/version.manifest");
				reader = new BufferedReader(new InputStreamReader(inputStream));
			}
			catch(UnsupportedEncodingException e)
			{
				Log.d("Download", "getLocalSoVersion() error 2");
				e.printStackTrace();
			}
			catch(IOException e)
			{
				Log.d("Download", "getLocalSoVersion() error 3");
				e.printStackTrace();
			}
		}
		
		if(reader != null){
			try{
				String line;
				do{
					line = reader.readLine();
					if(line != null){
						String temp = getValueByKey(line, key);
						if(temp != null){
							version = temp;
							// The search stops at the first match, so later engineVersion lines
							// are ignored.
							break;
						}
					}
				}while(line != null);
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}	
		
		if(reader != null)
		{
			try{
				reader.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				version = "";
			}
		}
		
		return version;
	}
	
	// returns 1 if local > remote, 0 if equal, -1 if local < remote, -2 on number format error
	public int compareVersion(String localSoVersion, String remoteSoVersion)
	{
		// For example, "10" against "9" gives 1, because the values are compared as integers
		// rather than as text.
		int iResult = 0;
		
		try{
			int iLocalSoVersion = Integer.parseInt(localSoVersion);
			int iRemoteSoVersion = Integer.parseInt(remoteSoVersion);
			
			if(iLocalSoVersion > iRemoteSoVersion){
				iResult = 1;
			}
			else if(iLocalSoVersion == iRemoteSoVersion){
				iResult = 0;
			}
			else{
				iResult = -1;
			}
		}
		catch(NumberFormatException e){
			e.printStackTrace();
			Log.d("Download", "compareVersion() number format error");
			iResult = -2;
		}
		
		return iResult;
	}
	
	/**
	 * Hex MD5 of a file's contents, returning "" for a null path or any error.
	 */
	public static class MD5 {
	    private final static int STREAM_BUFFER_LENGTH = 1024;
	    public static String getFileDigestHex(String filepath) {
	    	if(filepath == null)
	    	{
	    		return "";
	    	}
	    	
	        byte[] digest = null;
	        File f = new File(filepath);
	        try {
	            FileInputStream fis = new FileInputStream(f);
	            MessageDigest md = MessageDigest.getInstance("MD5");
	            digest = updateDigest(md, fis).digest();
	            
	            // BigInteger drops leading zero bytes, so a digest starting with 0x0a yields 31
	            // hex digits and the loop pads it back to 32.
	            String hex = new BigInteger( 1, digest ).toString( 16 ) ;
	            // pad with leading zeros to 32 hex digits
	            while (hex.length() < 32) {
	                hex = "0" + hex;
	            }
	            return hex;
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        return "";
	    }

	    /**
	     * Feeds the stream to the digest in 1024-byte chunks until read returns -1; the caller
	     * owns the stream and keeps it open.
	     */
	    public static MessageDigest updateDigest(MessageDigest digest, InputStream data) throws IOException {
	        byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
	        int read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);

	        while (read > -1) {
	            digest.update(buffer, 0, read);
	            read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);
	        }

	        return digest;
	    }
	}
}
