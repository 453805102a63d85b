/*
 * Looks up the launcher activity through the package manager, builds and runs it with Robolectric
 * under native graphics, walks its view tree to print every visible non-empty text, then renders
 * the decor view into a PNG. Because the activity is found by query, the test follows whatever the
 * manifest marks as launcher.
 */
package geocaching.columbus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (Robolectric is the app's host here): opens the launcher activity, prints its texts, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; if no launcher activity is declared, the list is empty and get(0)
		// throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		// Makes the intent explicit, so the activity receives the same component a launcher would
		// send.
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// setup() takes the activity through create, start, resume and visible. asSubclass throws
		// ClassCastException if the named class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.activityInfo.name);
		print(root);
		// A bitmap needs a width and height of at least 1, so a root that has not been laid out
		// still yields a 1x1 image instead of an exception.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void print(View view) {
		// isShown also checks the ancestors, so returning here skips a whole hidden subtree.
		if (!view.isShown())
			return;
		// EditTexts and Buttons are TextViews too, so their texts are printed as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
