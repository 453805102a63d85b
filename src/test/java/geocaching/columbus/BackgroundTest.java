/*
 * Robolectric tests of the Background screen, reached through the settings screen's background
 * entry. Each test picks a type by spinner position (0 default, 1 image file, 2 gradient, 3 solid
 * colour, 4 wallpaper), fills the fields and presses OK, then builds a fresh settings screen to
 * see what was applied. Invalid input must raise a toast, keep Background open and store nothing.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import geocaching.columbus.components.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** Opens Background from the settings screen and chooses the type. */
	private Background open(int type) {
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		SettingsTest.open(screen, R.string.background);
		// SettingsTest.open taps the entry, and the intent that tap started is replayed to build
		// Background itself.
		Background bg = Robolectric.buildActivity(Background.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((Spinner) bg.findViewById(R.id.sType)).setSelection(type);
		// Lets the spinner's selection callback run, so the layout for the chosen type is shown
		// before the test touches it.
		ShadowLooper.idleMainLooper();
		return bg;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * A new settings activity reads the stored choice, so its background view shows what OK saved.
	 */
	private static View nextScreenBackground() {
		return Robolectric.buildActivity(settings.class).setup().get().findViewById(R.id.rlBg);
	}

	@Test
	public void solidColourFromThePickerIsApplied() {
		Background bg = open(3);
		assertEquals(View.VISIBLE, bg.findViewById(R.id.lSolid).getVisibility());
		bg.findViewById(R.id.ivPicker1).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		View swatches = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Swatch cells are taken as 36dp scaled by density; x at half a cell and y at 2.5 cells
		// lands in the middle of column 0, row 2, counting from 0.
		float cell = 36 * bg.getResources().getDisplayMetrics().density;
		swatches.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cell / 2, cell * 2.5f, 0)); // row 2, column 0: red
		// The tap closes the picker and writes the colour into the first colour field.
		assertFalse(picker.isShowing());
		assertEquals("#ffff0000", ((EditText) bg.findViewById(R.id.etColor1)).getText().toString());

		bg.findViewById(R.id.buttonOK).performClick();
		assertTrue(bg.isFinishing());
		// The solid type becomes a ColorDrawable of exactly the picked colour.
		assertEquals(0xffff0000, ((ColorDrawable) nextScreenBackground().getBackground()).getColor());
	}

	@Test
	public void imageFileIsStoredAndShown() throws Exception {
		Background bg = open(1);
		File image = new File(bg.getCacheDir(), "photo.png");
		// A real 40 by 30 PNG, so the chosen file passes the existence and extension checks.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		bg.findViewById(R.id.ivFilePicker).performClick();
		Intent pick = shadowOf(bg).getNextStartedActivityForResult().intent;
		// Answers the file picker's startActivityForResult with a file URI.
		shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		bg.findViewById(R.id.buttonOK).performClick();
		assertTrue(bg.isFinishing());

		settings next = Robolectric.buildActivity(settings.class).setup().get();
		assertEquals(View.VISIBLE, next.findViewById(R.id.ivBg).getVisibility());
		// Reopening Background shows the stored path in the image field.
		assertEquals(image.getPath(), ((EditText) open(1).findViewById(R.id.etImage)).getText().toString());
	}

	@Test
	public void gradientWallpaperAndDefaultAreApplied() {
		Background bg = open(2);
		type(bg, R.id.etColor2, "#102030");
		type(bg, R.id.etColor3, "#405060");
		type(bg, R.id.etAngle, "45");
		bg.findViewById(R.id.buttonOK).performClick();
		assertTrue(bg.isFinishing());
		// A gradient is drawn as a ShapeDrawable.
		assertTrue(nextScreenBackground().getBackground() instanceof ShapeDrawable);

		open(4).findViewById(R.id.buttonOK).performClick();
		settings next = Robolectric.buildActivity(settings.class).setup().get();
		assertNull(next.findViewById(R.id.rlBg).getBackground());
		// The wallpaper type clears the view's background and lets the system wallpaper show
		// through the window.
		assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);

		open(0).findViewById(R.id.buttonOK).performClick();
		// Type 0 restores the fixed default colour.
		assertEquals(0xFF1E2A36, ((ColorDrawable) nextScreenBackground().getBackground()).getColor());
	}

	@Test
	public void wrongInputIsAnsweredAndNothingStored() throws Exception {
		Background bg = open(3);
		type(bg, R.id.etColor1, "#12");
		bg.findViewById(R.id.buttonOK).performClick();
		assertEquals("Invalid colour: use #RRGGBB.", ShadowToast.getTextOfLatestToast());

		((Spinner) bg.findViewById(R.id.sType)).setSelection(2);
		type(bg, R.id.etColor2, "#102030");
		type(bg, R.id.etColor3, "#405060");
		// The colours are valid here, so only the non-numeric angle trips the check.
		type(bg, R.id.etAngle, "steep");
		bg.findViewById(R.id.buttonOK).performClick();
		assertEquals("Invalid colours or angle.", ShadowToast.getTextOfLatestToast());

		((Spinner) bg.findViewById(R.id.sType)).setSelection(1);
		File text = new File(bg.getCacheDir(), "notes.txt");
		type(bg, R.id.etImage, text.getPath());
		bg.findViewById(R.id.buttonOK).performClick();
		assertEquals("The file does not exist.", ShadowToast.getTextOfLatestToast());
		// Once the file exists, only its .txt extension is left to reject.
		assertTrue(text.createNewFile());
		bg.findViewById(R.id.buttonOK).performClick();
		assertEquals("Choose a .png or .jpg file.", ShadowToast.getTextOfLatestToast());

		// After four rejections the screen is still open and background_type is still empty, so no
		// choice was saved.
		assertFalse(bg.isFinishing());
		assertEquals("", SettingsTest.setting("background_type"));
	}
}
