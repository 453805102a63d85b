/*
 * Forwards text messages to one registered listener, always tagged Continued; empty or null text
 * is dropped unless enableempty is set, and everything is dropped while no listener is set.
 */
package geocaching.columbus;

import android.text.TextUtils;

public class MessageSender {

OnMessageListener messageSenderListener = null;

	
	/**
	 * Replaces any earlier listener, and null turns sending off.
	 */
	public void setMessageSenderListener(OnMessageListener e) {
	this.messageSenderListener = e;

	}

	public void SendMessage(String sprava){
		SendMessage(sprava, false);
	}
	
	public void SendMessage(String sprava,boolean enableempty){
		if (messageSenderListener != null){
			if (!TextUtils.isEmpty(sprava) || enableempty){
				messageSenderListener.onMessageSend(sprava, MessageType.Continued);}

		}
		
	}
	public enum MessageType
	{
		Normal,
		Continued
	}
	
}
