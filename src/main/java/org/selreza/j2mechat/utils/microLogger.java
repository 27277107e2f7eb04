package org.selreza.j2mechat.utils;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 * This class is a light-weight logging class.
 */



/**
 * This class is a simple logging object to record events for display in
 * a form with a single "Return" button.  As is, it is somewhat limited and 
 * can be expanded using your own custom methods, as needed.
 * 
 */
public class microLogger {

   /**
    * Canvas and parent are static, so every caller shares one log form and one MIDlet.
    */
   private static microLogger log_instance = null;
    private static outCanvas canvas = null;
    private static MIDlet parent = null;
    
    /** 
     * This method is invoked to fetch an instance
     */
    public static synchronized microLogger getInstance() {
        if(log_instance==null) {
            log_instance = new microLogger();
        }
        return log_instance;
    }
    
    /**
     * This method must be invoked upon midlet startup to set the parent
     * midlet and intialize the output form.
     */
    public synchronized void setMidlet(MIDlet parent) {
        microLogger.parent = parent;
        microLogger.canvas = new outCanvas(parent);
    }
    
    /**
     * Appends an event to the end of the internal log. If for some reason the 
     * outCanvas class fails to initialize, the method returns false.
     * 
     * @param caller A string that describes the logged event, e.g. "ExportToLog"
     * @param e An Exception object that describes the event, fetched by toString()
     * @return true when added, false if outCanvas hasn't been instanciated
     * 
     */
    public synchronized boolean logEvent(String caller, Exception e) {
        // Until setMidlet has been called there is no form, and events are dropped.
        if(canvas != null) {
            canvas.appendLog(caller, e);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Displays the outCanvas form with the log contents.  Upon return
     * will return to the previous form using Display.setCurrent()
     * 
     * @param returnForm Either an instance of a Canvas or List object to which
     * one wishes to return.
     * 
     */
    public synchronized boolean showLog(Displayable returnForm) {
        // Returns false and shows nothing when setMidlet has not yet been called.
        if(canvas != null) {
            canvas.Display(returnForm);
            return true;
        } else {
            return false;
        }
    }
}
