/*
 * Runs a GL live wallpaper whose engine pushes SharedPreferences settings, orientation-sensor
 * readings and touches into a MyRenderer. The engine constructor fills missing settings, builds
 * the renderer, then applies every setting once by calling the change listener with a null key.
 * Later preference commits reach the same listener with their key, so only that setting is
 * re-applied. A theme change writes further keys, which re-enter the listener. For package names
 * ending in "free", settings are reset to defaults and a notification is posted once 24 hours have
 * passed since first_run.
 */
package jp.galrimex.soapbubble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MyWallpaperService extends GLWallpaperService {

	/**
	 * Codes for renderer.SetBgMode; onSharedPreferenceChanged maps "gradation" to 0 and "image" to
	 * 1.
	 */
	static final int BG_MODE_GRADATION = 0;
	static final int BG_MODE_IMAGE = 1;
	static final int BG_MODE_IMAGE_SCROLL = 2;
	
	/**
	 * With all set, every setting is rewritten except first_run and theme, which are only added
	 * when missing, so the 24-hour window start and the chosen theme name survive a reset. Each
	 * write commits on its own, so a registered listener hears each key separately.
	 */
	static void InitPref(SharedPreferences pref, boolean all) {
		if (!pref.contains("first_run"))
			pref.edit().putLong("first_run", System.currentTimeMillis()).commit();
		
        if (!pref.contains("theme"))
    		pref.edit().putString("theme", "sky").commit();

        if (all || !pref.contains("bubble_count"))
    		pref.edit().putInt("bubble_count", 30).commit();
        
        if (all || !pref.contains("bubble_scale"))
    		pref.edit().putInt("bubble_scale", 100).commit();
        
        if (all || !pref.contains("bubble_speed"))
    		pref.edit().putInt("bubble_speed", 2).commit();
        
        if (all || !pref.contains("bubble_behavior"))
    		pref.edit().putString("bubble_behavior", "auto").commit();

        if (all || !pref.contains("climb"))
    		pref.edit().putBoolean("climb", true).commit();

        if (all || !pref.contains("reflection"))
    		pref.edit().putInt("reflection", 40).commit();

        if (all || !pref.contains("bg_mode"))
    		pref.edit().putString("bg_mode", "image").commit();
        
        if (all || !pref.contains("gradation0"))
    		pref.edit().putInt("gradation0", 0xff000000).commit();

        if (all || !pref.contains("gradation1"))
    		pref.edit().putInt("gradation1", 0xff606060).commit();
        
        if (all || !pref.contains("image_path"))
    		pref.edit().putString("image_path", "@sky").commit();
        
        if (all || !pref.contains("alpha_mode"))
    		pref.edit().putBoolean("alpha_mode", false).commit();
        
        if (all || !pref.contains("reflection"))
    		pref.edit().putInt("reflection", 40).commit();
	}
	
	@Override
	public Engine onCreateEngine() {
		
		return new MyEngine(this, getResources());
	}

	class MyEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
		
		SharedPreferences pref;
		MyRenderer renderer;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// For orientation events the three values are azimuth, pitch and roll in degrees;
			// renderer is null after onDestroy.
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				if (renderer != null)
					renderer.SetOrientation(event.values[0], event.values[1], event.values[2]);
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public MyEngine(Context context, Resources r) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			
			boolean all = false;
			
			//トライアル版
			if (getPackageName().endsWith("trial")) {
				// IsTrial returns true only for package names ending in "free", so for a name
				// ending in "trial" it returns false and all becomes true, making InitPref rewrite
				// every setting.
				if (!IsTrial(pref))		//期限切れ
				{
					all = true;
				}
			}
			
			// Defaults are stored before the renderer is built, so every key read below already
			// exists.
			InitPref(pref, all);
			
			renderer = new MyRenderer(r, pref);

			//お試し版
			if (getPackageName().endsWith("free")) {
				renderer.SetFreeVersion();
			}
			
			setRenderer(renderer);
			setRenderMode(1);	// 連続描画
			
			// The listener is registered before the full refresh, so SetTheme writes made later
			// also reach the renderer.
			pref.registerOnSharedPreferenceChangeListener(this);
			
			onSharedPreferenceChanged(pref, null);
		}
		
		//お試し版判定
		boolean IsTrial(SharedPreferences pref) {
			
			// The first call stores first_run, which starts the 24-hour window.
			if (getPackageName().endsWith("free")) {
				if (!pref.contains("first_run"))
					pref.edit().putLong("first_run", System.currentTimeMillis()).commit();
				
				long first_run = pref.getLong("first_run", 0);
				long elapsed = System.currentTimeMillis() - first_run;
				// The window is 86,400,000 ms; a first_run at T checked at T+25h gives false, and
				// a negative elapsed time from a clock set back also gives false.
				if (elapsed >= 0 && elapsed <= 1000 * 60 * 60 * 24) {	//24時間以内
					return true;
				}
			}
			return false;
		}
		
		/**
		 * A fixed ID makes each repeated notify replace the same status-bar entry.
		 */
		private static final int NOTIFY_ID = 1;	 // Notification status bar に登録するID
		//メッセージ表示
		public void NotificationStatusBar() {
			NotificationManager nm;
			nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Notification n = new Notification();
			n.icon = R.drawable.thumbnail;
			n.tickerText = getResources().getString(R.string.end_trial);
			n.when = System.currentTimeMillis();
			// 通知をタップされたときに製品版のページを開く
			
			Uri u = Uri.parse(getResources().getString(R.string.paid_url));
			Intent i = new Intent(Intent.ACTION_VIEW, u);
			// Tapping the notification launches a view intent on the URI from paid_url.
			PendingIntent p = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
			
			n.setLatestEventInfo(getApplicationContext(), //設定画面や壁紙選択で表示されるタイトル
					getResources().getString(R.string.wallpaper_name_free), getResources().getString(R.string.end_trial), p);
			nm.notify(NOTIFY_ID, n);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {

			super.onCreate(surfaceHolder);
			
			// Without this, onTouchEvent is not called for this engine.
			setTouchEventsEnabled(true);
			
			// Orientation events reach onSensorChanged while the engine lives.
			SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
			if (renderer != null)
				renderer.release();
			renderer = null;
		}
		
		@Override
		public void onResume() {
			super.onResume();

			// Runs on every resume, so after expiry each resume resets all settings and posts the
			// notification again.
			if (getPackageName().endsWith("free")) {
				if (!IsTrial(pref)) {
					InitPref(pref, true);

					NotificationStatusBar();
				}
			}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height ) {
			super.onSurfaceChanged(holder, format, width, height);
			
			// A size change re-applies every setting, letting the renderer use them with the new
			// surface size.
			onSharedPreferenceChanged(pref, null);
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {

			onSharedPreferenceChanged(pref, null);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);

			// Touch coordinates are truncated to whole pixels before reaching the renderer.
			renderer.TouchEvent(event.getAction(), (int)event.getX(), (int)event.getY());

		}

		/**
		 * Each commit fires onSharedPreferenceChanged for its own key, so the renderer receives
		 * bg_mode, alpha_mode and both colours one by one.
		 */
		public void SetBgColorFix(SharedPreferences pref, int c0, int c1) {
			pref.edit().putString("bg_mode", "gradation").commit();
			pref.edit().putBoolean("alpha_mode", false).commit();
			pref.edit().putInt("gradation0", c0).commit();
			pref.edit().putInt("gradation1", c1).commit();
		}
		
		/**
		 * Theme names not matched here change nothing; the theme itself takes effect only through
		 * the keys written here.
		 */
		void SetTheme(String theme) {
			if (theme.equals("tree")) {			//Tree
				pref.edit().putString("bg_mode", "image").commit();
				pref.edit().putString("image_path", "@tree").commit();
				pref.edit().putBoolean("alpha_mode", true).commit();
			}
			if (theme.equals("sky")) {			//Sky
				pref.edit().putString("bg_mode", "image").commit();
				pref.edit().putString("image_path", "@sky").commit();
				pref.edit().putBoolean("alpha_mode", false).commit();
			}

			if (theme.equals("black")) {		//Black
				SetBgColorFix(pref, 0xff502000, 0xff000000);
			}

			if (theme.equals("blue")) {		//Blue & White
				SetBgColorFix(pref, 0xfff88044, 0xff802020);
			}
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			if (renderer != null) {
				
				// first_run is passed only on a full refresh, since no key change re-applies it.
				if (key == null) {
					renderer.SetFirstRun(pref.getLong("first_run", 0));
				}
				
				//VisibilityChangedが定義され、かつ変更キー
				if (key != null && key.equals("VisibilityChanged") && pref.contains("VisibilityChanged")) {
					onVisibilityChanged(pref.getBoolean("VisibilityChanged", false));
				}
				
				// InitPref has already stored these keys, so the fallback values here apply only
				// when a key is absent.
				if (key == null || key.equals("bubble_count")) renderer.SetBubbleCount(pref.getInt("bubble_count", 100));
				if (key == null || key.equals("bubble_scale")) renderer.SetBubbleScale(pref.getInt("bubble_scale", 100));
				if (key == null || key.equals("bubble_speed")) renderer.SetBubbleSpeed(pref.getInt("bubble_speed", 2));

				if (key == null || key.equals("bubble_behavior")) renderer.SetBubbleBehavior(pref.getString("bubble_behavior", "straw"));
				
				// Theme is skipped on a full refresh; its effect is already stored in bg_mode,
				// image_path and alpha_mode.
				if (key != null && key.equals("theme")) SetTheme(pref.getString("theme", ""));
				if (key == null || key.equals("image_path")) renderer.SetBGImage(pref.getString("image_path", "@"));

				if (key == null || key.equals("climb")) renderer.SetClimb(pref.getBoolean("climb", false));

				if (key == null || key.equals("reflection")) renderer.SetReflection(pref.getInt("reflection", 0));
				
				// A bg_mode other than "gradation" or "image" leaves the renderer's mode as it
				// was.
				if (key == null || key.equals("bg_mode")) {
					String mode = pref.getString("bg_mode", "image");
					
					if (mode.equals("gradation")) renderer.SetBgMode(BG_MODE_GRADATION);
					if (mode.equals("image")) renderer.SetBgMode(BG_MODE_IMAGE);
				}
				
				if (key == null || key.equals("gradation0")) renderer.SetGradation0(pref.getInt("gradation0", 0));
				if (key == null || key.equals("gradation1")) renderer.SetGradation1(pref.getInt("gradation1", 0));
				
				// alpha_mode is applied on every call, whatever key changed.
				if (pref.getBoolean("alpha_mode", false)) {
					renderer.SetAlphaMode(1);
				} else {
					renderer.SetAlphaMode(0);
				}
				
			}
		}
	}
}
