/*
 * A chat form for one buddy, with an input field at the bottom and message lines stacked above it.
 * Sending goes through doSendIM, which hands the text to the parent HelloMidlet and then echoes it
 * locally. Incoming text arrives through incomingIM, which strips tags first. Both paths end in
 * writeMessage, which styles each line from the parent's settings and caps the form at 20 items.
 * The mkForDel flag is only stored and returned here, for the parent to query.
 */
package org.selreza.j2mechat;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Contains the logic and display for the chat windows
 */
public class chatWindow extends Form implements CommandListener {
    private String m_sBuddyName;
    private StringItem conversation;
    private TextField imInput;
    Command exitCommand;
    Command sendCommand;
    Command backToListCommand;
    private HelloMidlet parent;
    /**
     * Written by setDel and read by shouldDelete; nothing else in this class acts on it.
     */
    private boolean mkForDel = false;



    chatWindow(String buddyName, HelloMidlet parent) {
        super(buddyName);

        m_sBuddyName = buddyName;
        this.parent = parent;

        sendCommand = new Command("Send IM", Command.SCREEN, 0);
        // An empty label and a 1024-character limit on any kind of text.
        imInput = new TextField("", "", 1024, TextField.ANY);

        // Full form width, 20 pixels high.
        imInput.setPreferredSize(getWidth(), 20);
        imInput.setLayout(Item.LAYOUT_BOTTOM);

        // The input field is the first item appended, so every later insert at size() - 1 lands
        // before it and it stays last.
        append(imInput);
        // The select key on the field goes through imListener, which calls doSendIM, so sending
        // works from the field as well as from the form menu.
        imInput.setItemCommandListener(new imListener(this));
        imInput.setDefaultCommand(sendCommand);

        exitCommand = new Command("End Conversation", Command.SCREEN, 0);
        backToListCommand = new Command("Buddy List", Command.SCREEN, 0);
        imInput.addCommand(sendCommand);
        imInput.setDefaultCommand(sendCommand);
        addCommand(backToListCommand);
        addCommand(exitCommand);
        // sendCommand is on both the item and the form, so either listener can fire it, and both
        // lead to doSendIM.
        addCommand(sendCommand);

        setCommandListener(this);
    }



    public void destroyApp(boolean unconditional) {
    }


    public void setDel(boolean setTo) {
        mkForDel = setTo;
    }

    public boolean shouldDelete() {
        return mkForDel;
    }


    /**
     * Handle the commands for this window
     *
     * @param c
     * @param s
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            parent.closeChatWindow(m_sBuddyName);
        } else if (c == backToListCommand) {
            parent.returnToBudyForm();
        } else if (c == sendCommand) {
            doSendIM();
        }

    }


    /**
     * Process the send command
     */
    void doSendIM() {
        // Empty input is ignored, so nothing is sent and nothing is echoed.
        if ((imInput.getString() == null) || (imInput.getString().equals(""))) {
            return;
        }

        parent.sendIM(m_sBuddyName, imInput.getString());

        // For text "hi" the echo reads "You: hi" or "<- hi", depending on the parent's name
        // setting.
        String youorarrow = parent.isShowChatNames() ? "You: " : "<- ";
        writeMessage(imInput.getString(), youorarrow);

        // The field is cleared only after sending and echoing, which both read its text.
        imInput.setString("");
    }


    /**
     * return the buddy name for this window
     *
     * @return
     */
    public String getBuddyName() {
        return m_sBuddyName;
    }


    /**
     * Add the message either received or sent via this window.
     *
     * @param sMessage
     * @param sSender
     */
    private void writeMessage(String sMessage, String sSender) {

        StringItem newText;
        // With timestamps on and names shown at 9:05, sending "hi" gives "(9:05) You: hi".
        newText = new StringItem("",
                (parent.isTimestamp() ? "(" + formattedDate() + ") " : "")
                        + sSender + sMessage);
        int fontSize = Font.SIZE_SMALL;

        // 1 selects medium and 2 selects large; any other value keeps small.
        switch (parent.getChatFontSize()) {
            case 1:
                fontSize = Font.SIZE_MEDIUM;
                break;
            case 2:
                fontSize = Font.SIZE_LARGE;
                break;
        }

        newText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));

        // A height of -1 lets the item take whatever height its wrapped text needs.
        newText.setPreferredSize(getWidth(), -1);
        newText.setLayout(Item.LAYOUT_EXPAND);

        // keep the input field last and cap the form at 20 items
        insert(size() - 1, newText);
        // With 19 messages plus the input, the 20th message makes 21 items and the oldest message
        // at index 0 is dropped. The input field, kept last, is not removed while any message
        // exists.
        if (size() > 20) {
            delete(0);
            System.gc();
        }

    }



    /**
     * Parse and display an incoming message
     *
     * @param message
     */
    public void incomingIM(String message) {
        // Incoming lines are prefixed "buddy: " or "-> ", the mirror of the outgoing prefixes.
        writeMessage(stripHTML(message),
                parent.isShowChatNames() ? m_sBuddyName + ": " : "-> ");

    }


    /**
     * Return the current time in H:MM format using the default timezone
     */
    private String formattedDate() {
        Calendar tempDate = Calendar.getInstance(TimeZone.getDefault());
        // Only minutes are zero-padded, and hours use the 24-hour field, so the result looks like
        // "9:05" or "14:30".
        String min = Integer.toString(tempDate.get(Calendar.MINUTE));
        if (min.length() == 1) {
            min = "0" + tempDate.get(Calendar.MINUTE);
        }
        String toRet = tempDate.get(Calendar.HOUR_OF_DAY) + ":" + min;
        min = null;
        tempDate = null;
        return toRet;
    }



    /**
     * Strip HTML tags from incoming text
     *
     * @param message String to strip
     * @return Stripped text
     */
    private String stripHTML(String message) {
        try {
            // Everything from a '<' through the next '>' is dropped, so "a<b>c" becomes "ac" and
            // an unclosed '<' drops the rest. Running out of memory while concatenating yields "".
            char[] mess = message.toCharArray();
            boolean writeon = true;
            message = "";

            for (int x = 0; x < mess.length; x++) {
                if (mess[x] == '<') {
                    writeon = false;
                }

                if (writeon) {
                    message += String.valueOf(mess[x]);
                }

                if (mess[x] == '>') {
                    writeon = true;
                }

            }
            return message;
        } catch (OutOfMemoryError ooM) {
            System.err.println("too much HTML!");
            return "";
        }

    }


}
