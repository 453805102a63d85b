/*
 * Draws the dial image rotated about the view's centre. setDirection stores an angle in degrees
 * and invalidates the view, and onDraw rotates the canvas by that angle before ImageView paints
 * the image, so the angle shows on the next frame.
 */
package geocaching.columbus;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
	int direction=0;
	
	public CompassView(Context context) {
		super(context);
		this.setImageResource(R.drawable.kompas_bg);
    }

	@SuppressWarnings("unused")
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.kompas_bg);
    }

    @Override
	public void onDraw(Canvas canvas) {
    	int h = getHeight(); 
    	int w = getWidth();
    	canvas.rotate(direction, w/2, h/2);
       	super.onDraw(canvas);
    }

    public void setDirection(int direction){
    	this.direction = direction;
        invalidate();
    }
}
