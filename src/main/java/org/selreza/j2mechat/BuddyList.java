package org.selreza.j2mechat;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.selreza.j2mechat.utils.Images;

/**
 * All of the methods related to the user's Buddy List.
 *
 */
public class BuddyList extends List {
	/**
	 * Reference to the HelloMidlet object.
	 */
	private HelloMidlet mainApp = null;

	public BuddyList(String sTitle, int nType, String[] sElements, Image[] imgList, HelloMidlet midlet) {
		super(sTitle, nType, sElements, imgList);
		mainApp = midlet;
	}

	/**
	 * Open chat windows, keyed by the lowercase buddy name
	 */
	private Hashtable chatWindows = new Hashtable();

	/**
	 * Garbage counter
	 */
	int added = 0;

	/**
	 * Every list entry starts with one of these three-character prefixes; the lookups strip
	 * exactly three characters with substring(3), so any new prefix must also be three characters
	 * long.
	 */
	final private static String BUDDYPREFIXDEFAULT = "   ";
	final private static String BUDDYPREFIXCHATWINDOW = "[ ]";
	final private static String BUDDYPREFIXNEWMESSAGE = "[*]";

	/**
	 * Adds a buddy to the buddylist, or updates the entry if already listed
	 * @param bname
	 * @param type
	 * @param status represents the status characters (UC or FU type)
	 * @param idle unused (represents the idle state)
	 */
	public void AddBuddy(String bname, String type, String status, int idle) {

		Image buddyIcon = null;

		// Uses > 0, not >= 0, so a 'c' in the first position of the status does not select the
		// cell icon.
		if (status.toLowerCase().indexOf('c') > 0) {
			buddyIcon = Images.getImg("aimCell");
		} else if (((status.toLowerCase().indexOf('u') == 2) && (type.toLowerCase().equals("t")))
				|| ((status.length() == 3) && (status.charAt(2) == 'U'))) {
			/*
			 * buddy is unavailable or away..
			 */
			buddyIcon = Images.getImg("away");
		} else if (type.toLowerCase().equals("t")) {
			buddyIcon = Images.getImg("aimBuddy"); // Buddy is online
		}

		// A buddy who comes back online gets their chat window's delete flag cleared, so closing
		// the window later no longer drops the entry.
		chatWindow cw = this.checkForBuddyWindow(bname, false);
		if (cw != null)
			cw.setDel(false);

		// Make sure buddy is not in the list
		int where = this.getBuddyPos(bname);
		if (where == -1) {
			this.append(BUDDYPREFIXDEFAULT + bname, buddyIcon);
			// Sign-on notification fires only for a newly appended entry, not for a status update.
			mainApp.get_Notifier().signOn();
		} else {
			// Keeps the existing three-character prefix ("[*]", "[ ]" or blanks) so that an update
			// does not lose a pending-message or open-window mark.
			String fst = this.getString(where);
			fst = fst.substring(0, 3);
			this.delete(where);
			this.insert(where, fst + bname, buddyIcon);
			fst = null;
		}
		buddyIcon = null;
		cw = null;
		fixAnnoyingIssue();
		bname = null;

		// Every sixth AddBuddy call resets the counter and requests garbage collection.
		added++;
		if (added > 5) {
			added = 0;
			System.gc();
		}
	}

	/**
	 * Removes a buddy from the buddylist. A buddy with an open chat window
	 * stays listed as offline, unless bDeleteChatWindow is set, in which
	 * case the chat window is dropped as well.
	 * @param bname
	 * @param bDeleteChatWindow
	 */
	public void RemoveBuddy(String bname, boolean bDeleteChatWindow) {

		// The sign-off notification fires even when the name is not found in the list.
		mainApp.get_Notifier().signOff();

		chatWindow cw = this.checkForBuddyWindow(bname, false);
		String sBuddy = null;
		for (int x = 0; x < this.size(); x++) {
			sBuddy = this.getString(x);
			if (sBuddy.substring(3, sBuddy.length()).toLowerCase().equals(bname.toLowerCase()) == true) {
				this.delete(x);
				// Only entries that have a bracket prefix (an open window or unread message) are
				// candidates to be kept as offline.
				if (sBuddy.charAt(0) == '[') {

					if (bDeleteChatWindow == false) {
						// keep the entry with its prefix, shown as offline
						this.insert(x, sBuddy.substring(0, 3) + bname, Images.getImg("aimOffline"));
						if (cw != null)
							cw.setDel(true);
					} else {
						chatWindows.remove(bname.toLowerCase());
					}
				}
				// Stops at the first match; names are compared case-insensitively, so at most one
				// entry per name is expected.
				break;
			}
		}
		cw = null;
		bname = null;
	}

	/**
	 * Marks a buddy as having a new message waiting.
	 * @param bname
	 */
	public void markBuddyIncoming(String bname) {
		for (int x = 0; x < this.size(); x++) {
			if (this.getString(x).substring(3, this.getString(x).length()).toLowerCase().equals(bname.toLowerCase())) {
				Image holder = this.getImage(x);
				this.delete(x);
				// Moves the entry to the top so that a new message is visible; the original icon
				// is kept.
				this.insert(0, BUDDYPREFIXNEWMESSAGE + bname, holder);
				holder = null;
				bname = null;
				return;
			}
		}
		// A message from an unlisted buddy adds an offline entry at the top. The chat window must
		// already exist here, because cw is used without a null check.
		this.insert(0, BUDDYPREFIXNEWMESSAGE + bname, Images.getImg("aimOffline"));
		chatWindow cw = this.checkForBuddyWindow(bname, false);
		cw.setDel(true);
		cw = null;
		bname = null;
	}

	/**
	 * Replaces the prefix of a buddy username with sPrefix
	 * @param bname
	 * @param sPrefix
	 */
	public void unmarkBuddy(String bname, String sPrefix) {
		for (int x = 0; x < this.size(); x++) {
			if (this.getString(x).substring(3, this.getString(x).length()).toLowerCase().equals(bname.toLowerCase())) {
				Image holder = this.getImage(x);
				this.delete(x);
				if (sPrefix.equals(BUDDYPREFIXCHATWINDOW)) {
					// Opening a chat window moves the entry to the top; any other prefix keeps its
					// position.
					x = 0;
				}
				this.insert(x, sPrefix + bname, holder);
				holder = null;
				break;
			}
		}
	}

	/**
	 * Called when a buddy was selected from the buddy list,
	 * removes the [*] and adds the [ ] to the user
	 */
	public void doBuddySelect() {
		try {
			String selBuddy = this.getString(this.getSelectedIndex());
			selBuddy = selBuddy.substring(3, selBuddy.length());

			unmarkBuddy(selBuddy, BUDDYPREFIXCHATWINDOW);

			// This check runs after unmarkBuddy, so unmarkBuddy has already been called even for
			// an empty name.
			if ((selBuddy == null) || (selBuddy.equals("")))
				return;

			chatWindow cw = this.checkForBuddyWindow(selBuddy, true);

			mainApp.setCurrent(cw);
			selBuddy = null;
			cw = null;
		} catch (Exception e) {
			System.out.println("dobuddySelect:" + e.toString());
		}
	}

	/**
	 * Gets the position of a buddy in the buddy list given their username
	 * @param bName
	 * @return the index, or -1 if the buddy is not listed
	 */
	public int getBuddyPos(String bName) {
		try {
			for (int x = 0; x < this.size(); x++) {
				if (this.getString(x).substring(3, this.getString(x).length()).toLowerCase()
						.equals(bName.toLowerCase()))
					return x;
			}
			return -1;
		} catch (Exception e) {
			System.out.println("getBuddyPos:" + e.toString());
		}
		return -1;
	}

	/**
	 * Closes the chat window for a buddy, removes the [*] or [ ] from their name
	 * @param sBuddyName
	 */
	public void closeChatWindow(String sBuddyName) {
		try {
			chatWindow cw = (chatWindow) chatWindows.get(sBuddyName.toLowerCase());
			// A window marked for deletion belongs to a buddy who is offline, so closing it drops
			// both the list entry and the window.
			if ((cw != null) && (cw.shouldDelete() == true)) {
				this.RemoveBuddy(sBuddyName, true);
			} else {
				chatWindows.remove(sBuddyName.toLowerCase());
				unmarkBuddy(sBuddyName, BUDDYPREFIXDEFAULT);
			}
			mainApp.setCurrent(this);
		} catch (Exception e) {
			System.out.println("closeChatWindow:" + e.toString());
		}
	}

	/**
	 * Keeps the selected index within the bounds of the list
	 */
	private void fixAnnoyingIssue() {
		// stupid issue, don't know why, condition hit
		// occasionally on re-entrality
		int where = 0;
		try {
			where = this.getSelectedIndex();
		} catch (Exception e) {
			System.out.println("Annoying issue 1:" + e.toString());
		}

		// Falls back to index 0 when nothing is selected or the index is past the end after
		// deletions. setSelectedIndex can still fail on an empty list.
		if ((where == -1) || (where > this.size() - 1)) {
			where = 0;
		}

		this.setSelectedIndex(where, false);
	}

	/**
	 * Returns the chat window of a buddy, creating it if bCreate is set
	 * @param sBuddyName
	 * @param bCreate
	 * @return the chat window, or null if none exists and bCreate is not set
	 */
	public chatWindow checkForBuddyWindow(String sBuddyName, boolean bCreate) {
		// Keys are always lowercased, so lookups are case-insensitive, while the window keeps the
		// name's original case.
		if (chatWindows.containsKey(sBuddyName.toLowerCase()))
			return (chatWindow) chatWindows.get(sBuddyName.toLowerCase());
		else {
			if (bCreate == true) {
				chatWindow cw = new chatWindow(sBuddyName, mainApp);
				chatWindows.put(sBuddyName.toLowerCase(), cw);
				return cw;
			} else
				return null;
		}
	}
}
