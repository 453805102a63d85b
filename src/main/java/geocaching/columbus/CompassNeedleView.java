/*
 * Draws the needle image rotated about the view's centre. setDirection stores an angle in degrees
 * and invalidates the view, and onDraw rotates the canvas by that angle before the ImageView
 * paints, so the angle takes effect on the next frame.
 */
package geocaching.columbus;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassNeedleView extends ImageView {
	int direction=0;

	public CompassNeedleView(Context context) {
		super(context);
		this.setImageResource(R.drawable.kompas_arrow);
    }
	
	@SuppressWarnings("unused")
	public CompassNeedleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.kompas_arrow);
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
