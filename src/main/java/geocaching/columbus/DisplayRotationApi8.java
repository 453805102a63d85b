/*
 * Returns the default display's rotation through Display.getRotation, which Android provides from
 * API level 8.
 */
package geocaching.columbus;

import android.content.Context;
import android.view.WindowManager;

public class DisplayRotationApi8 {
	public static int GetRotation(Context ctx){
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation();
	}
}
