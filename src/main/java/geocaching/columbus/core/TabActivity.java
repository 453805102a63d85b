/*
 * Fragment activity base that creates a GpsData for itself, forwards lifecycle callbacks to it,
 * and lets its helper consume activity results first.
 */
package geocaching.columbus.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;

import geocaching.columbus.GpsData;

public class TabActivity extends FragmentActivity {

    public GpsData base;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // base is created and initialized before super.onCreate, so it already exists during that
        // call.
        base = new GpsData(this);

        base.onCreate(this);
        super.onCreate(savedInstanceState);


        // StrictMode exists from API 9; permitAll stops the main thread from being flagged for
        // disk or network access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        base.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        base.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        base.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        base.onStop();
    }

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no helper, the result is dropped rather than passed to super.
        if (base.mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!base.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
