/*
 * Launcher activity that sends the user to the system live-wallpaper picker and then closes
 * itself. It first starts the picker's list activity by explicit class name and falls back to the
 * chooser intent action. On success it shows a toast naming which wallpaper to pick, then
 * finishes. If both launches fail it shows a dialog with manual steps instead, and the activity
 * ends only when that dialog's button is pressed.
 */
package jp.galrimex.soapbubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Locale;

public class OpenView extends Activity {
	String Text_jp = "この機種ではライブ壁紙一覧が表示出来ませんでした。\n\nお手数ですが\n\n[ホーム] > [メニュー] > [壁紙] > [ライブ壁紙]\n\nから手動で選択してください。\n";
	String Text_en = "In this model could not list the Live wallpaper.\n\nSorry, please select the manual.\n\n[Home]> [Menu]> [Wallpaper]> [Live wallpaper]";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//ライブ壁紙一覧画面を開く
		if(OpenLiveWallPaperList()==false && OpenLiveWallPaperChoser()==false){
			// Reached only when both launches threw ActivityNotFoundException; the chooser is
			// tried only after the list launch fails, because && short-circuits.
			OpenFaild();
		}
		else{
			//使い方を表示
			String app_name;
			// Free packages name the free wallpaper title in the hint.
			if(getPackageName().endsWith("free")){ 
				app_name = getResources().getString(R.string.wallpaper_name_free);
			}
			else{
				app_name = getResources().getString(R.string.wallpaper_name);
			}
			
			// Japanese text is used only when the default locale equals ja_JP exactly; every other
			// locale gets English.
			boolean isJapanese = Locale.getDefault().equals(Locale.JAPAN);
			String message;
			
			if(isJapanese){
				message = "リストから  \"" + app_name + "\" を選択してください。";
				
			}else{//other
				message = "Choose \"" + app_name + "\" in the list.";
			}
			
			Toast toast = Toast.makeText(this,message,Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.show();
			finish();
		}
	}

	boolean OpenLiveWallPaperList(){
		boolean ret = false;
		
		try{
			String className = "com.android.wallpaper.livepicker.LiveWallpaperListActivity";
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// The package is everything before the last dot: "com.android.wallpaper.livepicker".
			int    dotIndex = className.lastIndexOf('.');
			String packageName = className.substring(0,dotIndex);
			intent.setClassName(packageName, className);
			// Launched in a new task; success means only that startActivity did not throw.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			ret = true;
		}catch(ActivityNotFoundException e){
		}
		
		return ret;
	}
	boolean OpenLiveWallPaperChoser(){
		boolean ret = false;
		
		try{
			   Intent intent = new Intent();
			   
			   intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			   
			   startActivity(intent);
			   ret = true;
		}catch(ActivityNotFoundException e){
		}
		
		return ret;
	}
	
	void OpenFaild(){
	String cancel;	
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	alertDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);
		
	alertDialogBuilder.setTitle("open faild");
	boolean isJapanese = Locale.getDefault().equals(Locale.JAPAN);
	if(isJapanese){
		alertDialogBuilder.setMessage(Text_jp);
		cancel = "キャンセル";
		  }
	else{//other
		alertDialogBuilder.setMessage(Text_en);
		cancel = "Cancel";
	    }

	alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	});
	
	// Back cannot dismiss the dialog, so the Cancel button's finish call is the only way to close
	// this screen.
	alertDialogBuilder.setCancelable(false);
	alertDialogBuilder.create().show();
	}
	}
