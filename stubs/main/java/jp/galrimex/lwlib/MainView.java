// Stand-in for the ad service that MainView fronts: no ads are fetched; OpenAd only puts a
// visible placeholder banner, naming the ad id, into the layout it is given.
package jp.galrimex.lwlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainView
{
	public static void OpenAd(Activity activity, LinearLayout layout, String id, int position)
	{
		TextView banner = new TextView(activity);
		banner.setText("Ad (" + id + ")");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 220, 120));
		banner.setMinHeight(100);
		layout.addView(banner, position);
	}
}
