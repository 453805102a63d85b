/*
 * Callback receiving a single event string.
 */
package geocaching.columbus;

public interface OnEventListener {
	
	
public void onEventSend(String event);
}
