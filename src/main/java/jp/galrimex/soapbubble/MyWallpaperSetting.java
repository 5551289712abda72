/*
 * Settings screen for the soap-bubble live wallpaper, built on the platform preference framework
 * and backed by the default shared preferences. onCreate picks one of three preference layouts
 * from the package name and a one-day trial clock. When full access is not available it greys out
 * the paid options, and it wires click handlers that open a colour picker, an image file chooser
 * or a purchase dialog. Colour and image choices come back through onActivityResult and are
 * committed to preferences, and gradation changes redraw the tinted row icons. The lifecycle
 * callbacks keep a "VisibilityChanged" flag in the same preferences up to date.
 */
package jp.galrimex.soapbubble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.galrimex.lwlib.IconPreferenceScreen;
import jp.galrimex.lwlib.MainView;

/**
 * Registers itself as the shared-preference listener in onCreate and unregisters in onDestroy, so
 * icon redraws follow gradation changes while the screen exists.
 */
public class MyWallpaperSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell which
	 * picker returned.
	 */
	private static final int ACTION_GRADATION0 = 1;
	private static final int ACTION_GRADATION1 = 2;
	private static final int ACTION_SELECT_IMAGE = 3;
	String OldBgColor;
	
	@Override
	public boolean isValidFragment(String fragmentName) {
		// Only this class's own name is accepted as a fragment to load; any other name is refused.
		return MyWallpaperSetting.class.getName().equals(fragmentName);
	}
	
	boolean IsFreeVersion(){
		return getPackageName().endsWith("free");
	}
	
	boolean IsTrialVersion(){
		return getPackageName().endsWith("free");
	}
	
	/**
	 * In a free package, the first call stores the current time under "first_run", and later calls
	 * measure from it. Returns true while at most 86,400,000 ms (one day) have passed since then.
	 * A clock set earlier than first_run gives a negative span and returns false. Non-free
	 * packages always return false.
	 */
	boolean IsTrial(SharedPreferences pref){
		if(getPackageName().endsWith("free") == true){	
			if(pref.contains("first_run")==false){
				pref.edit().putLong("first_run", System.currentTimeMillis()).commit();
			}
			final long first_run = pref.getLong("first_run", 0);
			final long time = System.currentTimeMillis() - first_run; 
			
			final long p1day = 1000 * 60 * 60 * 24;
			
			if(0 <= time && time <= p1day){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Turns a preference into a locked teaser: clicking it opens the purchase dialog instead of
	 * its normal action, its widget is removed, and its title and summary are repainted grey. Keys
	 * not on the current screen are skipped.
	 */
	protected void Disabled(String key){
	    if(getPreferenceScreen().findPreference(key) != null){
			getPreferenceScreen().findPreference(key).setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener(){public boolean onPreferenceClick(Preference preference){
							OpenPurchase();
							return true;
						}
					});

			getPreferenceScreen().findPreference(key).setWidgetLayoutResource(0);
			
			SpannableString s = new SpannableString( getPreferenceScreen().findPreference(key).getTitle());
			// The span covers the whole title text; the summary below gets its own, lighter grey
			// span.
			s.setSpan(new ForegroundColorSpan(Color.rgb(80,80,96)), 0, s.length(), 0);
		
			getPreferenceScreen().findPreference(key).setTitle(s);
			if (getPreferenceScreen().findPreference(key).getSummary() != null){
				
				SpannableString s2 = new SpannableString( getPreferenceScreen().findPreference(key).getSummary());
				s2.setSpan(new ForegroundColorSpan(Color.rgb(112,112,128)), 0, s2.length(), 0);
				getPreferenceScreen().findPreference(key).setSummary(s2);
			}
	    }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preference);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        MyWallpaperService.InitPref(getPreferenceManager().getSharedPreferences(), false);
        
        boolean full;
        // full is true for non-free packages, or for free ones still inside the one-day trial; it
        // decides below whether the image row works or the paid rows are locked.
        if(IsTrialVersion() == false || IsTrial(getPreferenceManager().getSharedPreferences())==true){
        	full = true;
        }
        else{
	        full = false;
        }
        
        // Non-free packages load setting; free packages load setting_trial during the trial and
        // setting_end_trial after it. For free packages the IsTrial call above has already
        // recorded first_run, so this call measures from the same start time.
        addPreferencesFromResource((IsTrialVersion() == true ? 
        		(IsTrial(getPreferenceManager().getSharedPreferences())==true ? R.xml.setting_trial : R.xml.setting_end_trial) : R.xml.setting)); 
        
        // Each list shows its chosen entry, and the gradation rows open the colour picker.
        final String[] list = {"theme", "bubble_count", "bubble_scale", "bubble_speed", "bubble_behavior", "reflection", "bg_mode"};
        for(int i = 0; i < list.length; i++){
        	SetListPreferenceSummary(list[i]);
        }
        // One listener instance serves both gradation rows and branches on the clicked key.
        PreferenceClickListener gradation = new PreferenceClickListener();
        // These lookups expect every layout chosen above to contain gradation0 and gradation1.
        getPreferenceScreen().findPreference("gradation0").setOnPreferenceClickListener(gradation);
        getPreferenceScreen().findPreference("gradation1").setOnPreferenceClickListener(gradation);
        
        if(full){
        	getPreferenceScreen().findPreference("image_path").setOnPreferenceClickListener(
    			new Preference.OnPreferenceClickListener(){public boolean onPreferenceClick(Preference preference){
    					OpenFileManager();
    			        return true;
    				}
    			});
        }
        else{
        	// Without full access these rows are locked through Disabled; keys absent from the
        	// loaded layout are skipped there.
        	final String[] key={"bubble_count", "bubble_scale", "bubble_behavior", "climb", "alpha_mode", "reflection", "image_path"}; 
	        for(int i = 0; i < key.length; i++){
	        	Disabled(key[i]);
	        	}
        }
        
        // Ads are added for every free package, whether or not the trial is still running.
        if(IsTrialVersion()){
        	OpenAd();
        }
	}
	
	 /**
	  * Builds a scrollable text dialog; Cancel just closes it, and the purchase button opens the
	  * paid package's store page through an ACTION_VIEW intent.
	  */
	 void OpenPurchase(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(0);
		alertDialogBuilder.setTitle(R.string.purchase_title);
		
		ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this);
		
		tv.setTextSize(16);
		tv.setTextColor(Color.WHITE);
		tv.setText(R.string.purchase);
		
		sv.addView(tv);
		alertDialogBuilder.setView(sv);
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.menu_purchase), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				Uri uri = Uri.parse("market://details?id=jp.galrimex.soapbubble_paid"); 
				Intent it = new Intent(Intent.ACTION_VIEW, uri); 
				startActivity(it); 
			}
		}); 
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Starts the library's file manager activity inside this package; the chosen path returns
	 * under ACTION_SELECT_IMAGE in the "Path" extra.
	 */
	void OpenFileManager(){
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), "jp.galrimex.lwlib.FileManager");
		startActivityForResult(intent, ACTION_SELECT_IMAGE);
	}
	
	/**
	 * Reads the "AD_ID" meta-data from this activity's manifest entry and hands it to the library
	 * ad view inside R.id.layout. Without meta-data nothing is added, and a missing component is
	 * ignored.
	 */
	void OpenAd(){
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		
		//広告画面を追加
		try {
			ActivityInfo info;
			info = this.getApplicationContext().getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			 	if ( info != null ){
			 		if ( info.metaData != null ){
			 			String key = info.metaData.getString("AD_ID"); 
	
			 			MainView.OpenAd(this,layout,key,0);
			 		}
			 	}
		} 
		catch (PackageManager.NameNotFoundException e1) {
	
		}
	}
	
	/**
	 * Shows the current entry as the summary now and keeps it in step on later changes; a key
	 * missing from the screen is skipped.
	 */
	protected void SetListPreferenceSummary(String key){
	    ListPreference listpref = (ListPreference)getPreferenceScreen().findPreference(key);
	    if(listpref != null){
	    	SetSummary(listpref);
	        listpref.setOnPreferenceChangeListener(defalutSummaryListener);
	    }
	}
	
	/**
	 * Maps the new stored value back to its display label through findIndexOfValue, so the value
	 * must be one of the list's entry values. Returning true lets the preference save the value.
	 */
	Preference.OnPreferenceChangeListener defalutSummaryListener 
	   = new Preference.OnPreferenceChangeListener(){
	      public boolean onPreferenceChange(Preference preference, Object newValue){
		     ListPreference listpref = (ListPreference)preference;
		     int listId = listpref.findIndexOfValue((String)newValue);
		     CharSequence entries[] = listpref.getEntries();
		     preference.setSummary(entries[listId]);
		     return true;
		  };
	};

	 public void SetVisibilityChanged(boolean flag){	
		// The key is removed and committed before the new value is committed, so each call writes
		// two separate changes to the shared preferences.
		getPreferenceManager().getSharedPreferences().edit().remove("VisibilityChanged").commit();
		getPreferenceManager().getSharedPreferences().edit().putBoolean("VisibilityChanged", flag).commit();
	 }

	 /**
	  * The flag is true while the screen is in front and false once it is paused; stop and destroy
	  * set it back to true.
	  */
	 @Override
	 public void onResume() {
		 super.onResume();
	     SetVisibilityChanged(true);
	 }
	  	
	 
	 @Override
	 public void onPause() {
		 super.onPause();
		 SetVisibilityChanged(false);
	 }

	 @Override
	 protected void onDestroy(){
		 super.onDestroy();
		 getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		 SetVisibilityChanged(true);
	 }
	 
	 @Override
	 public void onStop(){
		 super.onStop();
		 SetVisibilityChanged(true);
	 }
	    
	 @Override
	 public void onSharedPreferenceChanged(SharedPreferences pref, String key){
	    	//設定値変更
	    	if(key!=null){
	    	  // Only the two gradation keys react here; each redraws its row icon from the stored
	    	  // colour, defaulting to 0 (black).
	    	  if(key.equals("gradation0")){ //カラーアイコンを変える
	    	    SetIcon("gradation0",pref.getInt("gradation0",0));
	    	}
	    	if(key.equals("gradation1")){
	    		SetIcon("gradation1",pref.getInt("gradation1", 0));
	    	}	
	       }
	 }
	    
	/**
	 * Looks up the file-system path for a content URI by querying the MediaStore DATA column and
	 * reading the first row.
	 */
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker changes nothing.
		if(resultCode != RESULT_OK){
			return;
		}
		
		Bundle extras = data.getExtras();
		
		switch(requestCode){
		case ACTION_GRADATION0:
		case ACTION_GRADATION1:
			if(extras != null){		
				int color = extras.getInt("SelectedColor");
				// The picker's colour has red and blue in the opposite byte positions from the
				// stored form, so the low and high bytes trade places and alpha is dropped:
				// 0xFF112233 becomes 0x00332211.
				color = (((color)&0xff)<<16) | (((color>>8)&0xff)<<8) | ((color>>16)&0xff);
				if(requestCode == ACTION_GRADATION0){
					getPreferenceManager().getSharedPreferences().edit().putInt("gradation0", color).commit();
	    		    SetIcon("gradation0",color);
				}else{
					getPreferenceManager().getSharedPreferences().edit().putInt("gradation1",color).commit();
					   SetIcon("gradation1",color);
				}
			}
        	break;
		case ACTION_SELECT_IMAGE:
			if(extras != null){
				// The path is stored as the file manager returned it.
				getPreferenceManager().getSharedPreferences().edit().putString("image_path",extras.getString("Path")).commit();
			}
			break;
		}
	}

	   /**
	    * Loads the raw color_icon resource as bytes, writes the colour into it and decodes the
	    * result as the row icon. Any failure, including a key that is not an IconPreferenceScreen,
	    * leaves the icon unchanged.
	    */
	   public void SetIcon(String key, int color){
		     try{
		     byte[] byData = file2data(getResources().openRawResource(
		                  R.drawable.color_icon));
		     //　ビットマップ色変更
		     byte red   = (byte) ((color >> 16) & 0xFF);
		     byte green = (byte) ((color >> 8) & 0xFF);
		     byte blue   = (byte) (color & 0xFF);
		     // Bytes 54, 55 and 56 receive red, green and blue, and byte 57 is zeroed; for
		     // 0x336699 that writes 0x33, 0x66, 0x99, 0.
		     byData[ 54] = red;
		     byData[ 55] = green;
		     byData[ 56] = blue;
		     byData[ 57] = 0;
		     Bitmap bitmap = BitmapFactory.decodeByteArray(byData, 0, byData.length);
		     Drawable icon = new BitmapDrawable(bitmap);
		     PreferenceScreen screen = getPreferenceScreen();
		     IconPreferenceScreen preference = (
		         IconPreferenceScreen)screen.findPreference(key);
		     preference.setIcon(icon);
		     }
		  catch(Exception e){
		  }
		    
	   }

	/**
	 * Reads the stored colour and swaps it into the picker's byte order; onActivityResult applies
	 * the same swap, and swapping twice restores the value. It then starts ColorPickerDialog from
	 * this class's package with index as the request code. Always returns true so the click counts
	 * as handled.
	 */
	public boolean OpenColorPickerDialog(String key, int index) {
		int color = getPreferenceManager().getSharedPreferences().getInt(key,0);
		color = (((color)&0xff)<<16) | (((color>>8)&0xff)<<8) | ((color>>16)&0xff);
		final Intent intent = new Intent();
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ColorPickerDialog");
		intent.putExtra("SelectedColor", color);
		startActivityForResult(intent, index);
		return true;
	}
	   
	   /**
	    * Copies the whole stream into memory in 1024-byte chunks until read returns zero or less,
	    * then closes the input. On any failure both streams are closed quietly and the original
	    * exception is rethrown.
	    */
	   public static byte[] file2data(InputStream is) throws Exception{
		     byte[] buf = new byte[1024];
		     ByteArrayOutputStream os = null;
		     try
		     {
		            os = new ByteArrayOutputStream();
		            int size;
		            while ((size = is.read(buf)) > 0)
		            {
		                   os.write(buf,0,size);
		            }
		            is.close();
		            os.close();
		            return os.toByteArray();
		     }
		     catch(Exception e)
		     {
		            try
		            {
		                   if (is != null) is.close();
		                   if (os != null) os.close();
		            } catch(Exception e1){}
		            throw e;
		     }
		  }
	    
	  /**
	   * Sets the summary to the entry label at the index of the current value, so the value must
	   * match one of the entry values.
	   */
	  void SetSummary(ListPreference listpref){
		 int listId = listpref.findIndexOfValue(listpref.getValue());
	     CharSequence entries[] = listpref.getEntries();
	     listpref.setSummary(entries[listId]);
	  }
	  
	  /**
	   * In free packages, clicking either gradation row opens the purchase dialog. Otherwise
	   * gradation0 and gradation1 each open the colour picker with their own request code, and
	   * other keys just return true.
	   */
	  public class PreferenceClickListener implements Preference.OnPreferenceClickListener{
		  @Override
		  public boolean onPreferenceClick(Preference pref){
			  boolean ret = true;

			  if(getPackageName().endsWith("free")){			
				   OpenPurchase();
			   }
			  else{
			   if(pref.getKey().equals("gradation0")){
				   ret = OpenColorPickerDialog("gradation0", ACTION_GRADATION0);
			   }
			   else if(pref.getKey().equals("gradation1")){
				   ret = OpenColorPickerDialog("gradation1", ACTION_GRADATION1);
			   }
			  }
			  return ret;
		  }
	  }
}
