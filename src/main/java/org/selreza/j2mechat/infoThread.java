/*
 * Fetches a buddy's user-info page over HTTP on its own thread. After a five-second delay it opens
 * the given path on a fixed host, reads the body, strips tags, trims at the first "legend" and
 * passes the text to the parent's showUserInfo. An exception, or no content length after six
 * tries, reports "Unable to Fetch Info" instead. The stream and connection are closed in finally.
 */
package org.selreza.j2mechat;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Helper class to fetch user info from AOL
 */
public class infoThread extends Thread {

    private String URL = "";
    private HelloMidlet parent = null;
    private String bname = "";

    public infoThread(String URL, HelloMidlet parent, String bname) {
        this.URL = URL;
        this.parent = parent;
        this.bname = bname;
    }


    public void run() {
        HttpConnection hc = null;
        DataInputStream in = null;
        try {

            // Runs on this thread, so the five-second wait does not block whoever called start().
            Thread.sleep(5000);

            System.out.println("Fetching URL");
            int length = 0;
            // retry until the server reports a content length
            for (int x = 0; x < 6; x++) {
                // URL holds only the path and query, appended to the fixed host.
                hc = (HttpConnection) Connector.open("http://toc.oscar.aol.com/" + URL);
                length = (int) hc.getLength();
                System.out.println(length);
                // A length of -1 means no content length was reported, so the connection is closed
                // and reopened, up to six times. On break, hc stays open for reading.
                if (length > -1) {
                    break;
                }
                hc.close();
            }

            if (length > -1) {
                // The buffer is sized exactly to the reported length. readFully throws if the body
                // is shorter, which lands in the catch below.
                byte[] page = new byte[length];
                in = new DataInputStream(hc.openInputStream());
                in.readFully(page);
                String info = new String(page);
                page = null;
                info = stripHTML(info);
                int legend = info.toLowerCase().indexOf("legend");
                // If "legend" starts at index 10, substring(0, 9) keeps characters 0 to 8, which
                // also drops the character just before the word. A match at index 0 leaves the
                // text whole.
                if (legend > 0) {
                    info = info.substring(0, legend - 1);
                }
                parent.showUserInfo(bname, info);
            } else {

                parent.showUserInfo(bname, "Unable to Fetch Info");
            }


        } catch (Exception e) {
            System.out.println(e.toString());
            parent.showUserInfo(bname, "Unable to Fetch Info");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }


    /**
     * Strip HTML tags from URL return text
     *
     * @param message String to strip
     * @return Stripped text
     */
    private String stripHTML(String message) {
        // Text from '<' through the next '>' is removed, so "x<br>y" becomes "xy".
        try {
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
