/*
 * Callback that MessageSender calls with each forwarded message and its type.
 */
package geocaching.columbus;

public interface OnMessageListener {
	
	
public void onMessageSend(String event,MessageSender.MessageType type);
}
