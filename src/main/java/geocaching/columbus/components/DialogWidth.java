/*
 * Dialog that stretches its window to the full screen width once created, optionally with a given
 * theme and content layout.
 */
package geocaching.columbus.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DialogWidth extends Dialog {

	public DialogWidth(Context context) {
		super(context);

	}
	/**
	 * theme is passed to Dialog as its theme resource.
	 */
	public DialogWidth(Context ctx,int theme, int layout){
		
		super(ctx, theme);
		setContentView(layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs after super.onCreate; getAttributes returns WindowManager.LayoutParams, so the cast
		// back holds and only the width changes.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

	}

}
