/*
 * Exercises OKAPI OAuth login against the local server started by Fixtures, with the test doing
 * the browser's part. Pressing OK in a site's connect dialog starts a VIEW intent to the authorise
 * page. authorise fetches that page without following the redirect and returns the callback from
 * the Location header. callback hands that URI to the OKAPI screen and reads the title of its
 * result dialog. The tests then check the access token kept in the "tokens" preferences under a
 * key ending in a site number, and which screen the result dialog's OK starts.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OAuth login of the OKAPI sites against the stand-in server; the test plays the browser. */
@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest {

	@Before
	public void server() throws Exception {
		// Runs before each test, so the authorise URLs in the started intents can be reached.
		Fixtures.startServer();
	}

	/** Opens the authorise page of the started VIEW intent and returns the callback it redirects to. */
	static Uri authorise(Intent view) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		HttpURLConnection c = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		// The redirect target is captured instead of requested, since it is the callback meant for
		// the app.
		c.setInstanceFollowRedirects(false);
		// The page must answer with a redirect whose target carries the oauth_verifier parameter,
		// which refusedTokenIsAnswered alters.
		assertEquals(302, c.getResponseCode());
		return Uri.parse(c.getHeaderField("Location"));
	}

	/** Confirms the site's connect dialog and returns the callback the browser is sent to. */
	static Uri confirm(Activity a) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		return authorise(shadowOf(a).getNextStartedActivity());
	}

	/** The callback opens the OKAPI screen; returns the title of its result dialog. */
	static String callback(Uri uri) {
		// setup runs the whole lifecycle, so OKAPI has handled the callback and shown its dialog
		// before the title is read.
		Robolectric.buildActivity(OKAPI.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString();
	}

	@Test
	public void loginFromSettings() throws Exception {
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		shadowOf((ListView) s.findViewById(R.id.lList)).performItemClick(1); // opencaching.pl
		assertEquals(s.getString(R.string.oauth_connect_success), callback(confirm(s)));
		// On success an access token is stored; the key suffix 6 belongs to the site picked in the
		// list.
		assertNotNull(s.getSharedPreferences("tokens", 0).getString("accessToken6", null));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Intent back = shadowOf(s).getNextStartedActivity();
		assertEquals(settings.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("loginok", false));
		// Runs any posted work first, so the next assertion proves settings was started only once.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(s).getNextStartedActivity()); // started once
	}

	@Test
	public void loginFromQuickStart() throws Exception {
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		list.findViewById(R.id.btnLogin).performClick();
		Dialog sites = ShadowDialog.getLatestDialog();
		((Spinner) sites.findViewById(R.id.sGCType)).setSelection(2); // OC, opencaching.de
		// Delivers the spinner's selection callback, so OK acts on the site just chosen.
		ShadowLooper.idleMainLooper();
		sites.findViewById(R.id.buttonOK).performClick();
		Uri uri = confirm(list);
		// A login begun from the quick start gets this callback host, and the result dialog's OK
		// then starts CacheList instead of settings.
		assertEquals("columbusloginhome", uri.getHost());
		assertEquals(list.getString(R.string.oauth_connect_success), callback(uri));
		assertNotNull(list.getSharedPreferences("tokens", 0).getString("accessToken3", null));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(CacheList.class.getName(), back.getComponent().getClassName());
		CacheList home = Robolectric.buildActivity(CacheList.class, back).setup().get();
		assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.tvLoginCompleted).getVisibility());
	}

	@Test
	public void refusedTokenIsAnswered() throws Exception {
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		shadowOf((ListView) s.findViewById(R.id.lList)).performItemClick(2); // opencaching.de
		Uri uri = confirm(s);
		// Prefixing a digit changes the verifier, so the server refuses the token exchange.
		String forged = uri.toString().replace("oauth_verifier=", "oauth_verifier=1");
		assertEquals(s.getString(R.string.oauth_connect_failed), callback(Uri.parse(forged)));
		// A refused exchange stores no token for that site.
		assertNull(s.getSharedPreferences("tokens", 0).getString("accessToken3", null));
	}
}
