/*
 * Drives the screens of an AIM-style chat client: a sign-on form, the buddy list, three settings
 * pages and, through BuddyList, one chat window per buddy. startApp shows the sign-on form.
 * doLogin saves the port and, optionally, the credentials through settingsStore, then starts a
 * loginThread, whose work comes back through public callbacks such as incomingIM, showBuddyList,
 * showNetworkError, showUserInfo and setPrivacy. Every widget and command is built lazily by its
 * get_ method and kept in a field, and commandAction matches commands and screens by identity, so
 * those single instances must be reused. storeSettings writes the settings screens to the store
 * and then runs getSettings, which pushes the stored values back into the widgets, the
 * Notification object and the chat flags.
 */
package org.selreza.j2mechat;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.selreza.j2mechat.settings.settingsStore;

public class HelloMidlet extends MIDlet implements CommandListener, ItemCommandListener {

	/**
	 * The running login thread. startApp tests it for null to tell a first start from a resume.
	 * sendIM, doSetProfile, storeSettings, toggleAwayStatus and doInfoRequest call into it, so
	 * they need a login to have been started.
	 */
	private loginThread lt = null;
	// Threading
	private boolean hideAlerts = false;
	/**
	 * Privacy option numbered from 1, always one more than the selected index in privacygroup.
	 * storeSettings compares against it so the login thread is told only when the choice changes.
	 */
	private int priOpt = 1;
	// Buddy list Privacy
	private Notification notifyEvent = new Notification();
	// Event messge/noise/vibration
	private boolean timestamps = false;
	// Chat Windows w/timestamps
	private int fontSize = 1;
	// Chat Fontsize
	private boolean signedOn = false;
	/**
	 * Set by doInfoRequest when a buddy info request is sent. The Get Info command is removed at
	 * that point and put back by showUserInfo.
	 */
	private boolean fetchingInfo = false;
	private boolean away = false;
	// Away or not
	private boolean m_bShowChatNames = true;
	// Use the buddyname in front of every chat message

	private long time = System.currentTimeMillis();
	private int added = 0;
	private BuddyList buddyList = null;
	/**
	 * Whether the port field is on the sign-on form. get_helloForm reads it only on the first
	 * build, and toggleAdvanced flips it as it adds or removes the field.
	 */
	private boolean showAdvanced = false;
	public HelloMidlet() {
		// The buddy list is built in the constructor, before any screen is shown, so that
		// callbacks from the login thread always find it non-null.
		createBuddyList();
	}

	private void initialize() {
		Display.getDisplay(this).setCurrent(get_helloForm());
	}

	/**
	 * Command Action for all Screens in the app
	 * 
	 */
	public void commandAction(Command com, Displayable d) {
		// Routes commands by the screen they came from. The three settings screens share one save,
		// cancel and next command object each, so their branches are identical. Buddy list
		// commands never arrive here, because the list has its own buddyListListener.
		if (d == displaySettings) {
			if (com == settingsSaveCommand) {
				storeSettings();
			} else if (com == settingsCancelCommand) {
				showBuddyList();
			} else if (com == settingsNext) {
				showNextSettingsScreen();
			}
		} else if (d == helloForm) {
			if (com == exitCommand3) {
				doQuit();

			} else if (com == okCommand2) {
				doLogin();
			} else if (com == loginAdvancedCommand) {
				toggleAdvanced();
			}

		} else if (d == profileSettings) {
			if (com == settingsSaveCommand) {
				storeSettings();
			} else if (com == settingsCancelCommand) {
				showBuddyList();
			} else if (com == settingsNext) {
				showNextSettingsScreen();
			}

		} else if (d == settingsForm) {

			if (com == settingsSaveCommand) {
				storeSettings();
			} else if (com == settingsCancelCommand) {
				showBuddyList();
			} else if (com == settingsNext) {
				showNextSettingsScreen();

			}

		}
	}

	/**
	 * ItemCommand actions for the item commands within Items
	 * 
	 */
	public void commandAction(Command com, Item i) {
		// Only the font size button carries an item command. Its default command means selecting
		// the button toggles the size.
		if (i == chatFontSizeButton) {
			if (com == chatToggleCommand) {
				toggleFontSize();
			}

		}
	}

	Form helloForm;
	TextField userName;
	TextField passWord;
	TextField tocPort;
	Command loginAdvancedCommand;

	/** Creates, and returns the helloForm Form. */
	private Form get_helloForm() {
		if (helloForm == null) {
			helloForm = new Form(
					"SignOn",
					new Item[] { get_introText(), get_userName(),
							get_passWord(), get_statusblock(),
							get_remember() });
			if(showAdvanced) helloForm.append(get_tocPort());
			helloForm.addCommand(get_okCommand2());
			helloForm.addCommand(get_exitCommand3());
			
			helloForm.addCommand(get_loginAdvancedCommand());
			helloForm.setCommandListener(this);

			// doHelloSetup calls get_helloForm again. This does not recurse, because helloForm is
			// already assigned above, and the stored username, password, port and settings are
			// loaded into the widgets this one time.
			doHelloSetup();

		}
		return helloForm;
	}

	/** Returns an initiliazed instance of userName component. */
	private TextField get_userName() {
		if (userName == null) {
			// Limited to 120 characters. doLogin lowercases this value both when it saves it and
			// when it sends it.
			userName = new TextField("UserName", null, 120,
					TextField.ANY);
			userName.setLayout(Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_2
					| Item.LAYOUT_NEWLINE_BEFORE);
		}
		return userName;
	}

	/** Returns an initiliazed instance of passWord component. */
	private TextField get_passWord() {
		if (passWord == null) {
			// PASSWORD masks what is typed. SENSITIVE asks the platform not to keep the text in
			// predictive or auto-complete dictionaries.
			passWord = new TextField("Password", null, 120,
					TextField.PASSWORD | TextField.SENSITIVE);
			passWord.setLayout(Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_2
					| Item.LAYOUT_NEWLINE_BEFORE);
		}
		return passWord;
	}

	/** Returns an initiliazed instance of loginCommand component. */
	Command loginCommand;

	private Command get_loginCommand() {
		if (loginCommand == null) {
			loginCommand = new Command("Login", Command.OK, 1);
		}
		return loginCommand;
	}

	/** Returns an initiliazed instance of okCommand2 component. */
	Command okCommand2;

	private Command get_okCommand2() {
		if (okCommand2 == null) {
			okCommand2 = new Command("SignOn", Command.OK, 1);
		}
		return okCommand2;
	}

	/** Returns an initiliazed instance of settingsCommand component. */
	Command settingsCommand;

	private Command get_settingsCommand() {
		if (settingsCommand == null) {
			settingsCommand = new Command("Settings", Command.ITEM, 3);
		}
		return settingsCommand;
	}

	/** Returns an initiliazed instance of exitCommand3 component. */
	Command exitCommand3;

	private Command get_exitCommand3() {
		if (exitCommand3 == null) {
			exitCommand3 = new Command("Exit", Command.EXIT, 1);
		}
		return exitCommand3;
	}

	/** Returns an initiliazed instance of exitCommand4 component. */
	Command exitCommand4;

	private Command get_exitCommand4() {
		if (exitCommand4 == null) {
			exitCommand4 = new Command("Exit", Command.EXIT, 5);
		}
		return exitCommand4;
	}

	/**
	 * Returns an initiliazed instance of buddySelectCommand component.
	 * 
	 * 
	 */
	Command buddySelectCommand;

	private Command get_buddySelectCommand() {
		if (buddySelectCommand == null) {
			buddySelectCommand = new Command("Send IM", Command.SCREEN, 3);
		}
		return buddySelectCommand;
	}

	/**
	 * Returns an initiliazed instance of signOffCommand component.
	 * 
	 * 
	 */
	Command signOffCommand;

	private Command get_signOffCommand() {
		if (signOffCommand == null) {
			signOffCommand = new Command("Sign Off", Command.SCREEN, 4);
		}
		return signOffCommand;
	}

	/**
	 * Returns an initiliazed instance of introText component.
	 * 
	 * 
	 */
	StringItem introText;

	private StringItem get_introText() {
		if (introText == null) {
			introText = new StringItem("",
					"To Logon to AIM enter your username and password.");
			introText.setLayout(Item.LAYOUT_2
					| Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_VEXPAND
					| Item.LAYOUT_NEWLINE_BEFORE);
		}
		return introText;
	}

	/**
	 * Returns an initiliazed instance of remember component.
	 * 
	 * 
	 */
	ChoiceGroup remember;

	private ChoiceGroup get_remember() {
		if (remember == null) {
			// A single checkbox at index 0. doLogin reads isSelected(0) to decide whether to save
			// or delete the credentials, and doHelloSetup ticks it when "remember" is stored as
			// true.
			remember = new ChoiceGroup("", Choice.MULTIPLE,
					new String[] { "Remember Me" },
					new Image[] { null });
			remember.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_2
					| Item.LAYOUT_VSHRINK
					| Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
			remember
					.setSelectedFlags(new boolean[] { false });
		}
		return remember;
	}

	/** Creates, and returns the settingsForm Form. */
	Form settingsForm;

	private Form get_settingsForm() {
		if (settingsForm == null) {
			// showNextSettingsScreen matches the title "General Settings" case-insensitively to
			// move to the profile page, so changing the title changes where Next leads.
			settingsForm = new Form("General Settings", new Item[] {
					get_NotificationsGroup(), get_NotificationTypes(),
					get_privacygroup() });
			settingsForm.addCommand(get_settingsCancelCommand());
			settingsForm.addCommand(get_settingsSaveCommand());
			settingsForm.addCommand(get_settingsNext());

			settingsForm.setCommandListener(this);
		}
		return settingsForm;
	}

	/** Returns an initiliazed instance of NotificationsGroup component. */
	ChoiceGroup NotificationsGroup;

	private ChoiceGroup get_NotificationsGroup() {
		if (NotificationsGroup == null) {
			// Each label doubles as a storage key. Its lowercase form is the record name that
			// storeSettings writes, and getSettings reads and matches that same key to pick a
			// Notification setter. Rewording a label therefore loses its saved value and cuts its
			// link to Notification.
			NotificationsGroup = new ChoiceGroup("Notifications",
					Choice.MULTIPLE, new String[] { "Notify On Buddy SignOn",
							"Notify On Buddy SignOff",
							"Notify On Initial Message",
							"Notify On Incoming Message",
							"Notify When I Send A Message" },
					new Image[] { null, null, null, null, null });
			NotificationsGroup
					.setSelectedFlags(new boolean[] { false, false, false,
							false, false });
			NotificationsGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		return NotificationsGroup;
	}

	/** Returns an initiliazed instance of NotificationTypes component. */
	ChoiceGroup NotificationTypes;

	private ChoiceGroup get_NotificationTypes() {
		if (NotificationTypes == null) {
			// Labels are storage keys here too: getSettings maps "vibrate" to setVibrate and
			// "horrible noise" to setNoise.
			NotificationTypes = new ChoiceGroup("Notification Types",
					Choice.MULTIPLE, new String[] { "Vibrate",
							"Horrible Noise" }, new Image[] { null, null });
			NotificationTypes.setSelectedFlags(new boolean[] { false, false });
			NotificationTypes.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		return NotificationTypes;
	}

	/** Returns an initiliazed instance of privacygroup component. */
	ChoiceGroup privacygroup;

	private ChoiceGroup get_privacygroup() {
		if (privacygroup == null) {
			// The selected index plus one is the privacy option sent to the login thread. For
			// example, "Block All" at index 1 is option 2, and setPrivacy(2) selects index 1
			// again.
			privacygroup = new ChoiceGroup(
					"Privacy",
					Choice.EXCLUSIVE,
					new String[] { "Allow All", "Block All",
							"Allow Permit Group Only", "Block Deny Group Only",
							"Allow Buddy List Only" }, new Image[] { null,
							null, null, null, null });
			privacygroup.setLayout(Item.LAYOUT_VEXPAND);
			privacygroup.setSelectedFlags(new boolean[] { false, false, false,
					false, false, });
			privacygroup.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		return privacygroup;
	}

	/**
	 * Returns an initiliazed instance of SettingsCommand component.
	 * 
	 * 
	 */
	Command SettingsCommand;

	private Command get_SettingsCommand() {
		if (SettingsCommand == null) {
			SettingsCommand = new Command("Command", Command.OK, 1);
		}
		return SettingsCommand;
	}

	/**
	 * Returns an initiliazed instance of settingsCancelCommand component.
	 * 
	 * 
	 */
	Command settingsCancelCommand;

	private Command get_settingsCancelCommand() {
		if (settingsCancelCommand == null) {
			settingsCancelCommand = new Command("Cancel", Command.OK, 3);
		}
		return settingsCancelCommand;
	}

	/**
	 * Returns an initiliazed instance of settingsSaveCommand component.
	 * 
	 * 
	 */
	Command settingsSaveCommand;

	private Command get_settingsSaveCommand() {
		if (settingsSaveCommand == null) {
			settingsSaveCommand = new Command("Save Settings", Command.OK,
					2);
		}
		return settingsSaveCommand;
	}

	/**
	 * Returns an initiliazed instance of statusblock component.
	 * 
	 * 
	 */
	StringItem statusblock;

	private StringItem get_statusblock() {
		if (statusblock == null) {
			// Progress text on the sign-on form. doLogin sets it, and doSignOff, showBuddyList and
			// showNetworkError clear it.
			statusblock = new StringItem("", "");
			statusblock.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_2
					| Item.LAYOUT_VSHRINK
					| Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
		}
		return statusblock;
	}

	/**
	 * Returns an initiliazed instance of buddyInfo component.
	 * 
	 * 
	 */
	Command buddyInfo;

	private Command get_buddyInfo() {
		if (buddyInfo == null) {
			buddyInfo = new Command("Buddy Info", "null", Command.OK, 1);
		}
		return buddyInfo;
	}

	/**
	 * Returns an initiliazed instance of getInfoCommand component.
	 * 
	 * 
	 */
	Command getInfoCommand;

	private Command get_getInfoCommand() {
		if (getInfoCommand == null) {
			getInfoCommand = new Command("Get Info", Command.OK, 2);
		}
		return getInfoCommand;
	}

	/**
	 * Returns an initiliazed instance of chatToggleCommand component.
	 * 
	 * 
	 */
	Command chatToggleCommand;

	private Command get_chatToggleCommand() {
		if (chatToggleCommand == null) {
			chatToggleCommand = new Command("Command", Command.OK, 1);
		}
		return chatToggleCommand;
	}

	/** Creates, and returns the profileSettings Form. */
	Form profileSettings;

	private Form get_profileSettings() {
		if (profileSettings == null) {
			// Its title is matched by showNextSettingsScreen, so Next from this page goes to the
			// display options page.
			profileSettings = new Form("Profile Settings", new Item[] {
					get_userInfo(), get_awayMessage() });
			profileSettings.addCommand(get_settingsSaveCommand());
			profileSettings.addCommand(get_settingsCancelCommand());
			profileSettings.addCommand(get_settingsNext());

			profileSettings.setCommandListener(this);

		}
		return profileSettings;
	}

	/**
	 * Returns an initiliazed instance of userInfo component.
	 * 
	 * 
	 */
	TextField userInfo;

	private TextField get_userInfo() {
		if (userInfo == null) {
			userInfo = new TextField("User Info:", null, 120, TextField.ANY);
		}
		return userInfo;
	}

	/**
	 * Returns an initiliazed instance of awayMessage component.
	 * 
	 * 
	 */
	TextField awayMessage;

	private TextField get_awayMessage() {
		if (awayMessage == null) {
			// This default text lasts only until getSettings runs. That method replaces it with
			// the stored away message, or with its own default text when none is stored.
			awayMessage = new TextField("Away Message",
					"Sorry, but I stepped away from my phone for a bit.", 120,
					TextField.ANY);
		}
		return awayMessage;
	}

	/**
	 * Returns an initiliazed instance of settingsNext component.
	 * 
	 * 
	 */
	Command settingsNext;

	private Command get_settingsNext() {
		if (settingsNext == null) {
			settingsNext = new Command("Next Page", "Next Page\n", Command.SCREEN, 1);
		}
		return settingsNext;
	}

	/**
	 * Returns an initiliazed instance of setAwayCommand component.
	 * 
	 * 
	 */
	Command setAwayCommand;

	private Command get_setAwayCommand() {
		if (setAwayCommand == null) {
			setAwayCommand = new Command("Set Away", Command.OK, 1);
		}
		return setAwayCommand;
	}

	/**
	 * Returns an initiliazed instance of setReturnCommand component.
	 * 
	 * 
	 */
	Command setReturnCommand;

	private Command get_setReturnCommand() {
		if (setReturnCommand == null) {
			setReturnCommand = new Command("Not Away", Command.OK, 1);
		}
		return setReturnCommand;
	}

	/**
	 * Returns an initiliazed instance of image1 component.
	 * 
	 * 
	 */
	Image image1;

	private Image get_image1() {
		if (image1 == null) {
			try {
				// An IOException is swallowed, so this returns null when the resource can't be
				// loaded, and a later call will try again.
				image1 = Image.createImage("/org/selreza/j2mechat/jc_logo.png");
			} catch (IOException e) {
			}
		}
		return image1;
	}

	/**
	 * Returns an initiliazed instance of visitCommand component.
	 * 
	 * 
	 */
	Command visitCommand;

	private Command get_visitCommand() {
		if (visitCommand == null) {
			visitCommand = new Command("Command", Command.OK, 1);
			// The first time this command is built, the current profile text is also pushed to the
			// login thread through doSetProfile.
			doSetProfile();
		}
		return visitCommand;
	}

	/** Creates, and returns the displaySettings Form. */
	Form displaySettings;

	private Form get_displaySettings() {
		if (displaySettings == null) {
			// The title "Display Options" matches neither title that showNextSettingsScreen
			// checks, so Next from here wraps back to the general settings page.
			displaySettings = new Form("Display Options", new Item[] {
					get_chatOptions(), get_chatFontSizeButton() });
			displaySettings.addCommand(get_settingsNext());

			displaySettings.addCommand(get_settingsSaveCommand());

			displaySettings.addCommand(get_settingsCancelCommand());

			displaySettings.setCommandListener(this);
		}
		return displaySettings;
	}

	/**
	 * Returns an initiliazed instance of chatFontSizeButton component.
	 * 
	 * 
	 */
	StringItem chatFontSizeButton;

	private StringItem get_chatFontSizeButton() {
		if (chatFontSizeButton == null) {
			// The button's own text is the font size state. toggleFontSize cycles it,
			// storeSettings maps it to 0, 1 or 2, and getSettings sets it back from the stored
			// code.
			chatFontSizeButton = new StringItem("Chat Font Size:", "Normal",
					Item.BUTTON);
			chatFontSizeButton.addCommand(get_chatToggleCommand());

			chatFontSizeButton.setItemCommandListener(this);
			chatFontSizeButton.setDefaultCommand(get_chatToggleCommand());
		}
		return chatFontSizeButton;
	}

	/**
	 * Returns an initiliazed instance of chatOptions component.
	 * 
	 * 
	 */
	ChoiceGroup chatOptions;

	private ChoiceGroup get_chatOptions() {
		if (chatOptions == null) {
			// The lowercased labels "timestamps" and "show names in chat" are the storage keys and
			// select the flags in getSettings. Names start ticked, to match m_bShowChatNames being
			// true.
			chatOptions = new ChoiceGroup("Chat Window Options",
					Choice.MULTIPLE, new String[] { "TimeStamps",
							"Show names in chat" },
					new Image[] { null, null });
			chatOptions.setSelectedFlags(new boolean[] { false, true });
		}
		return chatOptions;
	}

	/**
	 * Returns an initiliazed instance of chatFontSize component.
	 * 
	 * 
	 */
	Gauge chatFontSize;

	private Gauge get_chatFontSize() {
		if (chatFontSize == null) {
			// An interactive gauge from 0 to 2, the same range as the chat font codes. getSettings
			// sets its value from fontSize.
			chatFontSize = new Gauge("Chat font size", true, 2, 0);
		}
		return chatFontSize;
	}

	/**
	 * Returns an initiliazed instance of clickCommand component.
	 * 
	 * 
	 */
	Command clickCommand;

	private Command get_clickCommand() {
		if (clickCommand == null) {
			clickCommand = new Command("Change Size", Command.OK, 1);
		}
		return clickCommand;
	}

	/**
	 * Returns an initiliazed instance of indicator1 component.
	 * 
	 * 
	 */
	Gauge indicator1;

	private Gauge get_indicator1() {
		if (indicator1 == null) {
			indicator1 = new Gauge(null, false, 100, 50);
		}
		return indicator1;
	}
	
	/** Returns an initiliazed instance of tocPort component. */
	private TextField get_tocPort() {
		if (tocPort == null) {
			// Defaults to "9898" and accepts any text. doLogin falls back to port 9898 when the
			// text does not parse as an integer.
			tocPort = new TextField("Toc Port", "9898", 120,
					TextField.ANY);
			tocPort.setLayout(Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_2
					| Item.LAYOUT_NEWLINE_BEFORE);
		}
		return tocPort;
	}

	/** Returns an initiliazed instance of loginAdvancedCommand component. */
	private Command get_loginAdvancedCommand() {
		if (loginAdvancedCommand == null) {
			loginAdvancedCommand = new Command("Toggle Advanced",
					Command.OK, 1);
		}
		return loginAdvancedCommand;
	}

	/**
	 * Called when MIDlet is started. Checks whether the MIDlet have been
	 * already started and initialize/starts or resumes the MIDlet.
	 */
	public void startApp() {
		// startApp also runs when the MIDlet resumes. The check means the sign-on form is shown
		// again only while no login thread exists, so a signed-in session keeps its current
		// screen.
		if (lt == null) {
			notifyEvent.setParent(this);
			initialize();
		}
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 * 
	 * @param unconditional
	 *            if true, then the MIDlet has to be unconditionally terminated
	 *            and all resources has to be released.
	 */
	public void destroyApp(boolean unconditional) {
		// Signing off here also clears the buddy list and switches to the sign-on form.
		doSignOff();
	}

	/** Creates the buddyList List. */
	private void createBuddyList() {

		if (buddyList == null) {
			// Starts empty. IMPLICIT makes selecting an entry fire the select command, which is
			// "Send IM", and buddyListListener receives that command and all the others on the
			// list.
			buddyList = new BuddyList("Buddy List", Choice.IMPLICIT,
					new String[] {}, new Image[] {}, this);
			buddyList.addCommand(get_buddySelectCommand());
			buddyList.addCommand(get_getInfoCommand());
			buddyList.addCommand(get_settingsCommand());
			buddyList.addCommand(get_signOffCommand());
			buddyList.addCommand(get_setAwayCommand());

			buddyList.setCommandListener(new buddyListListener(this));
			buddyList.setSelectedFlags(new boolean[] {});
			buddyList.setSelectCommand(get_buddySelectCommand());
			buddyList.setFitPolicy(Choice.TEXT_WRAP_OFF);

		}
	}

	public void returnToBudyForm() {
		getDisplay().setCurrent(buddyList);
	}

	public void setCurrent(Displayable d) {
		getDisplay().setCurrent(d);
	}

	public Notification get_Notifier() {
		return notifyEvent;
	}

	/**
	 * Method: doSignOff
	 * 
	 * Description: Stops the login thread, logs out, clears the buddy list
	 * and returns to the sign-on form.
	 */
	public synchronized void doSignOff() {
		// The stop flag is set before the logout, and lt is cleared only after the logout returns.
		// Any exception is printed and swallowed, which skips the steps after it. Because this
		// method and incomingIM both synchronize on this object, an incoming message can't
		// interleave with the cleanup.
		try {
			if (lt != null) {
				lt.setShouldStop();
				lt.getJavaToc().logout();
				lt = null;
			}
			buddyList.deleteAll();
			getDisplay().setCurrent(get_helloForm());
			get_statusblock().setText("");

		} catch (Exception e) {
			System.out.println(e.toString());

		}
	}

	/**
	 * Method: doQuit
	 * 
	 * Description: Signs off and tells the platform the MIDlet is destroyed.
	 */
	public synchronized void doQuit() {
		// Under MIDP, notifyDestroyed does not call destroyApp, so it is called here first to sign
		// off.
		destroyApp(true);
		notifyDestroyed();
	}

	/*******************************************************************************
	 * From here onwards we can place our class specific code.
	 * HelloMidlet.java responsible for the main startApp - destroyApp calls. On
	 * startup, it creates and shows the opening form.
	 * HelloMidlet.java controls the commandAction from our initial MIDlet and
	 * buddylist Form. The class handles moving between the buddylist form and
	 * the dimany chatwindow forms. When a new message comes from a buddy a new
	 * chat window is opened for them. If there is one already, then the message
	 * is directed there.
	 * 
	 ******************************************************************************/

	/**
	 * Routes an incoming message to the buddy's chat window, opening one if
	 * needed, and marks the buddy when that window is not on screen.
	 */
	public synchronized void incomingIM(String buddyName, String Message) {
		// The first lookup passes false and gets null when no window exists yet. Only then is the
		// call repeated with true to obtain a window, so the first-message notification fires only
		// for a buddy's opening message.
		chatWindow cw = buddyList.checkForBuddyWindow(buddyName, false);
		if (cw == null) {
			cw = buddyList.checkForBuddyWindow(buddyName, true);
			notifyEvent.firstMessage(); // notify
		} else {
			
			notifyEvent.newMessage();
		}
		cw.incomingIM(Message);
		// When the buddy's window is not the screen being shown, the buddy is marked in the list
		// so the user can see a message is waiting.
		Displayable disp = getDisplay().getCurrent();
		if (!cw.equals(disp))
			buddyList.markBuddyIncoming(buddyName);

		cw = null;
		buddyName = null;
		Message = null;

	}

	public void sendIM(String toUser, String message) {
		// The send notification fires before the text goes out through the login thread's
		// connection.
		notifyEvent.sendMessage();
		lt.getJavaToc().send(toUser, message);
		toUser = null;
		message = null;
	}

	public void goSettings() {
		// hideAlerts starts false and nothing here changes it, so these alerts are shown.
		if (!hideAlerts) {
			Alert alert = new Alert("Showing Settings", "Please wait...",
					null, null);
			alert.setTimeout(1000);
			getDisplay().setCurrent(alert);
		}
		getDisplay().setCurrent(get_settingsForm());
	}

	public void closeChatWindow(String sBuddyName) {
		get_BuddyList().closeChatWindow(sBuddyName);

	}

	public void sendNetworkAlert(String sAlert) {
		Alert alert = new Alert("Network Error", sAlert, null, null);
		alert.setTimeout(Alert.FOREVER);
		// Showing the alert together with the sign-on form makes the form appear once the alert,
		// which never times out, is dismissed.
		getDisplay().setCurrent(alert, get_helloForm());

	}

	public void showUserInfo(final String buddyName, final String buddyInfo) {
		if (!hideAlerts) {
			Alert alert = new Alert(buddyName, buddyInfo, null, null);
			alert.setTimeout(Alert.FOREVER);
			getDisplay().setCurrent(alert);
		}
		// Puts back the Get Info command that doInfoRequest removed, so only one info request is
		// pending at a time.
		buddyList.addCommand(get_getInfoCommand());
	}

	public void showBuddyList() {
		get_statusblock().setText("");
		if (!hideAlerts) {
			Alert alert = new Alert("Login", "Please wait...", null, null);
			alert.setTimeout(1000);
			getDisplay().setCurrent(alert);
		}
		getDisplay().setCurrent(buddyList);
		// Records when the buddy list was last shown.
		time = System.currentTimeMillis();
		// The size check keeps an empty list from being indexed.
		if (buddyList.size() > 0)
			buddyList.setSelectedIndex(0, false);

	}

	/**
	 * Displays an alert over the sign-on form when there is a network error.
	 * 
	 * 
	 */
	public void showNetworkError(String error) {
		get_statusblock().setText("");
		// A null or empty error message is replaced with a default text.
		if (error == null || error.equals("")) {
			error = "Network Connection Unavailable!";
		}
		Alert alert = new Alert("Error", error, null, null);
		alert.setTimeout(Alert.FOREVER);
		// The sign-on form is made current first, so dismissing the alert returns to it.
		getDisplay().setCurrent(helloForm);
		getDisplay().setCurrent(alert);

	}

	/**
	 * Takes in choosen font size and returns corresponding font.
	 * 
	 * 
	 */
	public Font getFont(int fontSize) {
		// The size argument goes straight to Font.getFont. It must be one of Font.SIZE_SMALL,
		// SIZE_MEDIUM or SIZE_LARGE, or getFont throws IllegalArgumentException.
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
	}

	/***************************************************************************
	 * j2meChat addins
	 * 
	 **************************************************************************/

	public BuddyList get_BuddyList() {
		return buddyList;
	}

	public void doLogin() {
		buddyList.deleteAll();
		get_statusblock().setText("Sending Signon...");
		settingsStore se = new settingsStore();
		
		System.out.println(get_tocPort().getString());
		// The port text is saved on every login, whether or not Remember Me is ticked.
		se.storeValue("jonnychat", "tocport", get_tocPort().getString());
		
		// When Remember Me is ticked, the flag, the lowercased username and the password are
		// saved. When it is not, all three records are deleted, so stale credentials don't come
		// back on the next start.
		if (get_remember().isSelected(0)) {
			se.storeValue("jonnychat", "remember", "true");
			se.storeValue("jonnychat", "user", userName.getString()
					.toLowerCase());
			se.storeValue("jonnychat", "pass", passWord.getString());
			se = null;
		} else {
			se.deleteRecord("jonnychat", "remember");
			se.deleteRecord("jonnychat", "user");
			se.deleteRecord("jonnychat", "pass");
			se = null;
		}
		try {
			// If the port text does not parse, for example "abc", the port stays 9898.
			int port = 9898;
			try{
				port = Integer.parseInt(get_tocPort().getString());
			}catch(Exception ex){}
			lt = new loginThread(userName.getString().toLowerCase(),
					passWord.getString(), this,port);

			// The login runs on its own thread. Its outcome arrives later through showBuddyList,
			// showNetworkError or sendNetworkAlert.
			lt.start();
		} catch (Exception e) {
			System.out.println(e.toString());

		}
	}

	void visitProductPage() {
		try {
			this
					.platformRequest("http://www.product-site.example/chat/");
		} catch (Exception e) {
			Alert alert = new Alert("Error",
					"Sorry, this type of platform request isn't supported on your phone.  Bummer", null, null);
			alert.setTimeout(Alert.FOREVER);
			getDisplay().setCurrent(alert);

		}
	}

	void doSetProfile() {
		// Only a non-empty profile is sent. The single-space default from getSettings counts as
		// non-empty.
		if (get_userInfo().getString() != null
				&& !get_userInfo().getString().equals("")) {
			lt.setUserProfile(get_userInfo().getString());
		}
	}

	private void doHelloSetup() {
		// j2meChat setup
		get_introText().setLayout(Item.LAYOUT_EXPAND);
		// Setting the preferred width to the form's width, with the height left unlocked at -1,
		// lets the intro text wrap across the full screen.
		get_introText().setPreferredSize(get_helloForm().getWidth(), -1);

		settingsStore se = new settingsStore();
		String rem = se.getValue("jonnychat", "remember");
		
		String port = se.getValue("jonnychat", "tocport");
		if (port != null)
			get_tocPort().setString(port);
		
		if (rem != null) {
			// The stored flag is compared case-insensitively with "true". Any other value leaves
			// the username and password fields empty.
			if ((rem.toLowerCase()).equals("true")) {
				get_remember().setSelectedIndex(0, true);
				userName.setString(se.getValue("jonnychat", "user"));
				passWord.setString(se.getValue("jonnychat", "pass"));
			}
		}
		se = null;
		getSettings();

	}

	public void setPrivacy(int privacyOpt) {
		priOpt = privacyOpt;
		// The option arrives numbered from 1, hence the minus one. For example, 3 selects index 2,
		// "Allow Permit Group Only".
		get_privacygroup().setSelectedIndex(privacyOpt - 1, true);
	}

	private void showNextSettingsScreen() {
		Displayable disp = getDisplay().getCurrent();
		// Cycles by the current screen's title: general settings to profile settings, profile to
		// display options, and anything else back to general settings.
		if (disp.getTitle().toLowerCase().equals("general settings"))
			getDisplay().setCurrent(get_profileSettings());
		else if (disp.getTitle().toLowerCase().equals("profile settings"))
			getDisplay().setCurrent(get_displaySettings());
		else
			getDisplay().setCurrent(get_settingsForm());

	}

	public void addGroup(Vector group, String groupName) {
	}

	private void getSettings() {
		settingsStore se = new settingsStore();
		String notType = null;

		// Each label is lowercased into a key and read from the store, where storeSettings keeps
		// "y" or "n". An option with no stored value keeps its current selection and leaves
		// Notification untouched.
		for (int x = 0; x < get_NotificationTypes().size(); x++) {
			String key = get_NotificationTypes().getString(x).toLowerCase();
			notType = se.getValue("jonnychat", key);
			if (!(key == null || notType == null)) {
				get_NotificationTypes().setSelectedIndex(x,
						notType.equals("y"));
				if (key.equals("vibrate"))
					notifyEvent.setVibrate(notType
							.equals("y"));
				else if (key.equals("horrible noise"))
					notifyEvent.setNoise(notType.equals("y"));

			}
		}
		for (int x = 0; x < get_NotificationsGroup().size(); x++) {
			String key = get_NotificationsGroup().getString(x).toLowerCase();
			notType = se.getValue("jonnychat", key);
			if (!(key == null || notType == null)) {
				get_NotificationsGroup().setSelectedIndex(x,
						notType.equals("y"));
				if (key.equals("notify on buddy signon"))
					notifyEvent.setSignOn(notType.equals("y"));
				else if (key.equals("notify on buddy signoff"))
					notifyEvent.setSignOff(notType.equals("y"));
				else if (key.equals("notify on initial message"))
					notifyEvent.setFirstMessage(notType
							.equals("y"));
				else if (key.equals("notify on incoming message"))
					notifyEvent.setNewMessage(notType
							.equals("y"));
				else if (key.equals("notify when i send a message"))
					notifyEvent.setSendMessage(notType
							.equals("y"));
			}
		}
		for (int x = 0; x < get_chatOptions().size(); x++) {
			String key = get_chatOptions().getString(x)
					.toLowerCase();
			notType = se.getValue("jonnychat", key);
			if (!(key == null || notType == null)) {
				get_chatOptions().setSelectedIndex(x, notType.equals("y"));
				if (key.equals("timestamps"))
					timestamps = notType.equals("y");
				else if (key.equals("show names in chat"))
					m_bShowChatNames = notType.equals("y");
			}
		}

		// An unparsable stored value leaves fontSize unchanged, and a missing one resets it to 1
		// (Normal). Only 0, 1 and 2 change the button text.
		notType = se.getValue("jonnychat", "chatfont");
		if (notType != null && !notType.equals("")) {
			try {
				fontSize = Integer.parseInt(notType);
			} catch (Exception eB) {
			}
		} else {
			fontSize = 1;

		}
		// 0 = small, 1 = normal, 2 = large
		switch (fontSize) {
		case 0:
			get_chatFontSizeButton().setText("Small");
			break;
		case 1:
			get_chatFontSizeButton().setText("Normal");
			break;
		case 2:
			get_chatFontSizeButton().setText("Large");
			break;
		}
		get_chatFontSize().setValue(fontSize);

		notType = se.getValue("jonnychat", "userProfile");
		if (notType == null) {
			// With no stored profile, a single space is used, which doSetProfile treats as
			// non-empty text.
			notType = " ";
		}
		get_userInfo().setString(notType);
		notType = se.getValue("jonnychat", "awayMsg");
		if (notType == null) {
			notType = "Sorry, I am away from my phone right now.";
		}
		get_awayMessage().setString(notType);
		se = null;

	}

	private void toggleFontSize() {
		// Cycles Normal to Large to Small to Normal, and any other text becomes Normal. The new
		// size is only saved, and fontSize only updated, when the settings are saved.
		String size = get_chatFontSizeButton().getText();
		if (size.equals("Normal"))
			size = "Large";
		else if (size.equals("Large"))
			size = "Small";
		else
			size = "Normal";
		get_chatFontSizeButton().setText(size);

	}

	public boolean isTimestamp() {
		return timestamps;
	}

	public boolean isShowChatNames() {
		return m_bShowChatNames;
	}

	public int getChatFontSize() {
		return fontSize;
	}

	void doInfoRequest() {

		// Nothing is requested when no entry is selected.
		if (buddyList.getSelectedIndex() == -1) {
			return;
		}

		String selBuddy = buddyList.getString(buddyList.getSelectedIndex());
		// The first three characters of each list entry are dropped to get the screen name, so an
		// entry of length n gives its last n-3 characters.
		selBuddy = selBuddy.substring(3, selBuddy.length());

		lt.getJavaToc().sendInfoRequest(selBuddy);
		fetchingInfo = true;
		buddyList.removeCommand(get_getInfoCommand());
	}

	void toggleAwayStatus(boolean away) {
		// Swaps "Set Away" for "Not Away" and sends the away message. Going back sends an empty
		// message and restores "Set Away".
		if (away) {
			buddyList.removeCommand(get_setAwayCommand());
			buddyList.addCommand(get_setReturnCommand());
			lt.setAway(get_awayMessage().getString());
		} else {
			buddyList.removeCommand(get_setReturnCommand());
			buddyList.addCommand(get_setAwayCommand());
			lt.setAway("");
		}
	}
	void toggleAdvanced(){
		if(showAdvanced){
			showAdvanced = false;
			// The port field is found by identity and deleted. Adding it back always appends it at
			// the end of the form.
			for(int x=0; x<get_helloForm().size(); x++){
				Item tItem = get_helloForm().get(x);
				if(tItem == get_tocPort()){
					get_helloForm().delete(x);
					break;
				}
			}
		}else{
			get_helloForm().append(get_tocPort());
			showAdvanced = true;
		}
	}
	void storeSettings() {
		settingsStore se = new settingsStore();

		// Notifications
		boolean[] notifications = new boolean[get_NotificationsGroup().size()];
		// Each group's flags are written under the lowercased labels as "y" or "n", the same keys
		// that getSettings reads back.
		get_NotificationsGroup().getSelectedFlags(notifications);
		for (int x = 0; x < notifications.length; x++) {

			se.storeValue("jonnychat", get_NotificationsGroup().getString(
					x).toLowerCase(), (notifications[x] ? "y" : "n"));
		}

		boolean[] chatopts = new boolean[get_chatOptions().size()];
		get_chatOptions().getSelectedFlags(chatopts);
		for (int x = 0; x < chatopts.length; x++) {
			se.storeValue("jonnychat", get_chatOptions().getString(x)
					.toLowerCase(), (chatopts[x] ? "y" : "n"));
		}

		boolean[] sounds = new boolean[get_NotificationTypes().size()];
		get_NotificationTypes().getSelectedFlags(sounds);
		for (int x = 0; x < sounds.length; x++) {
			se
					.storeValue("jonnychat", get_NotificationTypes()
							.getString(x).toLowerCase(), (sounds[x] ? "y"
							: "n"));
		}

		// For example, selecting index 4 gives option 5. If priOpt is already 5, nothing is sent
		// to the login thread.
		if (get_privacygroup().getSelectedIndex() + 1 != priOpt) {
			priOpt = get_privacygroup().getSelectedIndex() + 1;
			lt.setPriOpt(priOpt);
		}

		// Fontsize
		String fS = get_chatFontSizeButton().getText();
		// The button text maps to 2 for "Large", 1 for "Normal" and 0 for "Small". Any other text
		// also stores 0.
		int size = 0;
		if (fS.equals("Large"))
			size = 2;
		else if (fS.equals("Normal"))
			size = 1;
		else if (fS.equals("Small"))
			size = 0;
		se.storeValue("jonnychat", "chatfont", Integer.toString(size));

		se.storeValue("jonnychat", "userProfile", get_userInfo().getString());
		se.storeValue("jonnychat", "awayMsg", get_awayMessage().getString());
		lt.setUserProfile(get_userInfo().getString());

		se = null;
		// Reloading from the store brings fontSize, the chat flags and the Notification settings
		// into line with what was just saved, before the buddy list is shown again.
		getSettings();
		showBuddyList();
	}

	public Display getDisplay() {
		// Display.getDisplay returns the same Display object for this MIDlet on every call.
		return Display.getDisplay(this);
	}

}
