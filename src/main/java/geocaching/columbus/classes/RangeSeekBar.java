/*
 * A custom view for choosing a whole-number range with two thumbs on one track. Values are kept as
 * ints between min and max, with selectedMin never above selectedMax. ValueToX and XToValue map
 * between values and pixels on a track inset by the thumb radius. Touches pick a thumb on down,
 * move it on move and up, and report changes to the listener in the bar's own number type.
 */
package geocaching.columbus.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range of whole values between absoluteMin and absoluteMax.
 * The thumb nearer to the touch follows the finger and snaps to whole values.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Kept only so ToT can tell which Number class to return.
	 */
	private final T absoluteMin;
	private final int min;
	private final int max;
	/**
	 * selectedMin and selectedMax always lie in [min, max] with selectedMin <= selectedMax; the
	 * setters and MoveThumb keep this.
	 */
	private int selectedMin;
	private int selectedMax;
	// 0 = no thumb held, 1 = min thumb, 2 = max thumb
	private int pressed = 0;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.min = absoluteMin.intValue();
		this.max = absoluteMax.intValue();
		selectedMin = min;
		selectedMax = max;
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSelectedMinValue(T value) {
		// With min 1 and max 5, a value of 7 becomes 5 and selectedMax is pulled up to 5 as well.
		selectedMin = Math.max(min, Math.min(max, value.intValue()));
		if (selectedMax < selectedMin) selectedMax = selectedMin;
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		selectedMax = Math.max(min, Math.min(max, value.intValue()));
		if (selectedMin > selectedMax) selectedMin = selectedMax;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200 dp wide when the parent sets no width, otherwise the width given; the height asks
		// for 40 dp.
		int width = (int) (200 * density);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		int height = resolveSize((int) (40 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private float Radius() {
		return 12 * density;
	}

	/**
	 * Width 300 px, density 1, no padding: left 12, right 288; with min 1 and max 5, value 3 maps
	 * to 12 + 2 * 276 / 4 = 150.
	 */
	private float ValueToX(int value) {
		float left = Radius() + getPaddingLeft();
		float right = getWidth() - Radius() - getPaddingRight();
		// A single-value range would divide by zero, so both thumbs sit at the left end.
		if (max == min) return left;
		return left + (value - min) * (right - left) / (max - min);
	}

	private int XToValue(float x) {
		float left = Radius() + getPaddingLeft();
		float right = getWidth() - Radius() - getPaddingRight();
		// Before layout the width is 0 and the track has no length.
		if (right <= left) return min;
		// Rounds to the nearest whole value, which makes the thumbs snap.
		int value = min + Math.round((x - left) * (max - min) / (right - left));
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float half = 2 * density;
		paint.setColor(0xFF888888);
		canvas.drawRect(ValueToX(min), cy - half, ValueToX(max), cy + half, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawRect(ValueToX(selectedMin), cy - half, ValueToX(selectedMax), cy + half, paint);
		DrawThumb(canvas, ValueToX(selectedMin), cy, pressed == 1);
		DrawThumb(canvas, ValueToX(selectedMax), cy, pressed == 2);
	}

	private void DrawThumb(Canvas canvas, float x, float y, boolean isPressed) {
		paint.setColor(isPressed ? 0xFF0077AA : 0xFF33B5E5);
		canvas.drawCircle(x, y, Radius(), paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(x, y, Radius() / 3, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float dMin = Math.abs(x - ValueToX(selectedMin));
			float dMax = Math.abs(x - ValueToX(selectedMax));
			// When both thumbs sit on one value, the side of the touch decides which one moves.
			if (dMin < dMax || (dMin == dMax && x < ValueToX(selectedMin))) pressed = 1;
			else pressed = 2;
			// Keeps a scrolling parent from taking the drag away from the bar.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			MoveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressed != 0) MoveThumb(x);
			return true;
		// The last position is applied, then the case falls into CANCEL to release the thumb.
		case MotionEvent.ACTION_UP:
			if (pressed != 0) MoveThumb(x);
			// falls through
		case MotionEvent.ACTION_CANCEL:
			pressed = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void MoveThumb(float x) {
		int value = XToValue(x);
		int oldMin = selectedMin;
		int oldMax = selectedMax;
		// A thumb stops at the other one instead of passing it.
		if (pressed == 1) selectedMin = Math.min(value, selectedMax);
		else selectedMax = Math.max(value, selectedMin);
		invalidate();
		// The listener hears only real changes, not moves within the same value.
		if ((oldMin != selectedMin || oldMax != selectedMax) && listener != null)
			listener.onRangeSeekBarValuesChanged(this, ToT(selectedMin), ToT(selectedMax));
	}

	/**
	 * Hands a whole value back in the number type the bar was made with.
	 */
	@SuppressWarnings("unchecked")
	private T ToT(int value) {
		// Double and Float bars still get whole numbers.
		if (absoluteMin instanceof Long) return (T) Long.valueOf(value);
		if (absoluteMin instanceof Double) return (T) Double.valueOf(value);
		if (absoluteMin instanceof Float) return (T) Float.valueOf(value);
		return (T) Integer.valueOf(value);
	}
}
