/*
 * Parses the supplied HTML into a cache on its own thread and saves it, reporting through optional
 * listeners. If the database already holds a cache with the same GC code, that record replaces ci,
 * taking a positive GroupID from the passed cache, so the save updates the stored entry. "end" is
 * sent when the GC code is empty, or when parsing was not stopped.
 */
package geocaching.columbus.managers;

import android.os.Looper;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.OnMessageListener;
import geocaching.columbus.R;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.factory.CacheInfoFactory;

public class CacheReadThread extends SafeThread {

	private GpsData base;
	public OnMessageListener listener;
	public OnEventListener eListener;
	private String html;
	private CacheInfo ci;

	public CacheReadThread(GpsData base, String html, CacheInfo ci) {
		this.base = base;
		this.html = html;
		this.ci=ci;
	}

	@Override
	public void run() {
		Looper.prepare();

		CacheSearcher searcher;
		
		// With no GC code there is nothing to parse, so only the end event is sent.
		if(ci.GCcode.equals(""))
			SendEvent("end");			
		else 
		{
			searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype,
					base);
			CacheInfo c = CacheInfo.GetByGC(base.db, ci.GCcode, false);
			if (c != null) {
				if(ci.GroupID>0)
					c.GroupID = ci.GroupID;					
				
				ci = c;
			}
			
			SendMessage(String.format(base.ctx.getString(R.string.parsingcache), ci.Name));

				searcher.SendMessage = false;
				boolean ok = ci.Refresh(base, html);
				// When the refresh sets Stop, nothing is saved and no "end" event is sent.
				if (!ci.Stop)
				{
						if (ok && base.db != null) {
							ci.Save(base.db);
						}
					SendEvent("end");
				}
		}					
			
	}

	private void SendMessage(String text) {
		if (listener != null)
			listener.onMessageSend(text, MessageSender.MessageType.Normal);
	}

	private void SendEvent(String eventName) {
		if(eListener!=null)
			eListener.onEventSend(eventName);
	}

}
