/*
 * Builds its layout in code: a swatch, then a labelled 0 to 255 SeekBar per channel, then OK and
 * Cancel. The three bars are the only state. GetColor packs them into 0xRRGGBB, and each bar move
 * repaints the swatch through onProgressChanged.
 */
package jp.galrimex.soapbubble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user choose a colour with red, green and blue bars over a swatch. Started with extra
 * SelectedColor (0xRRGGBB); OK returns the chosen colour the same way with RESULT_OK, Cancel or
 * back returns nothing.
 */
public class ColorPickerDialog extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Index 0 is red, 1 green and 2 blue; SettingTest sets them directly.
	 */
	final SeekBar[] bars = new SeekBar[3];
	private TextView swatch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = getIntent().getIntExtra("SelectedColor", 0);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new TextView(this);
		swatch.setMinHeight(120);
		layout.addView(swatch);
		final String[] names = {"Red", "Green", "Blue"};
		for (int i = 0; i < 3; i++) {
			TextView name = new TextView(this);
			name.setText(names[i]);
			layout.addView(name);
			bars[i] = new SeekBar(this);
			bars[i].setMax(255);
			// Shifts of 16, 8 and 0 pick red, green and blue; for example, 0x112233 sets the bars
			// to 0x11, 0x22 and 0x33.
			bars[i].setProgress((color >> (16 - 8 * i)) & 0xff);
			bars[i].setOnSeekBarChangeListener(this);
			layout.addView(bars[i]);
		}
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			// The result uses the same extra name and packing as the request.
			setResult(RESULT_OK, new Intent().putExtra("SelectedColor", GetColor()));
			finish();
		});
		layout.addView(ok);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> finish());
		layout.addView(cancel);
		setContentView(layout);
		// setProgress ran before the listener was set, so the swatch is painted once here; bar is
		// unused.
		onProgressChanged(null, 0, false);
	}

	int GetColor() {
		// Each progress fills one byte. For example, 0x11, 0x22 and 0x33 give 0x112233.
		return bars[0].getProgress() << 16 | bars[1].getProgress() << 8 | bars[2].getProgress();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// GetColor has a zero alpha byte, so full alpha is added to keep the swatch opaque.
		swatch.setBackgroundColor(0xff000000 | GetColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {}
}
