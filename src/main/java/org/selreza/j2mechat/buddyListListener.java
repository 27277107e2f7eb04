/*
 * Routes buddy-list menu commands to the HelloMidlet instance by comparing each incoming command
 * by reference against its command fields; unmatched commands are ignored. Away and return share
 * one toggle method, told apart by its boolean argument.
 */
package org.selreza.j2mechat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class buddyListListener implements CommandListener {
	HelloMidlet app;

	public buddyListListener(HelloMidlet a) {
		app = a;
	}

	public void commandAction(Command command, Displayable d) {

		if (command == app.buddySelectCommand) {
			app.get_BuddyList().doBuddySelect();
		} else if (command == app.getInfoCommand) {
			app.doInfoRequest();
		} else if (command == app.settingsCommand) {
			app.goSettings();
		} else if (command == app.signOffCommand) {
			app.doSignOff();
		} else if (command == app.setAwayCommand) {
			app.toggleAwayStatus(true);
		} else if (command == app.setReturnCommand) {
			app.toggleAwayStatus(false);
		}
	}
}
