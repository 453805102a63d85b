/*
 * Binds to a Context through onCreate, then reads and writes values in the GlobalPrefs shared
 * preferences and builds the standard screen. Init stores the selected tab, and optionally the
 * list sub-tab, before SetLayout sets the main layout and inflates the given layout into its
 * content area, so a Tabs view created during that inflation reads the new selection.
 * GetRefreshList and SetRefreshList pass a one-shot flag between screens.
 */
package geocaching.columbus.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import geocaching.columbus.R;

public class ActivityUtils implements IActivity {

	public static final String PREFS_NAME = "GlobalPrefs";
	public static final String TAB_LIST_NAME = "tablist";
	/**
	 * TAB_LIST and TAB_LIST_CACHE are both 0; the TAB_LIST_ values are the list sub-tabs stored
	 * under TAB_LIST_NAME.
	 */
	public static final int TAB_LIST = 0;
	public static final int TAB_LIST_CACHE = 0;
	public static final int TAB_LIST_TB = 1;
	public static final int TAB_LIST_GROUPS = 2;
	public static final int TAB_LIST_WAYPOINTS = 3;
	public final int TAB_DETAIL = 1;
	public final int TAB_MAP = 2;
	public final int TAB_COMPASS = 3;
	public final int TAB_SETTINGS = 4;
	public ImageView ivBg;
	public final String GROUP_SELECTED = "selectedgroup";
	/**
	 * Must be set through onCreate before any other method is called, since every one of them
	 * reads preferences or views through it.
	 */
	public Context ctx;

	public ActivityUtils() {

	}
	
	public String GetParam(String name, String defaultValue)
	{
		// Each getter and setter reopens the same private preferences file by name, so all
		// instances share the values.
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String value = defaultValue;

		try {
			value = settings.getString(name, defaultValue);
		} catch (Exception ex) {
			Log.e("E", "" + ex.getMessage());
		}

		return value;
	}

	public int GetParam(String name, int defaultValue)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(name, defaultValue);
	}

	public void SetParam(String name, String value)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);

		editor.commit();
	}

	public void SetParam(String name, int value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);

		editor.commit();
	}

	public int GetTab() {
		// Returns 0, the list tab, when no tab has been stored.
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("selectedtab", 0);
	}

	public void SetTab(int tabindex) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("selectedtab", tabindex);
		editor.commit();
	}

	public void SetTab(int tabindex, int tablist) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("selectedtab", tabindex);
		editor.commit();
		SetParam(TAB_LIST_NAME, tablist);
	}

	@Override
	public void onCreate(Context ctx) {
		this.ctx = ctx;

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStop() {

	}

	public void Init(int layout) {
		SetLayout(layout);
	}

	public void SetBackgroundFirst() {

	}

	public void Init(int layout, int tab) {

		SetTab(tab);
		SetLayout(layout);

	}

	public void Init(int layout, int tab, int tablist) {
		SetTab(tab, tablist);
		SetLayout(layout);

	}

	public void SetBackground() {
		 
	}

	private void SetLayout(int layout) {

		InitLayout();

		// Requires ctx to be an Activity whose main layout has lContent and ivBg; the inflated
		// layout is appended to lContent.
		LinearLayout ll = (LinearLayout) ((Activity) ctx)
				.findViewById(R.id.lContent);

		LayoutInflater layoutInflater = (LayoutInflater) ctx
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(layout, ll);
		ivBg = (ImageView) ((Activity) ctx).findViewById(R.id.ivBg);
		
	}

	private void InitLayout() {
		// The title feature must be requested before the setContentView below; a failure here is
		// ignored so the content is still set.
		try {
			((Activity) ctx).requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {

		}

		((Activity) ctx).setContentView(R.layout.main);

	}

	public boolean GetRefreshList() {

		// Reading resets the flag to 0, so only the first caller after SetRefreshList sees true.
		boolean refresh = (GetParam("refreshlist", 0) == 1);
		SetParam("refreshlist", 0);

		return refresh;

	}

	/**
	 * Ukaze zpravu listu, ze se ma obnovit
	 */

	public void SetRefreshList() {
		SetParam("refreshlist", 1);

	}

	public void DeletePosition() {
		// Clears the separate "global" preferences file, not GlobalPrefs, so tab and refresh
		// values survive.
		SharedPreferences.Editor editor = ctx
				.getSharedPreferences("global", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
