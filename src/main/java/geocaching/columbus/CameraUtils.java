package geocaching.columbus;

import android.hardware.Camera;

import java.util.List;

/**
 * The compass flashlight: the camera's flash in torch mode.
 */
public class CameraUtils {

	/**
	 * Turns the torch on. Without a torch flash mode the camera is released and a RuntimeException
	 * is thrown; the caller shows the "no flash" toast.
	 */
	public static void LightOn(Camera camera) {
		Camera.Parameters p = camera.getParameters();
		List<String> modes = p.getSupportedFlashModes();
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			camera.release();
			throw new RuntimeException("no flash");
		}
		p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(p);
		camera.startPreview();
	}
}
