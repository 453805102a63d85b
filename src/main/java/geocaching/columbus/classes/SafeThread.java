/*
 * Thread that carries a coordinate pair and optional CacheInfo and TravelBug jobs, keeping their
 * stop flags in step with its own.
 */
package geocaching.columbus.classes;

import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;

public class SafeThread extends Thread {
	
	public double Latitude;
	public double Longitude;
	public CacheInfo ciThread = null;
	public TravelBug tbThread = null;
	public boolean stop = false;

	public SafeThread(double Latitude, double Longitude) {

		this.Latitude = Latitude;
		this.Longitude = Longitude;

	}

	public SafeThread() {
		
	}
	
	/**
	 * Raises the stop flag here and on whichever linked job is set.
	 */
	public void Stop() {
		
		stop= true;
		if(ciThread!=null)
		{
			ciThread.Stop();
			
		}
		
		if(tbThread!=null)
		{
			tbThread.Stop=true;
			
		}
				
	}
	
	@Override
	public synchronized void start() {
	
		// Clears every flag before super.start, so jobs stopped earlier begin this run unstopped.
		stop=false;
		if(ciThread !=null)
		{
		ciThread.Stop=false;
		}
		
		if(tbThread !=null)
		{
		
		tbThread.Stop=false;
		}
		
		super.start();
	}

}
