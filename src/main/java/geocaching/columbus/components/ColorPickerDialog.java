package geocaching.columbus.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * Picks a colour from a grid of swatches. The top strip shows the initial colour; a tap on any
 * swatch hands back that colour, always opaque, and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int COLS = 8;
	private static final int ROWS = 5;

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor | 0xFF000000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new SwatchView(getContext()));
	}

	/**
	 * Colour of a grid cell: row 0 is the initial colour, row 1 greys from black to white, rows 2-4
	 * eight hues as full, pale and dark shades.
	 */
	private int ColorAt(int row, int col) {
		if (row == 0) return initialColor;
		if (row == 1) {
			int v = col * 255 / (COLS - 1);
			return Color.rgb(v, v, v);
		}
		float[] hsv = { col * 360f / COLS, row == 3 ? 0.5f : 1f, row == 4 ? 0.6f : 1f };
		return Color.HSVToColor(hsv);
	}

	private class SwatchView extends View {
		private final Paint paint = new Paint();
		private final int cell;

		SwatchView(Context context) {
			super(context);
			cell = (int) (36 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(COLS * cell, ROWS * cell);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(initialColor);
			canvas.drawRect(0, 0, COLS * cell, cell, paint);
			for (int row = 1; row < ROWS; row++)
				for (int col = 0; col < COLS; col++) {
					paint.setColor(ColorAt(row, col));
					canvas.drawRect(col * cell, row * cell, (col + 1) * cell, (row + 1) * cell, paint);
				}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int col = Math.max(0, Math.min(COLS - 1, (int) (event.getX() / cell)));
				int row = Math.max(0, Math.min(ROWS - 1, (int) (event.getY() / cell)));
				listener.colorChanged(ColorAt(row, col) | 0xFF000000);
				dismiss();
			}
			return true;
		}
	}
}
