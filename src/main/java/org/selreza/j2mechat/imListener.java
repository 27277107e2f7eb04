/*
 * Forwards the input field's item commands to its chatWindow and calls doSendIM only when the
 * command is that window's sendCommand.
 */
package org.selreza.j2mechat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

class imListener implements ItemCommandListener {

    chatWindow c;

    public imListener(chatWindow cw) {
        c = cw;
    }

    public void commandAction(Command command , Item item) {

        if (command == c.sendCommand) {
            c.doSendIM();
        }
    }
}
