/*
 * Lifecycle callbacks that a helper receives from the activity hosting it.
 */
package geocaching.columbus.core;

import android.content.Context;

public interface IActivity
{
	void onCreate(Context ctx);

	void onDestroy();

	void onPause();

	void onResume();

	void onStop();
}
