package de.pelvalia.roster;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Mixes a colour with one slider each for red, green and blue (and alpha when asked for) over a
 * swatch of it. OK hands the colour to onColorSelected; the other button, and cancelling, call
 * onCancelled, with which the callers offer the colours already in use.
 */
public class ColorPickerDialog {

	public interface ColorPickerListener {

		void onColorSelected(ColorPickerDialog dialog, int color);

		default void onCancelled(ColorPickerDialog dialog) {
		}
	}

	public final AlertDialog dialog;

	/** Without alpha the colour is always opaque. */
	private int color;

	public ColorPickerDialog(Context context, int color, boolean alpha, final ColorPickerListener listener) {
		this.color = alpha ? color : color | 0xFF000000;
		final View swatch = new View(context);
		swatch.setBackgroundColor(this.color);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		// Each slider holds one byte of the colour: red, green, blue, then alpha.
		for (final int shift : alpha ? new int[] {16, 8, 0, 24} : new int[] {16, 8, 0}) {
			SeekBar slider = new SeekBar(context);
			slider.setMax(255);
			slider.setProgress(this.color >>> shift & 0xFF);
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ColorPickerDialog.this.color = ColorPickerDialog.this.color & ~(0xFF << shift) | progress << shift;
					swatch.setBackgroundColor(ColorPickerDialog.this.color);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(slider);
		}
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.color)
				.setView(layout)
				.setPositiveButton(R.string.ok, (d, which) -> listener.onColorSelected(this, this.color))
				.setNegativeButton(R.string.colours_in_use, (d, which) -> listener.onCancelled(this))
				.setOnCancelListener(d -> listener.onCancelled(this))
				.create();
	}

	public void show() {
		dialog.show();
	}
}
