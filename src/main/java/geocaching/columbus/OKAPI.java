/*
 * Handles the return from a web login: it checks the token secret stored in the "tokens"
 * preferences with the searcher for the stored gctype and shows a success or failure dialog. Links
 * with host "columbusloginhome" or "callbackhome" set type 1, which leads to CacheList afterwards;
 * other launches lead to settings. OK clears the dismiss listener before closing so only one
 * activity is started, and it passes loginok along with flags that reuse an existing instance on
 * the stack.
 */
package geocaching.columbus;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.factory.CacheInfoFactory;

public class OKAPI extends TabActivity{

	
	private int type = 0;
	private boolean loginok = false;
	DialogWidth dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// type stays 0 when the activity is not opened from a view link.
		if (android.content.Intent.ACTION_VIEW.equals(getIntent().getAction())){
        Uri uri = getIntent().getData();
	        if (uri.getHost().toLowerCase().equals("columbusloginhome") || uri.getHost().toLowerCase().equals("callbackhome"))
	        	type=1;
	        else
	        	type = 0;
        }
		
        base.Init(R.layout.blank,4);
		
		final SharedPreferences settings = base.ctx.getSharedPreferences("tokens", MODE_PRIVATE);
		int gctype = settings.getInt("gctype", 0);
        String tokenSecret = settings.getString("tokenSecret", "");
        
        
		CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(gctype,base);
		dialog = new DialogWidth(this, R.style.dialog1,R.layout.confirm_dialog);
		
		// An empty stored secret is passed on as is; the searcher alone decides the result.
		if (searcher.VerifyLogin(tokenSecret)){
			loginok = true;
			((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.oauth_connect_success);
		}
		else {
			loginok = false;
			((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.oauth_connect_failed);
		}
		
		dialog.show();

		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

					dialog.setOnDismissListener(null);
					dialog.dismiss();

					Intent i = new Intent(base.ctx, (type == 0) ? settings.class : CacheList.class);
					i.putExtra("loginok", loginok);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					base.ctx.startActivity(i);
			}
		});

		// This runs on every other dismissal; the OK button above removes it first.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				base.StartActivity((type == 0) ? settings.class : CacheList.class);
			}
		});		

		
		// Hiding Cancel leaves OK or a plain dismissal as the only ways out, and both lead on.
		dialog.findViewById(R.id.buttonCancel).setVisibility(View.GONE);

		
	}

}
