package geocaching.columbus;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/** Host part: replaces Robolectric's own shadow, which skips the constructor, so that osmdroid's MapView can zoom. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
