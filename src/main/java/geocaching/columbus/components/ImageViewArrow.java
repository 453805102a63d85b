package geocaching.columbus.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Arrow of a list row that points to the cache. Like CompassNeedleView, the canvas is turned about
 * the view centre by direction degrees; without an image from the layout a plain arrow is drawn.
 */
public class ImageViewArrow extends ImageView {
	int direction = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public ImageViewArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFFFF8800);
		if (getDrawable() == null) {
			int size = (int) (24 * context.getResources().getDisplayMetrics().density);
			setMinimumWidth(size);
			setMinimumHeight(size);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();
		canvas.rotate(direction, w/2, h/2);
		if (getDrawable() != null) {
			super.onDraw(canvas);
			return;
		}
		// An arrow pointing up (north) before the rotation.
		float r = Math.min(w, h) / 2f;
		path.reset();
		path.moveTo(w/2f, h/2f - r);
		path.lineTo(w/2f + r * 0.6f, h/2f + r);
		path.lineTo(w/2f, h/2f + r * 0.5f);
		path.lineTo(w/2f - r * 0.6f, h/2f + r);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * Invalidate redraws with the new angle and must run on the UI thread.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		invalidate();
	}
}
