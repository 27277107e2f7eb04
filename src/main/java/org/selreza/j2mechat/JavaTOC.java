/*
 * Speaks the TOC2 text protocol over one socket. login opens the connection, sends the FLAPON
 * greeting, discards the server's first frame, sends a SIGNON frame carrying the normalized name
 * and then a toc2_signon command, and reads events until SIGN_ON or ERROR. After that,
 * processTOCEvents turns each incoming frame into an aimEvent. The command methods wrap text in
 * DATA frames through sendCommand and sendFrame, which share the output stream and the sequence
 * counter. login must succeed before any other call, since the streams stay null until then.
 */
package org.selreza.j2mechat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A TOC2 client: FLAP framing, sign-on and the commands the app sends
 */
public class JavaTOC {
    /**
     * Frame type bytes that sendFrame writes: login sends one SIGNON frame, and sendCommand sends
     * everything else as DATA.
     */
    private static final int SIGNON = 1;
    private static final int DATA = 2;
    /**
     * Seven-character key that roast cycles through with x % 7.
     */
    private static final String ROAST = "Tic/Toc";

    /**
     * Default port, replaced by setTocPort before login.
     */
    private int port = 9898;
    /**
     * Empty until a sign-on fails, then holds the server's error code, such as "980".
     */
    private String err = "";
    /**
     * Written into every frame and advanced once per frame; writeShort keeps only its low 16 bits,
     * so it wraps after 65535.
     */
    private int seq = 0;
    private StreamConnection conn = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;

    public void setTocPort(int tocPort) {
        port = tocPort;
    }

    public String getErr() {
        return err;
    }

    /**
     * Signs on; returns false with the server's error code kept for getErr()
     */
    public boolean login(String user, String pass) throws IOException {
        err = "";
        String name = normalize(user);
        conn = (StreamConnection) Connector.open("socket://toc.oscar.aol.com:" + port);
        in = conn.openDataInputStream();
        out = conn.openDataOutputStream();
        // A plain-text greeting, not a frame, that must come before any frame is sent.
        out.write("FLAPON\r\n\r\n".getBytes());
        out.flush();
        // Reads the server's first frame and drops it unchecked.
        readFrame();

        byte[] nameBytes = name.getBytes();
        // Layout: bytes 0–3 hold the big-endian int 1, bytes 4–5 the short 1, bytes 6–7 the name
        // length, then the name; "alice" gives 13 bytes with length bytes 0 and 5.
        byte[] signon = new byte[8 + nameBytes.length];
        signon[3] = 1;
        signon[5] = 1;
        signon[6] = (byte) (nameBytes.length >> 8);
        signon[7] = (byte) nameBytes.length;
        System.arraycopy(nameBytes, 0, signon, 8, nameBytes.length);
        sendFrame(SIGNON, signon);

        // Each value is the first character's offset from 'a', counting 'a' as 1, or 0 when the
        // string is empty; for "alice" and "alicepw" s = p = 1, so a = 746512 and code = 746512 −
        // 746512 + 746512 + 71665152 = 72411664.
        int s = name.length() > 0 ? name.charAt(0) - 96 : 0;
        int p = pass.length() > 0 ? pass.charAt(0) - 96 : 0;
        int a = s * 7696 + 738816;
        int code = p * a - a + s * 746512 + 71665152;
        sendCommand("toc2_signon login.oscar.aol.com 29999 " + name + " " + roast(pass)
                + " English \"TIC:TOC2\" 160 " + code);

        // Events other than SIGN_ON and ERROR are skipped; a read failure leaves the loop through
        // the InterruptedIOException from processTOCEvents.
        while (true) {
            aimEvent e = processTOCEvents();
            if (e == null) {
                continue;
            }
            if (e.getEventType().equals("SIGN_ON")) {
                sendCommand("toc_init_done");
                return true;
            }
            if (e.getEventType().equals("ERROR")) {
                String payload = e.getEventPayload();
                // Keeps only the code before the first colon, so "980:alice" gives "980"; a
                // payload without a colon is kept whole.
                err = payload.indexOf(":") > -1 ? payload.substring(0, payload.indexOf(":")) : payload;
                // Closes the socket so that a later login opens a new one.
                logout();
                return false;
            }
        }
    }

    /**
     * Reads the next frame; null when it holds no message
     */
    public aimEvent processTOCEvents() throws IOException {
        String message;
        try {
            // Blocks until a whole frame has arrived; the bytes decode with the platform charset.
            message = new String(readFrame());
        } catch (IOException e) {
            // Any read failure, including one from streams closed by logout, reaches callers as
            // InterruptedIOException, which ends login's loop and any reader loop built on this
            // method.
            throw new InterruptedIOException(e.toString());
        }
        int colon = message.indexOf(":");
        if (colon == -1) {
            return null;
        }
        // Splits at the first colon only: "IM_IN2:bob:F:F:a:b" gives type "IM_IN2" and payload
        // "bob:F:F:a:b".
        return new aimEvent(message.substring(0, colon), message.substring(colon + 1, message.length()));
    }

    public void send(String user, String message) {
        // The name is normalized and the text quoted, so the message travels as one quoted
        // argument with its special characters backslash-escaped.
        sendCommand("toc2_send_im " + normalize(user) + " " + quote(message));
    }

    public void sendInfoRequest(String user) {
        sendCommand("toc_get_info " + normalize(user));
    }

    public void setInfo(String profile) {
        sendCommand("toc_set_info " + quote(profile));
    }

    public void setAway(String message) {
        // A null or empty message sends the bare command, which the tests use to return from away.
        sendCommand(message == null || message.equals("") ? "toc_set_away" : "toc_set_away " + quote(message));
    }

    public void setPriOpt(int priOpt) {
        sendCommand("toc2_set_pdmode " + priOpt);
    }

    public void logout() {
        try {
            if (conn != null) {
                in.close();
                out.close();
                conn.close();
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    private byte[] readFrame() throws IOException {
        // Skips any bytes before the '*' that starts a frame.
        while (in.readByte() != '*') {
        }
        // The frame type and sequence number are read and dropped; only the length is used.
        in.readUnsignedByte();
        in.readUnsignedShort();
        // The length is unsigned, 0–65535; readFully blocks until that many bytes arrive or throws
        // EOFException.
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    /**
     * Synchronized so two threads cannot interleave the bytes of two frames or take the same
     * sequence number.
     */
    private synchronized void sendFrame(int type, byte[] data) throws IOException {
        out.writeByte('*');
        out.writeByte(type);
        out.writeShort(seq++);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    private void sendCommand(String command) {
        byte[] text = command.getBytes();
        // The spare last byte stays 0, so each command ends with a zero byte: "toc_init_done" is
        // 13 characters sent as 14 bytes.
        byte[] data = new byte[text.length + 1];
        System.arraycopy(text, 0, data, 0, text.length);
        try {
            sendFrame(DATA, data);
        } catch (IOException e) {
            // Send failures are only printed, and callers get no signal of them.
            System.out.println("sendCommand: " + e.toString());
        }
    }

    /**
     * Lowercases and drops spaces: "My Name" becomes "myname".
     */
    private String normalize(String name) {
        StringBuffer sb = new StringBuffer();
        String lower = name.toLowerCase();
        for (int x = 0; x < lower.length(); x++) {
            if (lower.charAt(x) != ' ') {
                sb.append(lower.charAt(x));
            }
        }
        return sb.toString();
    }

    private String roast(String pass) {
        StringBuffer sb = new StringBuffer("0x");
        byte[] bytes = pass.getBytes();
        for (int x = 0; x < bytes.length; x++) {
            // XORs each password byte with the key character at the same position mod 7; & 0xff
            // keeps negative bytes in 0–255, and each result is padded to two hex digits after the
            // "0x".
            String hex = Integer.toHexString((bytes[x] ^ ROAST.charAt(x % 7)) & 0xff);
            sb.append(hex.length() == 1 ? "0" + hex : hex);
        }
        return sb.toString();
    }

    private String quote(String arg) {
        StringBuffer sb = new StringBuffer("\"");
        for (int x = 0; x < arg.length(); x++) {
            char c = arg.charAt(x);
            // Backslash-escapes $ { } [ ] ( ) " and \, so a"b becomes "a\"b".
            if ("${}[]()\"\\".indexOf(c) > -1) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
