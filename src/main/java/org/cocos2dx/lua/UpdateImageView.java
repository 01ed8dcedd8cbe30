/*
 * Draws the start-up and update screen on a SurfaceView: a logo, a fade-out of that logo, then a
 * loop of cross-fading board images under an info board with brackets, a progress bar and
 * download-speed text. The constructor loads every bitmap and scales it to the screen width.
 * surfaceCreated starts a DrawThread that renders each frame off-screen through onDraw and copies
 * it to the surface, and surfaceDestroyed stops and joins that thread. What onDraw shows depends
 * on the activity's m_iAppStatus and on m_iStatus, m_alpha and the board bitmaps, which the
 * DrawThread advances between frames. Progress and speed are read from the activity's
 * m_downloadThread.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class UpdateImageView extends SurfaceView implements SurfaceHolder.Callback{

	public AppActivity m_activity = null;
	
	public DrawThread m_drawThread = null;
	/**
	 * Volatile because the surface callbacks write it on one thread while DrawThread polls it on
	 * another.
	 */
	public volatile boolean m_bDrawing = false;
	
	public int m_surfaceWidth = 0;
	public int m_surfaceHeight = 0;
	
	public int m_charBmpHeight = 0;

	/**
	 * Screen width divided by the info board's own width; every info-board offset and size below
	 * is multiplied by it.
	 */
	public float m_fInfoBgScale = 1;
	/**
	 * Top edge, in screen pixels, at which the info board is drawn.
	 */
	public float m_fInfoBgY = 0;
	
	public Bitmap m_bmLogo = null;
	public Bitmap m_bmBack = null;
	public Bitmap m_bmInfoBg = null;
	public Bitmap m_bmLeftBracket = null;
	public Bitmap m_bmRightBracket = null;
	public Bitmap m_bmProgress = null;
	
	public Bitmap m_bmCurChar = null;
	public Bitmap m_bmChar1 = null;
	public Bitmap m_bmChar2 = null;
	/**
	 * Opacity of the outgoing board during a cross-fade, counting from 255 down to 0; the incoming
	 * board is drawn at 255 minus this.
	 */
	public int m_alpha = 255;

	private static final long m_lSplashDeltaTime = 7000;
	public long m_lLastTime = 0;
	/**
	 * Board cycle state run by DrawThread: 0 holds the current board, 1 prepares the next one, 2
	 * cross-fades between them.
	 */
	public int m_iStatus = 0;
	
	public int m_iCurChar = 0;
	/**
	 * Board numbers 1 to 10 in shuffled order; m_bmChars caches the unscaled bitmap for each
	 * position and is filled lazily.
	 */
	public int[] m_iChars = new int[10];
	public Bitmap[] m_bmChars = new Bitmap[10];
	
	/**
	 * The last-time and last-size fields start a speed window, and the cached pair carries half of
	 * the previous window into the next one.
	 */
	public long m_lastDownloadTime = 0, m_lastSize = 0;
	public long m_cachedTime = 0, m_cachedSize = 0;
	public float m_fDownloadSpeed = 0.0f;
	public long m_lastSpeedDisplay = 0;
	
	public boolean m_bSplashFadingOutEnd = false;
	private int m_iSplashFadingOutAlpha = 255;
	private long m_lSplashFadingOutStartTime = 0;
	
	public UpdateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the hosting Context to be an AppActivity, otherwise it throws
		// ClassCastException.
		m_activity = (AppActivity)context;
		
		setKeepScreenOn(true);
		getHolder().addCallback(this);
		
		// Sizes come from the display metrics rather than the surface, and all scaling below uses
		// them.
		DisplayMetrics dm = new DisplayMetrics();
		m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_surfaceWidth = dm.widthPixels;
		m_surfaceHeight = dm.heightPixels;
		
		initChars();
		
		try
		{
			//logo
			InputStream assetStream = m_activity.getAssets().open("res/logo/logo.png");
			Bitmap bmLogoOrg = BitmapFactory.decodeStream(assetStream);
			assetStream.close();
			Matrix matrix = new Matrix();
			// Scales the logo to fill the screen width while keeping its aspect, e.g. a 1280-wide
			// logo on a 640-wide screen gets 0.5.
			float fScale = (float)m_surfaceWidth / bmLogoOrg.getWidth();
			matrix.postScale(fScale, fScale);
			m_bmLogo = Bitmap.createBitmap(bmLogoOrg,  0,  0, bmLogoOrg.getWidth(), bmLogoOrg.getHeight(), matrix, true);
			
			//infobg
			assetStream = m_activity.getAssets().open("res/update/update_infoboard.png");
			Bitmap bmInfoBgOrg = BitmapFactory.decodeStream(assetStream);
			assetStream.close();
			matrix = new Matrix();
			m_fInfoBgScale = (float)m_surfaceWidth / bmInfoBgOrg.getWidth();
			matrix.postScale(m_fInfoBgScale, m_fInfoBgScale);
			m_bmInfoBg = Bitmap.createBitmap(bmInfoBgOrg,  0,  0, bmInfoBgOrg.getWidth(), bmInfoBgOrg.getHeight(), matrix, true);
			Log.d("Update", "update surface width: " + m_surfaceWidth);
			Log.d("Update", "update surface height: " + m_surfaceHeight);
			Log.d("Update", "update char bmp height: " + m_charBmpHeight);
			Log.d("Update", "update info bg height: " + m_bmInfoBg.getHeight());
			// Places the board's bottom at the bottom of a 720-unit band centred on screen, e.g.
			// scale 0.5, height 400 and board height 100 give (400 - 360) / 2 + 360 - 100 = 280.
			m_fInfoBgY = (m_surfaceHeight - 720.0f * m_fInfoBgScale) / 2 + 720.0f * m_fInfoBgScale - m_bmInfoBg.getHeight();
			
			//brackets and progress bar, scaled like the info board
			assetStream = m_activity.getAssets().open("res/update/update_kuohao_1.png");
			Bitmap bmLeftBracketOrg = BitmapFactory.decodeStream(assetStream);
			assetStream.close();
			// Reuses the info board's matrix so the brackets and bar keep its proportions and the
			// fixed offsets in onDraw line up.
			m_bmLeftBracket = Bitmap.createBitmap(bmLeftBracketOrg, 0, 0, bmLeftBracketOrg.getWidth(), bmLeftBracketOrg.getHeight(), matrix, true);
			assetStream = m_activity.getAssets().open("res/update/update_kuohao_2.png");
			Bitmap bmRightBracketOrg = BitmapFactory.decodeStream(assetStream);
			assetStream.close();
			m_bmRightBracket = Bitmap.createBitmap(bmRightBracketOrg, 0, 0, bmRightBracketOrg.getWidth(), bmRightBracketOrg.getHeight(), matrix, true);
			
			assetStream = m_activity.getAssets().open("res/update/update_progress.png");
			Bitmap bmProgressOrg = BitmapFactory.decodeStream(assetStream);
			assetStream.close();
			m_bmProgress = Bitmap.createBitmap(bmProgressOrg, 0, 0, bmProgressOrg.getWidth(), bmProgressOrg.getHeight(), matrix, true);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loop 1 fills 1..10; loop 2 swaps each position with a random one, a permutation. Only board
	 * 0 is loaded here; m_charBmpHeight takes its scaled height, or the screen height when loading
	 * failed.
	 */
	private void initChars()
	{
		for(int i=0; i<10; i++)
		{
			m_iChars[i] = i + 1;
		}
		
		Random rd = new Random();
		for(int i=0; i<10; i++)
		{
			int j = rd.nextInt(10);
			int temp = m_iChars[j];
			m_iChars[j] = m_iChars[i];
			m_iChars[i] = temp;
		}
		
		m_bmChars[0] = loadCharBitmap(0);
		if(m_bmChars[0] != null)
		{
			Matrix matrix = new Matrix();
			float fScale = (float)m_surfaceWidth / m_bmChars[0].getWidth();
			matrix.postScale(fScale, fScale);
			m_bmCurChar = Bitmap.createBitmap(m_bmChars[0], 0, 0, m_bmChars[0].getWidth(), m_bmChars[0].getHeight(), matrix, true);
			m_charBmpHeight = m_bmCurChar.getHeight();
		}
		else
		{
			m_charBmpHeight = m_surfaceHeight;
		}
	}

	/**
	 * Prefers a copy under the app's files directory at new_version/res/update and falls back to
	 * the same name in the assets; returns null when either read throws an IOException.
	 */
	Bitmap loadCharBitmap(int index)
	{
		Bitmap bitmap = null;
		try
		{
			String imgPath = m_activity.getFilesDir().getAbsolutePath() + "/new_version/res/update/update_board_" + m_iChars[index] + ".png";
			File file = new File(imgPath);
			if(file.exists())
			{
				FileInputStream fileInputStream = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
			}
			else
			{
				imgPath = "res/update/update_board_" + m_iChars[index] + ".png";
				InputStream assetStream = m_activity.getAssets().open(imgPath);
				bitmap = BitmapFactory.decodeStream(assetStream);
				assetStream.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// DrawThread loops while this is true; surfaceDestroyed clears it, which ends the loop
		// after the current pass, and waits for that.
		m_bDrawing = true;
		m_drawThread = new DrawThread(this);
		m_drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_bDrawing = false;
		try {
			m_drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Until the activity leaves status 0 only the logo is shown, vertically centred.
		if(m_activity.m_iAppStatus == 0)
		{
			if(m_bmLogo != null)
			{
				canvas.drawBitmap(m_bmLogo, 0, (m_surfaceHeight - m_bmLogo.getHeight()) / 2, null);
			}
		}
		else
		{
			if(!m_bSplashFadingOutEnd)
			{
				if(m_lSplashFadingOutStartTime == 0)
				{
					m_lSplashFadingOutStartTime = System.currentTimeMillis();
				}
				
				// The logo stays fully opaque for the first second, then loses 5 alpha per frame,
				// so it is gone 51 frames later.
				if(System.currentTimeMillis() - m_lSplashFadingOutStartTime > 1000)
				{
					m_iSplashFadingOutAlpha -= 5;
				}
				
				if(m_iSplashFadingOutAlpha > 0)
				{
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, m_surfaceWidth, m_surfaceHeight, paint);
					
					paint = new Paint();
					paint.setAlpha(m_iSplashFadingOutAlpha);
					canvas.drawBitmap(m_bmLogo, 0, (m_surfaceHeight - m_bmLogo.getHeight()) / 2, paint);
					return;
				}
				else
				{
					// Setting the flag makes this branch run once, so message 3 reaches the
					// activity's handler only once.
					m_bSplashFadingOutEnd = true;
					
					Message msg = new Message();
					msg.what = 3;
					m_activity.m_handler.sendMessage(msg);
				}
			}
			
			// Boards and the info board are drawn only after the fade has finished and while the
			// activity is in status 2.
			if(m_activity.m_iAppStatus == 2 && m_bSplashFadingOutEnd)
			{
				if(m_iStatus < 2)
				{
					if(m_bmCurChar != null)
					{
						canvas.drawBitmap(m_bmCurChar, 0, (m_surfaceHeight - m_bmCurChar.getHeight())/2, null);
					}
				}
				else if(m_iStatus == 2)
				{
					if(m_bmChar1 != null && m_bmChar2 != null)
					{
						Paint paint = new Paint();
						paint.setAlpha(m_alpha);
						canvas.drawBitmap(m_bmChar1, 0, (m_surfaceHeight - m_bmChar1.getHeight())/2, paint);
						paint.setAlpha(255 - m_alpha);
						canvas.drawBitmap(m_bmChar2, 0, (m_surfaceHeight - m_bmChar2.getHeight())/2, paint);
					}
				}
				
				if(m_bmInfoBg != null)
				{
					canvas.drawBitmap(m_bmInfoBg, 0, m_fInfoBgY, null);
				}
				
				if(m_bmLeftBracket != null)
				{
					canvas.drawBitmap(m_bmLeftBracket, 166.0f * m_fInfoBgScale, m_fInfoBgY + 39.0f * m_fInfoBgScale, null);
				}
				
				if(m_bmRightBracket != null)
				{
					canvas.drawBitmap(m_bmRightBracket, 1109.0f * m_fInfoBgScale, m_fInfoBgY + 39.0f * m_fInfoBgScale, null);
				}
				
				// The bar is stretched horizontally by the percentage, e.g. 40 gives 0.4 of its
				// width; a new bitmap is built on every frame.
				if(m_bmProgress != null && m_activity.m_downloadThread != null && m_activity.m_downloadThread.m_iProgress > 0)
				{
					Matrix matrix = new Matrix();
					matrix.postScale(m_activity.m_downloadThread.m_iProgress / 100.0f, 1);
					Bitmap bmProgress = Bitmap.createBitmap(m_bmProgress, 0, 0, m_bmProgress.getWidth(), m_bmProgress.getHeight(), matrix, true);
					
					canvas.drawBitmap(bmProgress, 188.0f * m_fInfoBgScale, m_fInfoBgY + 52.0f * m_fInfoBgScale, null);
				}
				
				if(m_activity.m_downloadThread != null)
				{
					// The first frame that sees a download thread sets the baseline for the speed
					// window.
					if(m_lastDownloadTime == 0)
					{
						m_lastDownloadTime = System.currentTimeMillis();
						m_lastSize = m_activity.m_downloadThread.m_realDownloadedSize;
						m_cachedTime = 0;
						m_cachedSize = 0;
						m_lastSpeedDisplay = System.currentTimeMillis();
					}
					
					// Speed is recomputed at most every 300 ms.
					if(System.currentTimeMillis() - m_lastSpeedDisplay > 300)
					{
						long thisTime = System.currentTimeMillis();
						long thisSize = m_activity.m_downloadThread.m_realDownloadedSize;
						
						long deltaTime = thisTime - m_lastDownloadTime + m_cachedTime;
						long deltaSize = thisSize - m_lastSize + m_cachedSize;
						// Bytes over milliseconds converted to KB/s, e.g. 512000 bytes in 2000 ms
						// gives 500 KB/s.
						m_fDownloadSpeed = (deltaSize / 1024.0f * 1000.0f) / deltaTime;
						
						// After 5 s the window restarts, but half its time and bytes carry into
						// the next one so the shown speed does not jump.
						if(thisTime - m_lastDownloadTime > 5000)
						{
							m_cachedTime = (thisTime - m_lastDownloadTime) / 2;
							m_cachedSize = (thisSize - m_lastSize) / 2;
							
							m_lastDownloadTime = thisTime;
							m_lastSize = thisSize;
						}
						
						m_lastSpeedDisplay = System.currentTimeMillis();
					}
					
					String text;
					// A negative m_iProgress shows only the speed; above 1000 KB/s the speed is
					// shown in MB/s.
					if(m_activity.m_downloadThread.m_iProgress >= 0)
					{
						if(m_fDownloadSpeed > 1000)
						{
							text = String.format("\u30c7\u30fc\u30bf\u66f4\u65b0\u4e2d: %3d%% (%.1f MB/S)", m_activity.m_downloadThread.m_iProgress, m_fDownloadSpeed / 1024.0f);
						}
						else
						{
							text = String.format("\u30c7\u30fc\u30bf\u66f4\u65b0\u4e2d: %3d%% (%.1f KB/S)", m_activity.m_downloadThread.m_iProgress, m_fDownloadSpeed);
						}
					}
					else
					{
						if(m_fDownloadSpeed > 1000)
						{
							text = String.format("\u30c7\u30fc\u30bf\u66f4\u65b0\u4e2d: %.1f MB/S", m_fDownloadSpeed / 1024.0f);
						}
						else
						{
							text = String.format("\u30c7\u30fc\u30bf\u66f4\u65b0\u4e2d: %.1f KB/S", m_fDownloadSpeed);
						}
						
					}
					
					TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextSize(35.0f * m_fInfoBgScale);
					paint.setARGB(255, 0, 0, 0);
					String familyName = "宋体";
					Typeface font = Typeface.create(familyName, Typeface.BOLD);
					paint.setTypeface(font);
					canvas.drawText(text, 408.0f * m_fInfoBgScale, m_fInfoBgY + 110.0f * m_fInfoBgScale, paint);
				}
			}
		}
	}
	
	/**
	 * Renders frames through onDraw and, between frames, advances the board cycle state in
	 * m_iStatus, m_alpha and the board bitmaps.
	 */
	public class DrawThread extends Thread
	{

		UpdateImageView m_surfaceView;
		SurfaceHolder m_holder;
		
		public DrawThread(UpdateImageView view)
		{
			m_surfaceView = view;
			m_holder = m_surfaceView.getHolder();
		}
		
		@Override
		public void run() {
			super.run();
			
			Canvas canvas = null;
			Canvas c = null;
			Bitmap memBm = null;
			Log.d("DrawThread", "DrawThread: run()");
			while(m_bDrawing)
			{
				try
				{
					// draw off-screen first, then copy to the surface
					memBm = Bitmap.createBitmap(m_surfaceWidth, m_surfaceHeight, Bitmap.Config.RGB_565);
					c = new Canvas(memBm);
					m_surfaceView.onDraw(c);
					
					// lockCanvas can return null; the frame is then dropped, but the off-screen
					// bitmap is still recycled.
					canvas = m_holder.lockCanvas(null);
					synchronized(m_holder)
					{
						if(canvas != null)
						{
							canvas.drawBitmap(memBm, 0, 0, null);
						}
					}
				}
				finally 
				{
					if(canvas != null)
					{
						try {
							m_holder.unlockCanvasAndPost(canvas);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					memBm.recycle();
				}
				
				try
				{
					// Before the logo fade ends the board cycle stays idle and frames come about
					// every 10 ms.
					if(!m_bSplashFadingOutEnd)
					{
						Thread.sleep(10);
						continue;
					}

					if(m_iStatus == 0)
					{
						// Loads and scales the current board if missing, then starts its hold
						// timer; the pass ends without sleeping.
						if(m_bmCurChar == null)
						{
							if(m_bmChars[m_iCurChar] == null)
							{
								m_bmChars[m_iCurChar] = loadCharBitmap(m_iCurChar);
							}
							Bitmap bmCurChar = m_bmChars[m_iCurChar];
							Matrix matrix = new Matrix();
							float fScale = (float)m_surfaceWidth / bmCurChar.getWidth();
							matrix.postScale(fScale, fScale);
							m_bmCurChar = Bitmap.createBitmap(bmCurChar, 0, 0, bmCurChar.getWidth(), bmCurChar.getHeight(), matrix, true);
							m_lLastTime = System.currentTimeMillis();
							continue;
						}
						else
						{
							if(m_lLastTime == 0)
							{
								m_lLastTime = System.currentTimeMillis();
								continue;
							}
							
							// Each board is held for m_lSplashDeltaTime, 7000 ms, before state 1
							// prepares the next one.
							if(System.currentTimeMillis() - m_lLastTime > m_lSplashDeltaTime)
							{
								m_iStatus = 1;
								continue;
							}
							else
							{
								Thread.sleep(30);
								continue;
							}
						}
					}
					else if(m_iStatus == 1)
					{
						// The current board becomes the outgoing one, and the index wraps from 9
						// back to 0 so the ten shuffled boards repeat.
						m_bmChar1 = m_bmCurChar;
						m_iCurChar++;
						if(m_iCurChar > 9)
						{
							m_iCurChar = 0;
						}
						if(m_bmChars[m_iCurChar] == null)
						{
							m_bmChars[m_iCurChar] = loadCharBitmap(m_iCurChar);
						}
						Bitmap bmChar2 = m_bmChars[m_iCurChar];
						Matrix matrix = new Matrix();
						float fScale = (float)m_surfaceWidth / bmChar2.getWidth();
						matrix.postScale(fScale, fScale);
						m_bmChar2 = Bitmap.createBitmap(bmChar2, 0, 0, bmChar2.getWidth(), bmChar2.getHeight(), matrix, true);
						m_iStatus = 2;
						m_alpha = 255;
						continue;
					}
					else if(m_iStatus == 2)
					{
						// Alpha drops 9 per pass with a 10 ms sleep, so 255 reaches 3 after 28
						// passes and is clamped to 0 on the 29th; the incoming board then becomes
						// current and its hold timer starts.
						if(m_alpha > 0)
						{
							m_alpha -= 9;
							if(m_alpha <= 0)
							{
								m_alpha = 0;
								m_bmChar1 = null;
								m_iStatus = 0;
								m_bmCurChar = m_bmChar2;
								m_lLastTime = System.currentTimeMillis();
							}
						}
						Thread.sleep(10);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shows the activity's m_btnNewInfo above its siblings and positions it in info-board units;
	 * it does nothing when the button is null.
	 */
	public void showNewInfoButton()
	{
		if(m_activity.m_btnNewInfo != null)
		{
			m_activity.m_btnNewInfo.setVisibility(View.VISIBLE);
			ViewGroup viewGroup =(ViewGroup) m_activity.m_btnNewInfo.getParent();
			viewGroup.bringChildToFront(m_activity.m_btnNewInfo);
			
			float width = m_activity.m_btnNewInfo.getMeasuredWidth();
			float height = m_activity.m_btnNewInfo.getMeasuredHeight();
			float realWidth = 276, realHeight = 249;
			
			// With scale 0.5 the button becomes 138 by 124 pixels at x 510 and at y m_fInfoBgY
			// minus 294.
			AbsoluteLayout.LayoutParams absLayoutParams = new AbsoluteLayout.LayoutParams((int)(m_fInfoBgScale*realWidth), (int)(m_fInfoBgScale*realHeight), (int)(m_fInfoBgScale*1020), (int)(m_fInfoBgY - m_fInfoBgScale*588));
			m_activity.m_btnNewInfo.setLayoutParams(absLayoutParams);
			
			Matrix matrix = new Matrix();
			// Maps the image from the button's measured size to its new size, so it fills the
			// resized button.
			matrix.postScale(m_fInfoBgScale*realWidth/width, m_fInfoBgScale*realHeight/height);
			m_activity.m_btnNewInfo.setImageMatrix(matrix);
		}
	}
}
