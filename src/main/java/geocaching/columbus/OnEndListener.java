/*
 * Callback receiving a message text together with its MessageSender type.
 */
package geocaching.columbus;

public interface OnEndListener {
	
	
public void onMessageSend(String event,MessageSender.MessageType type);
}
