/*
 * Downloads a list of caches on a background thread and saves them, showing progress in a
 * status-bar notification. StartLoading reserves a random unused "caches<id>" key in the
 * "columbusglobal" preferences. That id is both the notification id and a cancel flag, which the
 * worker checks after each cache. Progress text goes to the first notification line through
 * UpdateMessage1, while messages from GpsData reach the second line through onMessageSend. When
 * the loop ends, EndImport is posted to mHandler; it removes the notification when error is 0 and
 * closes the database.
 */
package geocaching.columbus.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.OnMessageListener;
import geocaching.columbus.R;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.List;
import java.util.Random;

public class CacheDownloadManagerOC implements OnMessageListener {
	private GpsData base;
	private int ID = 0;
	private int cacheReadingNumber = 0;
	private int cachecount = 0;
	private boolean canceled = false;
	private RemoteViews contentView;
	private List<CacheInfo> caches;
	private int error = 0;
	private Notification notification;
	private int groupid = 0;

	public CacheDownloadManagerOC(Context ctx) {
		base = new GpsData(ctx, false);
		base.ctx = ctx;
		base.mMessageListener.add(this);
	}

	/**
	 * A Groupid above 0 is written into every cache that is saved, while 0 or less keeps each
	 * cache's own group. If no free key is found in 100 tries, ID stays 0 and nothing is loaded.
	 */
	public void StartLoading(List<CacheInfo> cachesnew, int Groupid) {
		groupid=Groupid;
		Random rnd = new Random();

		SharedPreferences settings = base.ctx.getSharedPreferences(
				"columbusglobal", Context.MODE_PRIVATE);

		// pick a random id whose "caches<id>" setting is not in use yet
		for (int i = 0; i < 100; i++) {
			int id = rnd.nextInt();
			// A missing key returns the default " ", which differs from the "" written below, so a
			// key reserved by an earlier download is never picked again.
			String ids= settings.getString("caches" + id,
					" ");
			if(ids.equals(" "))
			{
				ID = id;
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("caches" + id,
						"");
				// commit writes synchronously, so the reservation is stored before the worker
				// starts reading the key.
				editor.commit();
				break;
			}		
		}

		if (ID != 0) {
			cacheReadingNumber = 0;
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) base.ctx
					.getSystemService(ns);

			int icon = R.drawable.icon;
			CharSequence tickerText = base.ctx.getString(R.string.downloading_caches);
			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);

			Intent notificationIntent = new Intent(base.ctx,
					CacheDownloadList.class);
			notificationIntent.putExtra("geocaching.columbus.managers.ID", "caches" + ID);
			// PendingIntents that differ only in extras are treated as the same one, so a data URI
			// that differs on each call gives each download its own intent carrying its own ID
			// extra.
			notificationIntent.setData(Uri.parse("foobar://"
					+ SystemClock.elapsedRealtime()));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(base.ctx, 0,
					notificationIntent, 0);
			notification.contentIntent = contentIntent;

			contentView = new RemoteViews(base.ctx.getPackageName(),
					R.layout.cache_download_notification);

			cachecount = cachesnew.size();
			caches = cachesnew;

			SafeThread loading = new SafeThread() {  


				@Override
				public void run() {
					// Gives the worker thread a Looper, so Handlers can be created by code it
					// calls.
					Looper.prepare();

					for (CacheInfo ci : caches) {
						UpdateMessage1(base.ctx.getString(R.string.readingcache,
								ci.Name));

						// A failed refresh leaves the cache unsaved, but it is still counted in
						// the progress.
						boolean ok = ci.Refresh(base);
						if (ok){
							if(groupid>0)
								ci.GroupID=groupid;								

							ci.Save(base.db);
						}

						cacheReadingNumber++;


						SharedPreferences settings = base.ctx
								.getSharedPreferences(
										"columbusglobal", Context.MODE_PRIVATE);

						// The preferences are re-read on each pass, so a "canceled" value written
						// under this key stops the loop after the cache in progress.
						String canceledid= settings.getString("caches" + ID,
								"");

						if (canceledid.equals("canceled"))	{	
							canceled = true;
							break;}

					}
					if(canceled)
						UpdateMessage1(base.ctx
								.getString(R.string.reading_canceled));
					else				
						if(error==1)
							UpdateMessage1(base.ctx
									.getString(R.string.download_out_of_memory));
						else
							UpdateMessage1(base.ctx
									.getString(R.string.reading_complete));

					// Posting runs EndImport on the thread whose Looper mHandler was bound to, not
					// on the worker.
					mHandler.post(EndImport);
				} 
			};
			loading.start(); 

		}   

	}

	/**
	 * Created when the object is constructed, so it binds to the constructing thread's Looper, and
	 * that thread must have one.
	 */
	final Handler mHandler = new Handler();

	final Runnable EndImport = new Runnable() {
		public void run() {
			notification.contentView = contentView;
			if(error==0)
				mNotificationManager.cancel(ID);
			if (base.db != null) {
				base.db.close();
				base.db = null;
			}
		}

	};

	/**
	 * Builds text such as "3/10 " plus the message, from the count of caches processed so far and
	 * the list size. It needs StartLoading to have set contentView, notification and
	 * mNotificationManager.
	 */
	public void UpdateMessage1(String message) {
		contentView.setTextViewText(R.id.tvMessage1, cacheReadingNumber + "/"
				+ cachecount + " " + message);
		notification.contentView = contentView;
		mNotificationManager.notify(ID, notification);
	}

	NotificationManager mNotificationManager;

	/**
	 * Registered with GpsData in the constructor; it shows that object's messages on the second
	 * line, under the same notification id.
	 */
	@Override
	public void onMessageSend(String message, MessageSender.MessageType messageType) {
		contentView.setTextViewText(R.id.tvMessage2, message);
		notification.contentView = contentView;
		mNotificationManager.notify(ID, notification);
	}
}
