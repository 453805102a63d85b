/*
 * Lets the app's own string and drawable resources replace osmdroid's built-in ones. Each getter
 * finds a field in the app's R class named exactly like the requested enum constant and loads that
 * resource; if there is no such field or loading fails, the osmdroid default is returned, so
 * overriding needs only a resource of the same name.
 */
package geocaching.columbus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * Implementation of ResourceProxy which uses android resources for loading resources.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {


	private final Context mContext;
	
	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	public String getString(final ResourceProxy.string pResId) {
		try {
			// Reflection on the static field name; a missing name throws and falls back below.
			final Field f = R.string.class.getDeclaredField(pResId.name());
			final int id = f.getInt(null);
			return mContext.getString(id);
		} catch (final Exception e) {
			return super.getString(pResId);
		}
	}

	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		try {
			final Field f = R.drawable.class.getDeclaredField(pResId.name());
			final int id = f.getInt(null);
			return BitmapFactory.decodeResource(mContext.getResources(), id);
		} catch (final Exception e) {
			return super.getBitmap(pResId);
		}
	}

	public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
		try {
			final Field f = R.drawable.class.getDeclaredField(pResId.name());
			final int id = f.getInt(null);
			// Same lookup as getBitmap, but returns a drawable instead of a decoded bitmap.
			return mContext.getResources().getDrawable(id);
		} catch (final Exception e) {
			return super.getDrawable(pResId);
		}
	}



}
