package org.selreza.j2mechat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;

/**
 * A class for handling various types of user interactivity related to user
 * notifications.
 * 
 */
public class Notification {
	private boolean m_bVibrate = false;
	private boolean m_bNoise = false;
	private boolean m_bSignOn = false;
	private boolean m_bSignOff = false;
	private boolean m_bNewMessage = false;
	private boolean m_bSendMessage = false;
	private boolean m_bFirstMessage = false;
	private HelloMidlet m_parent = null;

	/**
	 * Sets the parent
	 * 
	 * @param hm
	 */
	public void setParent(HelloMidlet hm) {
		m_parent = hm;
	}

	/**
	 * Sets the vibration
	 * 
	 * @param bValue
	 */
	public void setVibrate(boolean bValue) {
		m_bVibrate = bValue;
	}

	/**
	 * Sets the noise
	 * 
	 * @param bValue
	 */
	public void setNoise(boolean bValue) {
		m_bNoise = bValue;
	}

	/**
	 * Sets the signon flag
	 * 
	 * @param bValue
	 */
	public void setSignOn(boolean bValue) {
		m_bSignOn = bValue;
	}

	/**
	 * Sets the signoff flag
	 * 
	 * @param bValue
	 */
	public void setSignOff(boolean bValue) {
		m_bSignOff = bValue;
	}

	/**
	 * Sets the new message flag
	 * 
	 * @param bValue
	 */
	public void setNewMessage(boolean bValue) {
		m_bNewMessage = bValue;
	}

	/**
	 * Sets the sendmessage flag
	 * 
	 * @param bValue
	 */
	public void setSendMessage(boolean bValue) {
		m_bSendMessage = bValue;
	}

	/**
	 * Sets the first message flag
	 * 
	 * @param bValue
	 */
	public void setFirstMessage(boolean bValue) {
		m_bFirstMessage = bValue;
	}

	/**
	 * Calls the doNotify method
	 */
	public void signOn() {
		// The arguments are a tone note, the tone length in ms and the vibration length in ms;
		// each event uses a different note to tell them apart.
		if (m_bSignOn)
			doNotify(95, 750, 500);
	}

	/**
         * called on signoff 
         */
        public void signOff() {
                if (m_bSignOff)
                        doNotify(110, 750, 500);
        }


	/**
         * called on new message 
         */
        public void newMessage() {
                if (m_bNewMessage)
                        doNotify(60, 1000, 500);
        }

	/**
         * called on send message 
         */
        public void sendMessage() {
                if (m_bSendMessage)
                        doNotify(80, 750, 500);
        }

	
	/**
	 * Calls the doNotify method
	 */
	public void firstMessage() {
		// When first-message notification is off, this falls back to the ordinary new-message
		// notification, which has its own flag.
		if (m_bFirstMessage)
			doNotify(40, 1000, 500);
		else
			newMessage();
	}

	/**
	 * Handles the nofication, vibrate, etc.
	 * 
	 * @param nNote
	 *            the note of the tone to play
	 * @param nNoiseDuration
	 * @param nVibeDuration
	 */
	private void doNotify(int nNote, int nNoiseDuration, int nVibeDuration) {
		// Any failure is swallowed, so a device without vibration or tone support does not
		// interrupt messaging.
		try {
			if (m_bVibrate) {
				doVibration(nVibeDuration);
			}
			if (m_bNoise) {
				doNoise(nNote, nNoiseDuration);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * sends a new message alert
	 * 
	 * @param sText
	 * @param disp
	 */
	public void sendNewMessageAlert(String sText, Displayable disp) {
		if (m_bNewMessage) {
			sendAlert(sText, disp);
		}
	}

	/**
	 * sends a first message alert
	 * 
	 * @param sText
	 * @param disp
	 */
	public void sendFirstMessageAlert(String sText, Displayable disp) {
		if (m_bFirstMessage) {
			sendAlert(sText, disp);
		} else
			sendNewMessageAlert(sText, disp);
	}

	/**
	 * sends an alert
	 * 
	 * @param sText
	 * @param disp
	 */
	public void sendAlert(String sText, Displayable disp) {
		// Always available regardless of notification flags; the flag-checked wrappers above call
		// it.
		Alert alert = new Alert("Alert", sText, null, null);

		// We permanently display the alert
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(null);
		// Displays the alert over the current screen with no return Displayable.
		if (m_parent.getDisplay() != null)
			m_parent.getDisplay().setCurrent(alert);
	}

	/**
	 * Plays a tone
	 * 
	 * @param nNote
	 * @param nDuration
	 */
	private void doNoise(int nNote, int nDuration) {
		try {
			// Third argument is the volume, 50 on the 0-100 scale.
			Manager.playTone(nNote, nDuration, 50);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
         * Vibrates the phone
         * @param nDuration
         */
        private void doVibration(int nDuration) {
		// Guarded because the display may not be available yet.
		if (m_parent.getDisplay() != null)
			m_parent.getDisplay().vibrate(nDuration);
        }

}
