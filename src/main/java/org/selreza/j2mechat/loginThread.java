package org.selreza.j2mechat;

import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Signs on through a JavaTOC object and processes its events
 */
public class loginThread extends Thread {
    private String userName;
    private String passWord;
    private JavaTOC tc;
    private boolean isRunning = true;
    private Vector events = null;
    private HelloMidlet hm;
    /**
     * Used unless the four-argument constructor supplies another port.
     */
    private int port = 9898; // TOC server port


    /**
     * @param UserName AIM username
     * @param PassWord AIM password
     * @param hm       Handle back to our parent class
     */
    public loginThread(String UserName, String PassWord, HelloMidlet hm) {
        userName = UserName;
        passWord = PassWord;
        this.hm = hm;

    }

    /**
     * @param UserName AIM username
     * @param PassWord AIM password
     * @param hm       Handle back to our parent class
     * @param tocPort  port number to use
     */
    public loginThread(String UserName, String PassWord, HelloMidlet hm, int tocPort) {
        userName = UserName;
        passWord = PassWord;
        this.hm = hm;
        this.port = tocPort;

    }

    /**
     * Try to sign on and process events
     */
    public void run() {
        // tc is created here and reset to null on a failed login. Until then, methods that call tc
        // need a prior successful run.
        if (tc == null) {
            tc = new JavaTOC();
        }
        tc.setTocPort(port);
        isRunning = true;

        try {

            events = new Vector();

            // On failure the trimmed error code is mapped to text, and the event loop below is
            // skipped.
            if (tc.login(userName, passWord)) {
                hm.showBuddyList();
            } else {
                TocErrors te = new TocErrors();
                String err = te.getErr(tc.getErr().trim());
                te = null;
                hm.showNetworkError("Network Error: " + err);
                tc = null;
                isRunning = false;
            }

        } catch (Exception e) {
            hm.showNetworkError(tc.getErr());
            tc = null;
            isRunning = false;
        }

        try {
            // Polls for events about every 150 ms until setShouldStop or a failed login clears
            // isRunning.
            while (isRunning) {
                try {
                    aimEvent e = tc.processTOCEvents();
                    if (e != null) {
                        if (e.getEventType().equals("UPDATE_BUDDY2")) {
                            updateBuddy(e);
                        } else if (e.getEventType().equals("IM_IN2")) {
                            incomingIM(e);
                        } else if (e.getEventType().equals("CONFIG2")) {
                            doConfig(e);
                        } else if (e.getEventType().equals("GOTO_URL")) {
                            doInfo(e);
                        }
                        e = null;
                    }
                } catch (InterruptedIOException ioe) {
                    // After setShouldStop the loss of the connection is expected, so nothing is
                    // reported.
                    if (isRunning) {
                        hm.doSignOff();
                        hm.showNetworkError("Network Error: Connection was lost");
                    }
                } catch (Exception e) {
                    // Any other error is logged and polling continues.
                    System.out.println("TOC Thread: " + e.toString());
                }

                yield();
                trySleep(150);
            }

        } catch (Exception e) {
            System.out.println("TOC Thread: " + e.toString());
        }
    }

    // parses the CONFIG2 payload line by line
    private synchronized void doConfig(aimEvent e) {
        // Only lines ending in "\n" are handled, so a last line without one is ignored. A
        // non-numeric "m:" value throws and skips doSetProfile.
        String eventStr = e.getEventPayload();
        System.out.println(eventStr.indexOf("\n"));
        String currentGroup = "Default";
        while (eventStr.indexOf("\n") > -1) {
            String eve = eventStr.substring(0, eventStr.indexOf("\n"));
            System.out.println("doConfig: " + eve);
            eventStr = eventStr.substring(eventStr.indexOf("\n") + 1, eventStr.length());
            // m = privacy mode
            if (eve.indexOf("m:") == 0) {
                hm.setPrivacy(Integer.parseInt(eve.substring(2, eve.length())));
            }
            // g = groupname
            if (eve.indexOf("g:") == 0) {
                if (!currentGroup.equals(eve.substring(2, eve.length()))) {
                }
                currentGroup = eve.substring(2, eve.length());
            }
            // b = buddy
            if (eve.indexOf("b:") == 0) {
            }
        }
        eventStr = null;
        e = null;
        hm.doSetProfile();

    }

    private synchronized void doInfo(aimEvent e) {
        // the user info is the important part of the url
        String url = e.getEventPayload().substring(e.getEventPayload().indexOf(":") + 1, e.getEventPayload().length());
        System.out.println(url);
        System.out.println(e.getEventPayload());
        // The info is shown with an empty buddy name.
        infoThread it = new infoThread(url, hm, "");
        it.start();

    }

    synchronized void setPriOpt(int PrivOpt) {
        tc.setPriOpt(PrivOpt);

    }


    /**
     * Set the profile for the current user
     *
     * @param profileInfo
     */
    public synchronized void setUserProfile(String profileInfo) {
        tc.setInfo(profileInfo);
    }


    /**
     * Set the current away status
     *
     * @param awayMsg
     */
    public void setAway(String awayMsg) {
        tc.setAway(awayMsg);
    }


    /**
     * Send an IM to a buddy
     *
     * @param toUser  Buddy name
     * @param message Message to send
     */
    private synchronized void sendIM(String toUser, String message) {
        tc.send(toUser, message);

    }

    /**
     * The loop stops after its current pass, and a lost-connection error seen then stays silent.
     */
    public void setShouldStop() {
        isRunning = false;
        System.out.println("Closing");
    }


    /**
     * Handle an incoming IM
     *
     * @param e IM_IN2 aimEvent
     */
    private synchronized void incomingIM(aimEvent e) {
        String payload = e.getEventPayload();
        // For "bob:F:T:hi: there" the buddy is "bob" and the flag is "F". Only three colons are
        // cut, so the message "hi: there" keeps its own colons.
        String buddyName = payload.substring(0, payload.indexOf(":"));
        payload = payload.substring(payload.indexOf(":") + 1, payload.length());
        String autoResp = payload.substring(0, 1);
        payload = payload.substring(payload.indexOf(":") + 1, payload.length());
        payload = payload.substring(payload.indexOf(":") + 1, payload.length());
        hm.incomingIM(buddyName, payload);
        payload = null;
        buddyName = null;
        autoResp = null;
    }



    /**
     * Process an UPDATE_BUDDY2 event<br>
     * Adds or removes a buddy from the buddy list
     *
     * @param e UPDATE_BUDDY2 aimEvent
     */
    private synchronized void updateBuddy(aimEvent e) {
        try {
            String payload = e.getEventPayload();
            // For "bob:T:5:0:2:UO" the type is "T" and the status is "2", the field before the
            // last. A payload without ':' throws and is only logged.
            String buddyName = payload.substring(0, payload.indexOf(":"));
            payload = payload.substring(payload.indexOf(":") + 1, payload.length());
            String type = payload.substring(0, 1);
            String status = payload.substring(0, payload.lastIndexOf(':'));
            status = status.substring(status.lastIndexOf(':') + 1, status.length());

            // A type of "f" or "F" removes the buddy; any other type adds it or updates it.
            if (!type.toLowerCase().equals("f")) {
                hm.get_BuddyList().AddBuddy(buddyName, type, status, 0);
            } else {
                hm.get_BuddyList().RemoveBuddy(buddyName, false);
            }
            buddyName = null;
            status = null;
            type = null;
            payload = null;
            e = null;

        } catch (Exception ef) {
            System.out.println("updateBuddy: " + ef.toString());
        }
    }


    private void trySleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    // fetch the current JavaToc connection
    public synchronized JavaTOC getJavaToc() {
        // This is null before run and after a failed login.
        return tc;

    }


}
