/*
 * Tests the sign-on form: its fields and the advanced Toc Port field, the alerts for no server, a
 * wrong password and a lost connection, and that Remember Me and the port survive a MIDlet
 * restart. Tests that need a server start it themselves, and it is stopped after each test.
 */
package org.selreza.j2mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class SignOnTest extends AppHarness {
    @After
    public void stop() throws Exception {
        stopServer();
    }

    static ChoiceGroup remember() {
        // Remember Me is the form's fifth item.
        return (ChoiceGroup) ((Form) current()).get(4);
    }

    /**
     * Waits for an alert, reads its text and dismisses it with OK, so the test goes on from the
     * screen behind it.
     */
    static String alert() throws Exception {
        await(() -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        press("OK");
        return text;
    }

    @Test
    public void startShowsSignOnFormAndToggleAdvancedShowsTocPort() throws Exception {
        assertEquals("SignOn", current().getTitle());
        assertEquals("Remember Me", remember().getString(0));
        assertTrue(field("UserName") != null && field("Password") != null);
        assertNull(field("Toc Port"));
        press("Toggle Advanced");
        assertEquals("9898", field("Toc Port").getString());
        press("Toggle Advanced");
        assertNull(field("Toc Port"));
    }

    @Test
    public void signOnReachesBuddyListOrShowsTheError() throws Exception {
        // No server runs yet, since each test's @After stops it, so this first attempt cannot
        // connect.
        signOn("alice", "alicepw");
        assertEquals("Network Connection Unavailable!", alert());
        startServer();
        signOn("alice", "wrong");
        // The server's error 980 is shown as "Network Error: " followed by its TocErrors text.
        assertEquals("Network Error: " + new TocErrors().getErr(980), alert());
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
        press("Sign Off");
        await(() -> current() == app.helloForm);
        // Signing off empties the buddy list.
        assertEquals(0, app.get_BuddyList().size());
    }

    @Test
    public void lostConnectionShowsAlertAndSignOnForm() throws Exception {
        startServer();
        signOn("alice", "alicepw");
        // Waits until the list is on screen; stopping the server then drops the connection.
        await(() -> app.get_BuddyList().getBuddyPos("alice") == -1 && current() == app.get_BuddyList());
        stopServer();
        await(() -> current() instanceof Alert);
        Thread.sleep(1000);
        assertEquals("Network Error: Connection was lost", alert());
        await(() -> current() == app.helloForm);
    }

    @Test
    public void rememberMeAndTocPortComeBackAfterRestart() throws Exception {
        // This server listens on port 9897 with the given accounts file, so sign-on reaches it
        // only if the Toc Port field is used.
        startServer("stubs/accounts.txt", "9897");
        press("Toggle Advanced");
        field("Toc Port").setString("9897");
        remember().setSelectedIndex(0, true);
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
        press("Sign Off");
        await(() -> current() == app.helloForm);
        restart();
        // After the restart, the saved name, password and port fill the form.
        assertTrue(remember().isSelected(0));
        assertEquals("alice", field("UserName").getString());
        assertEquals("alicepw", field("Password").getString());
        press("Toggle Advanced");
        assertEquals("9897", field("Toc Port").getString());
        // Signing on with Remember Me cleared makes the next restart show empty fields.
        remember().setSelectedIndex(0, false);
        press("SignOn");
        await(() -> current() == app.get_BuddyList());
        press("Sign Off");
        await(() -> current() == app.helloForm);
        restart();
        assertEquals("", field("UserName").getString());
        assertEquals("", field("Password").getString());
        press("Toggle Advanced");
        // Puts the port back to its default for the tests that follow.
        field("Toc Port").setString("9898");
        press("Toggle Advanced");
    }
}
