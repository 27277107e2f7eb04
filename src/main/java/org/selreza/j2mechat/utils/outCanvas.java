package org.selreza.j2mechat.utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/*
 * This class creates a form to display logs
 */

/**
 * This class manages the display logic of the microLogger class.  It operates
 * as a form containing a single return command.  
 * 
 */
class outCanvas extends Form implements CommandListener {

    private Command returnCommand;
    private MIDlet parent;
    private Displayable returnForm;
    
    /**
     * Constructor
     * 
     * @param parent The MIDlet whose display is used to show the log
     * 
     */
    outCanvas(MIDlet parent) {
        super("Log");
        this.returnCommand = new Command("Return to App", Command.SCREEN, 0);
        this.parent = parent;
        addCommand(returnCommand);
        setCommandListener(this);
    }
    
    /**
     * Appends the supplied log message to the end of the form, dropping
     * the oldest item once more than 25 are held.
     * 
     * @param caller A string that describes the logged event, e.g. "ExportToLog"
     * @param e An Exception object that describes the event, fetched by toString()
     * 
     */
    protected void appendLog(String caller, Exception e) {
        // The check runs before the insert, so the form grows to 26 items and then stays at 26,
        // losing the oldest each time.
        if(this.size()>25) {
            this.delete(0);
        }
        
        StringItem newText = new StringItem(caller, e.toString());
        // A height of -1 lets the item keep its natural height while it spans the full form width.
        newText.setPreferredSize(getWidth(), -1);
        newText.setLayout(Item.LAYOUT_EXPAND);
        this.insert(this.size(), newText);
    }
    
    /**
     * Displays the outCanvas form
     * 
     * @param returnForm Either an instance of a Canvas or List object to which
     * one wishes to return.
     */
    protected void Display(Displayable returnForm) {
        // The target is remembered so commandAction can restore it later. Each call overwrites the
        // previous target.
        this.returnForm = returnForm;
        Display.getDisplay(parent).setCurrent(this);
    }
    
    /**
     * Returns to the previous displayable when the return command is chosen
     * 
     */
    public void commandAction(Command c, Displayable s) {
        if(c == returnCommand) {
            // If the form was shown without Display being called first, returnForm is still null.
            Display.getDisplay(parent).setCurrent(returnForm);
        }
    } 
    
    
}
