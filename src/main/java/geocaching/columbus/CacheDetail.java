/*
 * Android screen that shows one geocache or waypoint record with its listing HTML, logs, spoilers,
 * attributes, related waypoints and travel bugs, plus an options menu of actions on it. onCreate
 * binds the views and installs the expand/collapse handlers, and when opened from a VIEW link it
 * resolves the record from the URI or hands a blank record to Utils.ShowCacheDetail for loading.
 * ShowDetail renders the shared field ci into the views and runs from onResume, after
 * found/unfound menu actions, after child activities return RESULT_OK, and when the loading
 * helpers call onEventSend. The ci field and the stylesEnabled flag are the state shared by all
 * handlers.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoGC;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements OnEventListener so that Utils and CacheInfoGC can report back through onEventSend
 * once data has been read.
 */
public class CacheDetail extends TabActivity implements OnEventListener {

	/**
	 * Item ids matched by the switch in onMenuItemSelected; the third argument of each menu.add
	 * call, not these values, sets the display order.
	 */
	protected static final int MENU_NAVIGATE = 0;
	protected static final int MENU_HINT = 2;
	protected static final int MENU_CACHE = 3;
	protected static final int MENU_MAP = 5;
	protected static final int MENU_LISTING = 7;
	protected static final int MENU_WEB = 8;
	protected static final int MENU_LOGVISIT = 9;
	protected static final int MENU_LOGS = 10;
	protected static final int MENU_PROJECT = 11;
	protected static final int MENU_REFRESH = 12;
	protected static final int MENU_MARK_AS_FOUNDED = 13;
	protected static final int MENU_ADD_WAYPOINT = 14;
	protected static final int MENU_UNMARK_AS_FOUNDED = 15;
	protected static final int MENU_NOTE = 16;
	protected static final int MENU_EDIT = 17;
	protected static final int MENU_DELETE = 18;
	 
	
	TextView tvCoords;
	TextView tvHidden;
	TextView tvType;
	WebView tvListing;
	WebView tvLogs;
	WebView wvSpoilers;
	TextView tvSpoilers;
	Button btnStyles;
	
	LinearLayout llListingTop;
	ImageView ivListingTop;
	LinearLayout lvWaypoints;
	TextView tvWaypoints;
	ImageView ivWaypointsTop;
	ImageView ivLogsTop;
	TextView tvEditDate;
	ImageView ivRefresh;
	LinearLayout llWaypoints;
	LinearLayout llLogs;
	LinearLayout llMoreLogs;
	LinearLayout llAttributesImages;
	LinearLayout llAttributesText;
	Button btnMoreLogs;
	LinearLayout llgccominfo;
	TextView tvFavorites;
	TextView tvGCVote;
	LinearLayout llEditDate;
	LinearLayout llHidden;
	LinearLayout lTop;
	LinearLayout lTop1;
	LinearLayout lStyles;
	ScrollView svView;
	
	Context ctx;
	 
	/**
	 * Record on screen; null until resolved, in which case ShowDetail loads it from the "id" extra
	 * or the remembered "actualid" parameter.
	 */
	CacheInfo ci; 
	
	/**
	 * Matches one whole double-quoted style attribute, so stripping turns <p style="color:red">
	 * into <p >.
	 */
	private static final String styleregex = "style=\"[^\"]+\"";
	/**
	 * True while the listing is rendered with its inline styles; the styles button flips it after
	 * each render.
	 */
	Boolean stylesEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.cachedetail, 1);
		
		tvCoords = (TextView)findViewById(R.id.tvCoords);
		tvHidden = (TextView)findViewById(R.id.tvHidden);
		tvType = (TextView)findViewById(R.id.tvType);
		tvListing = (WebView)findViewById(R.id.tvListing);
		tvLogs = (WebView)findViewById(R.id.tvLogs);
		
		wvSpoilers = (WebView)findViewById(R.id.wvSpoilers);
		btnStyles = (Button)findViewById(R.id.btnStyles);
		lStyles = (LinearLayout)findViewById(R.id.lStyles);
		
		
		tvSpoilers = (TextView)findViewById(R.id.tvSpoilers);
		llListingTop = (LinearLayout)findViewById(R.id.llListingTop);
		ivListingTop = (ImageView)findViewById(R.id.ivListingTop);
		lvWaypoints = (LinearLayout)findViewById(R.id.lvWaypoints);
		tvWaypoints = (TextView)findViewById(R.id.tvWaypoints);
		ivWaypointsTop = (ImageView)findViewById(R.id.ivWaypointsTop);
		tvEditDate = (TextView)findViewById(R.id.tvEditDate);
		ivRefresh = (ImageView)findViewById(R.id.ivRefresh);
		llWaypoints = (LinearLayout)findViewById(R.id.llWaypoints);
		
		
		ivLogsTop = (ImageView)findViewById(R.id.ivLogsTop);
		llLogs = (LinearLayout)findViewById(R.id.llLogs);
		
		llMoreLogs = (LinearLayout)findViewById(R.id.llMoreLogs);
		llAttributesImages = (LinearLayout)findViewById(R.id.llAttributesImages);
		llAttributesText = (LinearLayout)findViewById(R.id.llAttributesText);
		btnMoreLogs = (Button)findViewById(R.id.btnMoreLogs);
		llgccominfo = (LinearLayout)findViewById(R.id.llgccominfo);
		tvFavorites = (TextView)findViewById(R.id.tvFavorites);
		tvGCVote = (TextView)findViewById(R.id.tvGCVote);
		llEditDate = (LinearLayout)findViewById(R.id.llEditDate);
		llHidden = (LinearLayout)findViewById(R.id.llHidden);
		lTop = (LinearLayout)findViewById(R.id.lTop);
		lTop1 = (LinearLayout)findViewById(R.id.lTop1);
		svView = (ScrollView)findViewById (R.id.svView);
		
		
		
		// Kept so the anonymous listeners can reach the activity and cast it to OnEventListener.
		ctx = this;
		
		 
		// Only link launches are resolved here; other launches leave ci null and ShowDetail
		// resolves it from the extras.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) 
		{
			Uri data = getIntent().getData();
			String cacheid = "";
			String gc = "";
			
			if(data.getHost().toLowerCase().equals("coord.info") && data.toString().toLowerCase().indexOf("gc") != -1)
			{
				if(data.toString().contains("?"))
					gc = data.toString().substring(data.toString().toLowerCase().indexOf("gc"), data.toString().toLowerCase().indexOf("?"));
				else
					gc = data.toString().substring(data.toString().toLowerCase().indexOf("gc"));
			}
			else
			{
				// Other links carry the identifiers as query parameters; either may be null, which
				// is why both are null-checked below.
				cacheid = data.getQueryParameter("guid");
				gc = data.getQueryParameter("wp");
			}
			
			// A GC code wins over a guid when both are present.
			if(gc != null && !gc.equals(""))
				ci = CacheInfo.GetByGC(base.db, gc, false);
			else if(cacheid != null && !cacheid.equals(""))
				ci = CacheInfo.GetByCacheID(base.db, cacheid);
			
				
			// Not in the local database: a record carrying only the identifier is created and
			// handed to the loader, which reports through onEventSend. Meanwhile, if its id is 0,
			// ShowDetail keeps the view hidden.
			if(ci == null)
			{
				ci = new CacheInfoGC();
				if(gc != null && !gc.equals(""))
					ci.GCcode = gc;
				else if(cacheid != null && !cacheid.equals(""))
					ci.cacheid = cacheid;
				Utils u = new Utils(base);
				u.setEventSenderListener(this);
				u.ShowCacheDetail(ci, ci.gctype, true);
			}
		}
		
		
		// Casts to CacheInfoGC, which matches the logs toggle showing this button only for gctype
		// 1; the loader's "logsReaded" event then saves and redraws.
		btnMoreLogs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((CacheInfoGC)ci).eventSenderListener = (OnEventListener) ctx;
				((CacheInfoGC)ci).ReadMoreCacheLogs(base);
			}
		});
		
		// Refresh asks for confirmation first, then takes the same loading path as MENU_REFRESH.
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ctx)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.refresh)
				.setMessage(R.string.refresh)
				.setPositiveButton(R.string.confrim,
						  new DialogInterface.OnClickListener() {

						    public void onClick(DialogInterface dialog,
						      int whichButton) {
								Utils u = new Utils(base);
								u.setEventSenderListener((OnEventListener) ctx);
								u.ShowCacheDetail(ci, ci.gctype, true);
						    }
						  })
						  .setNegativeButton(R.string.cancel, null).show();
				
			}
		});
		
		
		// The listing, its styles button and the scroll-to-top strip are shown and hidden
		// together, and the arrow icon reflects the state.
		llListingTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(tvListing.getVisibility() == TextView.GONE)
				{
					tvListing.setVisibility(TextView.VISIBLE);
					btnStyles.setVisibility(Button.VISIBLE);
					ivListingTop.setImageResource(R.drawable.arrow_up);
					lTop.setVisibility(LinearLayout.VISIBLE);
				}
				else
				{
					tvListing.setVisibility(TextView.GONE);
					btnStyles.setVisibility(Button.GONE);
					lTop.setVisibility(LinearLayout.GONE);
					ivListingTop.setImageResource(R.drawable.arrow_down);
				}
			}
		});
		
		
		llWaypoints.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(lvWaypoints.getVisibility() == LinearLayout.GONE)
				{
					lvWaypoints.setVisibility(LinearLayout.VISIBLE);
					ivWaypointsTop.setImageResource(R.drawable.arrow_up);
				}
				else
				{
					lvWaypoints.setVisibility(LinearLayout.GONE);
					ivWaypointsTop.setImageResource(R.drawable.arrow_down);
				}
			}
		});
		
		// The "more logs" row is only revealed for gctype 1 records, but is hidden on collapse
		// regardless of type.
		llLogs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(tvLogs.getVisibility() == TextView.GONE)
				{
					tvLogs.setVisibility(TextView.VISIBLE);
					ivLogsTop.setImageResource(R.drawable.arrow_up);
					lTop1.setVisibility(LinearLayout.VISIBLE);
					if(ci != null && ci.gctype == 1)
						llMoreLogs.setVisibility(LinearLayout.VISIBLE);
				}
				else
				{
					tvLogs.setVisibility(TextView.GONE);
					ivLogsTop.setImageResource(R.drawable.arrow_down);
					llMoreLogs.setVisibility(LinearLayout.GONE);
					lTop1.setVisibility(LinearLayout.GONE);
				}
			}
		});

		// Zoom is only enabled on the listing view, not on the logs or spoilers.
		WebSettings ws = tvListing.getSettings();
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		
		// Each press re-renders from ci.Listing, so stripping never accumulates and turning styles
		// back on restores the original. For gctype 8 a license paragraph is appended before
		// rendering; the button label then names the next action.
		btnStyles.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ci != null)
				{
					String listing = ci.Listing;
				
					if(ci.gctype == 8)
					{
						listing += "<p><a href='http://www.opencaching.com'>Opencaching.com</a> data licensed under the Creative Commons BY-SA 3.0 License</p>";
					}
					
					if(stylesEnabled)
					{
						listing = listing.replaceAll(styleregex, "");
						tvListing.loadDataWithBaseURL(ci.GetBaseUrl(), listing, "text/html", "UTF-8", null);
						btnStyles.setText(R.string.styles_on);
					}
					else
					{
						tvListing.loadDataWithBaseURL(ci.GetBaseUrl(), listing, "text/html", "UTF-8", null);
						btnStyles.setText(R.string.styles_off);
					}
					stylesEnabled = !stylesEnabled;
				}
				
			}
		});
		
		// Both strips jump the scroll view back to the top of the page.
		lTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				svView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
		
		lTop1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				svView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
		
		
		// Tapping the icon grid swaps it for the text list of attribute names.
		llAttributesImages.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llAttributesImages.setVisibility(LinearLayout.GONE);
				llAttributesText.setVisibility(LinearLayout.VISIBLE);
			}
		});
		
		// OKAPI sources get no attribute icons, so the text list stays in place for them.
		llAttributesText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!CacheInfoFactory.ISOKAPI(ci.gctype)) //on okapi we don't have images with attributes
				{
					llAttributesImages.setVisibility(LinearLayout.VISIBLE);
					llAttributesText.setVisibility(LinearLayout.GONE);
				}
			}
		});
		
		
		base.SetParam("refreshlist", 1);
	}
	
	/**
	 * Renders ci into the views; may run many times per screen, so rows added to the waypoint and
	 * travel-bug lists are keyed by record id and skipped when already present. Resolves the
	 * record first and hides the page with a toast when nothing usable is found.
	 */
	private void ShowDetail()
	{
		// Id 0 marks a record still being loaded: hide quietly, with no toast, until onEventSend
		// redraws.
		if(ci != null && ci.id == 0)
		{
			svView.setVisibility(ScrollView.INVISIBLE);
			return;
		}
		
		svView.setVisibility(ScrollView.VISIBLE);
		
		int id = 0;
		
		Bundle extras = getIntent().getExtras();  
		   
		// Bundle.getInt returns 0 when "id" is absent; without extras the id remembered from an
		// earlier display is used. A known ci is remembered instead, so a relaunch can reload it.
		if(ci == null)
		{
		   if(extras != null)
			   id = extras.getInt("id");
		   else
			   id = base.GetParam("actualid", 0);
		}
		else
			base.SetParam("actualid", ci.id);
		
		// A zero id means nothing was ever selected; a negative id returns below without a toast
		// or any change to the view.
		if(ci == null && id == 0)
		{
			svView.setVisibility(ScrollView.INVISIBLE);
			base.MakeToast(R.string.no_cache_selected);
			return;
		}
		
		if(ci == null && id <= 0)
			return;
		
		if(ci == null)
			ci = CacheInfo.getCacheById(base.db, id);
		
		// A failed lookup or a record without listing text gets the same toast as no selection.
		if(ci == null || ci.Listing == null)
		{
			svView.setVisibility(ScrollView.INVISIBLE);
			base.MakeToast(R.string.no_cache_selected);
			return;
		}
		
		
	    svView.setVisibility(ScrollView.VISIBLE);
   		
		if(ci != null)
		{
			CacheAdapter cacheAdapter = new CacheAdapter(base);
			cacheAdapter.FillLayout(ci);
		   
		   ci.updateLastFoundCache(base.db);
		   
		   // The styles button only appears for records with a cacheid and no waypointid whose
		   // listing actually contains a style attribute.
		   if((ci.cacheid != null && ci.waypointid == null) && Pattern.compile(styleregex).matcher(ci.Listing).find())
			   lStyles.setVisibility(LinearLayout.VISIBLE);
		   else
			   lStyles.setVisibility(LinearLayout.GONE);
		}
		
		if(ci.id > 0)
			base.SetParam("actualid", ci.id);

		// Uses the device's locale date format, falling back to dd/MM/yyyy if obtaining it throws.
		DateFormat ft;
		try {
			ft = android.text.format.DateFormat.getDateFormat(base.ctx);
		} catch (Exception e) {
			Log.e("E DATE", ""+e.toString());
			ft = new SimpleDateFormat("dd/MM/yyyy");
		}
		
		tvCoords.setText(ci.LatitudeString() + " " + ci.LongitudeString());
		
		if(ci.hiddendate != null)
			tvHidden.setText(ft.format(ci.hiddendate));
		
		tvType.setText(ci.GetType());
		
		if(ci.editdate != null)
			tvEditDate.setText(ft.format(ci.editdate));
		
		// With no spoiler HTML both the heading and the web view are removed.
		if(ci.Spoilers == null || ci.Spoilers.equals(""))
		{
			tvSpoilers.setVisibility(TextView.GONE);
			wvSpoilers.setVisibility(WebView.GONE);
		}
		else
		{
			wvSpoilers.loadDataWithBaseURL(ci.GetBaseUrl(), ci.Spoilers, "text/html", "UTF-8", null);
		}
		
		// For gctype 1 the vote reads like "3.46 (votes 12)" for gcvote 3.456 and 12 votes, %.2f
		// rounding it; zero values leave the layout's default text.
		if(ci.IsCache())
		{
			if(ci.gctype == 1)
			{
				llgccominfo.setVisibility(LinearLayout.VISIBLE);
				
				if(ci.favorites > 0)
					tvFavorites.setText(Integer.toString(ci.favorites));
				
				if(ci.gcvote > 0)
					tvGCVote.setText(String.format("%.2f (%s %d)", ci.gcvote, getString(R.string.votes), ci.gcvotes));
			}
			else
			{
				// OKAPI sources reuse the same block with its label renamed to rating.
				if(CacheInfoFactory.ISOKAPI(ci.gctype))
				{
					llgccominfo.setVisibility(LinearLayout.VISIBLE);
					TextView tvGcvote = (TextView)findViewById(R.id.tvGcvote);
					tvGcvote.setText(R.string.rating);
					if(ci.favorites > 0)
						tvFavorites.setText(Integer.toString(ci.favorites));
					
					if(ci.gcvote > 0)
						tvGCVote.setText(String.format("%.2f (%s %d)", ci.gcvote, getString(R.string.votes), ci.gcvotes));
				}
			}
		}
		else
		{
			// Non-cache records have no hidden or edit date, so both rows are removed.
			llEditDate.setVisibility(LinearLayout.GONE);
			llHidden.setVisibility(LinearLayout.GONE);
		}
		
		if(!ci.Attributes.equals(""))
		{
			llAttributesImages.setVisibility(LinearLayout.VISIBLE);
			llAttributesText.setVisibility(LinearLayout.GONE);
			// Both containers are cleared because ShowDetail reruns and would otherwise append
			// duplicates.
			llAttributesImages.removeAllViews();
			llAttributesText.removeAllViews();
			String text = "";
			
			// Row wrapping: usable width is the screen minus 50dp; each icon occupies 30dp plus
			// 5dp padding on each side (40dp) plus a 5dp margin. At density 1 on a 320px screen,
			// maxwidth is 270 and each step 45, so six icons fit and the seventh (315) starts a
			// new row.
			int maxwidth = getWindowManager().getDefaultDisplay().getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			int currentWidth = 0;
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()) + padding * 2;
			LinearLayout llrow = new LinearLayout(ctx);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
			
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			
			lp.setMargins(0, 0, margin, margin);
			
			if(ci.gctype == 1) //if from gc.com
			{
				// gc.com attributes are stored as "title*url|title*url"; entries without exactly
				// one '*' are skipped.
				String[] tabs = ci.Attributes.split("\\|"); 
				for(String attr : tabs)
				{
					LinearLayout llrow2 = new LinearLayout(ctx);
					llrow2.setOrientation(LinearLayout.HORIZONTAL);
					
					String[] titleurl = attr.split("\\*");
					if(titleurl.length == 2)
					{
						String url = titleurl[1];
						String title = titleurl[0];
						
						if(!text.equals(""))
							text += "\n";
						
						text += title;
						
						
						ImageView iv = new ImageView(ctx);
	
						iv.setLayoutParams(lp);
						iv.setPadding(padding, padding, padding, padding);
						iv.setBackgroundColor(Color.WHITE);
						
						ImageView iv2 = new ImageView(ctx);
	
						iv2.setLayoutParams(lp);
						iv2.setPadding(padding, padding, padding, padding);
						iv2.setBackgroundColor(Color.WHITE);
						
						TextView tv = new TextView(ctx);
						tv.setText(title);
						
						// One bitmap feeds both the grid icon and the text-list icon; with no
						// image bytes the icons stay blank white squares.
						byte[] data = TravelBug.GetImage(url, base.db);
						if (data != null) {
							Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(
									data));
							iv.setImageBitmap(theImage);
							iv2.setImageBitmap(theImage);
						}
						
						// The row is flushed before adding the icon that overflows, and the
						// counter restarts at that icon's width.
						currentWidth += width + margin;
						
						if(currentWidth > maxwidth)
						{
							currentWidth = width + margin;
							llAttributesImages.addView(llrow, lpRow);
							llrow = new LinearLayout(ctx);
							llrow.setOrientation(LinearLayout.HORIZONTAL);
						}
									
						llrow.addView(iv);
						
						llrow2.addView(iv2);
						llrow2.addView(tv);
						llAttributesText.addView(llrow2, lpRow);
					}
				}
				
				// Adds the last, partly filled row; the counter is nonzero whenever any icon was
				// placed.
				if(currentWidth != 0)
				{
					llAttributesImages.addView(llrow, lpRow);
					llrow = new LinearLayout(ctx);
					llrow.setOrientation(LinearLayout.HORIZONTAL);
				}
			}
			else if(CacheInfoFactory.ISOKAPI(ci.gctype)) //if from other okapi source
			{
				llAttributesImages.setVisibility(LinearLayout.GONE);
				llAttributesText.setVisibility(LinearLayout.VISIBLE);
				
				TextView tvAttributes = (TextView)findViewById(R.id.tvAttributes);
				tvAttributes.setVisibility(TextView.VISIBLE);
				
				TextView tv = new TextView(ctx);
				tv.setText(ci.Attributes.replace("|", ", "));
				llrow.addView(tv);
			}
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llAttributesText.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			llAttributesText.addView(llrow, lpRow);
		}
		
		// Picks whose waypoints to list: the cache itself, the parent of a waypoint via parentid,
		// or the record found by the waypoint's cacheid. When none applies, ok stays false and the
		// waypoint section is left untouched.
		ListFilter filter = new ListFilter();
		boolean ok = false;
		
		if(ci.IsCache())
		{
			ok = true;
			filter.Init(ListFilter.EnumSortBy.LastFound, false);
			filter.DisplayOnlyCachePoints = true;
			filter.CacheID = ci.cacheid;
			filter.id = ci.id;
			
			llLogs.setVisibility(LinearLayout.VISIBLE);
			lTop.setVisibility(LinearLayout.VISIBLE);
			tvLogs.loadDataWithBaseURL(ci.GetBaseUrl(), ci.Logs, "text/html", "UTF-8", null);
		}
		else
		{
			if(ci.parentid > 0)
			{
				ok = true;
				filter.Init(ListFilter.EnumSortBy.LastFound, false);
				filter.DisplayOnlyCachePoints = true;
				filter.CacheID = ci.cacheid;
				filter.id = ci.parentid;
			}
			else if(ci.cacheid != null)
			{
				CacheInfo cii = CacheInfo.GetByCacheID(base.db, ci.cacheid); 
				if(cii != null)
				{
					ok = true;
					filter.Init(ListFilter.EnumSortBy.LastFound, false);
					filter.DisplayOnlyCachePoints = true;
					filter.CacheID = cii.cacheid;
					filter.id = cii.id;
				}
			}
		}
		
		if(ok)
		{
			// Integer.MAX_VALUE with offset 0 fetches every matching row; the section is only
			// shown when more than one comes back.
			List<CacheInfo> list = CacheInfo.fetchByFilter(base.db, Integer.MAX_VALUE, 0, filter);
			if(list.size() > 1)
			{
				lvWaypoints.setVisibility(LinearLayout.VISIBLE);
				llWaypoints.setVisibility(LinearLayout.VISIBLE);
				CacheAdapter cacheAdapter = new CacheAdapter(base, R.layout.cachelistitem, list, false);
				for(int i = 0; i < list.size(); i++)
					if(lvWaypoints.findViewById(list.get(i).id) == null)
					{
						// The view id is the record id, used both to skip rows already added and
						// by the click handler to open that record in another CacheDetail.
						View vv = cacheAdapter.getView(i, null, null);
						vv.setId(list.get(i).id);
						vv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(base.ctx, CacheDetail.class);
								i.putExtra("id", v.getId());
								base.StartActivity(i);
							}
						});
						lvWaypoints.addView(vv);
					}
			}
			else
			{
				llWaypoints.setVisibility(LinearLayout.GONE);
				lvWaypoints.setVisibility(LinearLayout.GONE);
			}
		}
		
		LinearLayout lvList = (LinearLayout)findViewById(R.id.lvList);
		TextView tvList = (TextView)findViewById(R.id.tvList);
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		// Requires both the stored count and the loaded list to be non-empty.
		if(ci.TravelBugs > 0 && ci.travelbugs != null && ci.travelbugs.size() > 0)
		{
			tvList.setVisibility(TextView.VISIBLE);
			for(TravelBug tb : ci.travelbugs)
			{
				if(lvList.findViewById(tb.id) == null)
				{
					View vi=inflater.inflate(R.layout.tblistitem, null);
					vi.setId(tb.id);
					
					ImageView ivType = (ImageView)vi.findViewById(R.id.ivType);
					ImageView ivMy = (ImageView)vi.findViewById(R.id.ivMy);
					TextView tvName = (TextView)vi.findViewById(R.id.tvName);
					TextView tvSpotted = (TextView)vi.findViewById(R.id.tvSpotted);
					TextView tvCode = (TextView)vi.findViewById(R.id.tvCode);
					LinearLayout layoutItem = (LinearLayout)vi.findViewById(R.id.layoutItem);
					
					tvName.setText(tb.Name);
					tvCode.setText(tb.GCcode);
					tvSpotted.setText(tb.Spotted);
					
					ivMy.setVisibility(tb.My ? ImageView.VISIBLE : ImageView.GONE);
					
					// Prefers the full type image and falls back to the small one; without image
					// bytes the icon keeps its layout default.
					if(tb.TypeImage != null)
					{
						byte[] data = TravelBug.GetImage(tb.TypeImage, base.db);
						if (data != null) {
			    			Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(
			    					data));
		                	ivType.setImageBitmap(theImage);
		                }
					}
					else if(tb.TypeImageSmall != null)
					{
						byte[] data = TravelBug.GetImage(tb.TypeImageSmall, base.db);
						if (data != null) {
			    			Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(
			    					data));
		                	ivType.setImageBitmap(theImage);
		                }
					}
					
					// The clickable row carries the travel bug id because the click handler reads
					// it from the view.
					layoutItem.setId(tb.id);
					layoutItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(base.ctx, TravelBugDetail.class);
							i.putExtra("id", v.getId());
							base.StartActivity(i);
						}
					});
					lvList.addView(vi);
				}
			}
		}
		else
			tvList.setVisibility(TextView.GONE);
		
		// The listing keeps its styles unless the user stripped them (stylesEnabled is then false).
		tvListing.loadDataWithBaseURL(ci.GetBaseUrl(), stylesEnabled ? ci.Listing : ci.Listing.replaceAll(styleregex, ""), "text/html", "UTF-8", null);
	}
	
	
	
	/**
	 * Rebuilt on each showing so items follow the current ci; with no record the menu is empty.
	 * Found and unfound are mutually exclusive through Founded and appear only for records without
	 * a waypointid.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		
		if(ci != null)
		{
			menu.add(0, MENU_NAVIGATE, 0, R.string.navigate)
			.setIcon(android.R.drawable.ic_menu_directions);
			
			if(ci != null && !ci.Hint.equals(""))
				menu.add(0, MENU_HINT, 3, R.string.hint)
				.setIcon(android.R.drawable.ic_menu_help);
			
			menu.add(0, MENU_MAP, 6, R.string.menumap)
			.setIcon(android.R.drawable.ic_menu_mapmode);
			
			if(ci != null && ci.IsCache())
				menu.add(0, MENU_WEB, 8, R.string.menuweb)
				.setIcon(R.drawable.globe);
			
			if(ci != null && ci.EnableLog())
				menu.add(0, MENU_LOGVISIT, 9, R.string.menu_log_visit)
				.setIcon(android.R.drawable.ic_menu_edit);
			
			if(ci != null && ci.IsCache())
				menu.add(0, MENU_LOGS, 10, R.string.logs);
			
			if(ci != null && ci.IsCache())
				menu.add(0, MENU_ADD_WAYPOINT, 14, R.string.menu_add_waypoint);
			
			menu.add(0, MENU_PROJECT, 11, R.string.projectpoint)
			.setIcon(R.drawable.ruler);
			
			menu.add(0, MENU_REFRESH, 12, R.string.refresh)
			.setIcon(android.R.drawable.ic_menu_rotate);

			if(ci != null && ci.Founded == 0 && ci.waypointid == null)
				menu.add(0, MENU_MARK_AS_FOUNDED, 13, R.string.menu_mark_as_found)
				.setIcon(R.drawable.happy);
			
			if(ci != null && ci.Founded == 1 && ci.waypointid == null)
				menu.add(0, MENU_UNMARK_AS_FOUNDED, 14, R.string.menu_unmark_as_found)
				.setIcon(R.drawable.happy);
			
			menu.add(0, MENU_NOTE, 15, R.string.note)
			.setIcon(R.drawable.tag);
			
			menu.add(0, MENU_EDIT, 16, R.string.menuedit)
			.setIcon(android.R.drawable.ic_menu_edit);
			
			menu.add(0, MENU_DELETE, 17, R.string.menudelete)
			.setIcon(android.R.drawable.ic_menu_delete);
		}
        return true;
    }
	
	/**
	 * Items are added in onPrepareOptionsMenu rather than here, so they can change as ci changes.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        return true;
    }
	

	/**
	 * Every branch falls through to the superclass call at the end, whether or not the id matched.
	 */
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		Utils u = new Utils(base); 
		
		switch (item.getItemId()) {
    	case MENU_NAVIGATE:
    		u.RunNavigation(ci);
           	break;
    	case MENU_CACHE:
    		// A parentid of -1 or less means no direct parent, so the parent is looked up by
    		// cacheid.
    		Intent i = new Intent(this, CacheDetail.class);
    		if(ci.parentid > -1)
    		{
    			i.putExtra("id", ci.parentid);
    		}
    		else
    			i.putExtra("id", CacheInfo.fetchByCacheID(base.db, ci.cacheid));
    		base.StartActivity(i);
    		break;
    	case MENU_HINT:
    		base.SendMessage(ci.TranslateHint(), MessageSender.MessageType.Normal);
        	break;
    	case MENU_LISTING:
    		finish();
        	break;
    	case MENU_LOGS:
    		Intent logsIntent = new Intent(this, CacheLogs.class);
    		logsIntent.putExtra("id", ci.id);
    		base.StartActivity(logsIntent);
        	break;
    	case MENU_LOGVISIT:
    		Intent logVisitIntent = new Intent(this, CacheLogVisit.class);
    		logVisitIntent.putExtra("id", ci.id);
    		base.StartActivity(logVisitIntent);
        	break;
    	case MENU_MAP:
    		base.StartMap();
        	break;
    	case MENU_WEB:
    		ci.OpenWebDetail(base);
        	break;
    	// Started for a result so that onActivityResult reloads and redraws the record when the
    	// note is saved.
    	case MENU_NOTE:
    		Intent noteIntent = new Intent(this, CacheNote.class);
    		noteIntent.putExtra("id", ci.id);
    		noteIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivityForResult(noteIntent, 1);
        	break;
    	case MENU_PROJECT:
    		Intent projectIntent = new Intent(this, CacheEdit.class);
    		projectIntent.putExtra("id", ci.id);
    		projectIntent.putExtra("action", "projectcache");
    		projectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		base.StartActivity(projectIntent, false);
        	break;
    	case MENU_REFRESH:
    		u.setEventSenderListener(this);
    		u.ShowCacheDetail(ci, ci.gctype, true);
    		break;
    	// Saves and redraws at once; the next menu preparation offers the opposite action.
    	case MENU_MARK_AS_FOUNDED:
    		ci.Founded = 1;
    		ci.Save(base.db);
    		base.SendMessage(R.string.cache_marked_as_found, MessageSender.MessageType.Normal);
    		ShowDetail();
    		break;
    	case MENU_ADD_WAYPOINT:
    		i = new Intent(this, CacheEdit.class);
    		i.putExtra("cacheid", ci.id);
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivity(i);
        	break;
    	case MENU_EDIT:
    		i = new Intent(base.ctx, CacheEdit.class);
    		i.putExtra("id", ci.id);
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivityForResult(i, 1);
    		break;
    	// Deletion happens only on confirm, after which the list screen is opened.
    	case MENU_DELETE:
    		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.deletedialogtitle)
		    .setMessage(R.string.deletedialog)
		   .setPositiveButton(R.string.confrim,
		     new DialogInterface.OnClickListener() {

		      public void onClick(DialogInterface dialog,
		        int which) {
		    	  ci.deleteCache(base.db);
		    	  base.StartActivity(CacheList.class);
		      }
		     })
		     .setNegativeButton(R.string.cancel, null).show();
    		break;
    	case MENU_UNMARK_AS_FOUNDED:
    		ci.Founded = 0;
    		ci.Save(base.db);
    		base.SendMessage(R.string.cache_unmarked_as_found, MessageSender.MessageType.Normal);
    		ShowDetail();
    		break;
    	}
		 
		 
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Only RESULT_OK triggers a reload, which re-reads ci from the database by its id so edits
	 * made elsewhere show up.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   if(resultCode == RESULT_OK)
	   {
		   base.onResume();
		   ci = CacheInfo.getCacheById(base.db, ci.id);
		   ShowDetail();
	   }
	}

	/**
	 * "readed" reloads the record by ci.id, so it must be stored under that id by then;
	 * "logsReaded" persists the logs added to ci before redrawing; "reset" hides the page. Other
	 * messages are ignored.
	 */
	@Override
	public void onEventSend(String message) {
		if(message.equals("readed"))
		{
			ci = CacheInfo.getCacheById(base.db, ci.id);
			ShowDetail();
		}
		else if(message.equals("logsReaded"))
		{
			ci.Save(base.db);
			ShowDetail();
		}
		else if(message.equals("reset"))
			svView.setVisibility(ScrollView.INVISIBLE);
		
	}
	
	
	/**
	 * Also runs on first start right after onCreate, which is why onCreate never calls ShowDetail
	 * itself.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		ShowDetail();
	}
	
}
