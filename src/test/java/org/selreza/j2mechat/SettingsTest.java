/*
 * Tests the settings screens end to end. Each test starts its own server and signs alice on,
 * changes choices on the three settings pages, and the @After puts every choice back and signs
 * off. One test saves choices, cancels a later change, restarts the MIDlet and checks which values
 * came back and how chat lines look. Another checks that block-all stops a buddy's messages, and a
 * third counts vibrations by swapping the emulated Device for a counting proxy.
 */
package org.selreza.j2mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SettingsTest extends AppHarness {
    @Before
    public void signOnAlice() throws Exception {
        startServer();
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
    }

    /** Puts every choice back to the app's defaults and saves, so that other tests see a plain app. */
    @After
    public void restoreDefaults() throws Exception {
        // A test that ended signed off needs a new sign-on before the settings can be reached.
        if (current() != app.get_BuddyList()) {
            signOnAlice();
        }
        settings();
        choose(0, false, false, false, false, false);
        choose(1, false, false);
        choose(2, true, false, false, false, false);
        // Two Next Page presses reach the third page, whose first group and font button hold the
        // remaining defaults.
        press("Next Page");
        press("Next Page");
        choose(0, false, true);
        // Each Command press moves the font button to the next size; the loop runs until it reads
        // Normal.
        while (!app.chatFontSizeButton.getText().equals("Normal")) {
            press("Command");
        }
        press("Save Settings");
        app.doSignOff();
        stopServer();
    }

    static void settings() throws Exception {
        press("Settings");
        await(() -> "General Settings".equals(current().getTitle()));
    }

    /**
     * flags must hold one entry per choice in the group.
     */
    static void choose(int group, boolean... flags) {
        ((ChoiceGroup) ((Form) current()).get(group)).setSelectedFlags(flags);
    }

    static boolean[] flags(int group) {
        ChoiceGroup choice = (ChoiceGroup) ((Form) current()).get(group);
        boolean[] flags = new boolean[choice.size()];
        choice.getSelectedFlags(flags);
        return flags;
    }

    @Test
    public void savedSettingsComeBackAndShapeChatLines() throws Exception {
        settings();
        // Page one sets group 0's second flag and group 1's first; page two sets profile and away
        // text; page three sets group 0's first flag, and one press turns the font from Normal to
        // Large.
        choose(0, false, true, false, false, false);
        choose(1, true, false);
        press("Next Page");
        field("User Info:").setString("alice's profile");
        field("Away Message").setString("out to lunch");
        press("Next Page");
        choose(0, true, false);
        press("Command");
        assertEquals("Large", app.chatFontSizeButton.getText());
        press("Save Settings");
        await(() -> current() == app.get_BuddyList());
        Thread.sleep(300);
        // Fetches alice's profile over HTTP to see that saving sent the new User Info to the
        // server.
        try (Scanner page = new Scanner(new java.net.URL("http://toc.oscar.aol.com/info?sn=alice").openStream())) {
            assertTrue(page.useDelimiter("\\A").next().contains("alice's profile"));
        }

        settings();
        // These changes are cancelled, so after the restart only the saved values may come back.
        choose(1, false, true);
        press("Next Page");
        field("User Info:").setString("not saved");
        press("Cancel");
        press("Sign Off");
        await(() -> current() == app.helloForm);
        restart();
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
        settings();
        // The saved flags survive the restart, and the cancelled change to group 1 does not.
        assertTrue(flags(0)[1] && !flags(0)[0] && flags(1)[0] && !flags(1)[1]);
        press("Next Page");
        assertEquals("alice's profile", field("User Info:").getString());
        assertEquals("out to lunch", field("Away Message").getString());
        press("Cancel");

        Buddy bob = new Buddy("bob", "bobpw");
        await(() -> app.get_BuddyList().getBuddyPos("bob") > -1);
        bob.toc.send("alice", "hello");
        await(() -> app.get_BuddyList().getString(0).equals("[*]bob"));
        app.get_BuddyList().setSelectedIndex(0, true);
        press("Send IM");
        await(() -> current() instanceof chatWindow);
        StringItem line = (StringItem) ((Form) current()).get(0);
        // With these saved choices a received line reads like "(12:05) -> hello": a time in
        // parentheses, and an arrow in place of the sender's name.
        assertTrue(line.getText(), line.getText().matches("\\(\\d+:\\d\\d\\) -> hello"));
        assertEquals(2, app.getChatFontSize()); // MicroEmulator's StringItem ignores setFont
        press("End Conversation");
        bob.toc.logout();
    }

    @Test
    public void blockAllStopsMessagesAndComesBackAtSignOn() throws Exception {
        Buddy bob = new Buddy("bob", "bobpw");
        await(() -> app.get_BuddyList().getBuddyPos("bob") > -1);
        settings();
        // Group 2's second flag blocks everyone; bob's message then fails with error 901, and
        // alice's list stays unchanged.
        choose(2, false, true, false, false, false);
        press("Save Settings");
        Thread.sleep(300);
        bob.toc.send("alice", "blocked?");
        assertTrue(bob.next("ERROR").startsWith("ERROR:901"));
        assertEquals("   bob", app.get_BuddyList().getString(app.get_BuddyList().getBuddyPos("bob")));
        press("Sign Off");
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
        settings();
        // The block choice is still selected after signing off and on again.
        assertTrue(flags(2)[1] && !flags(2)[0]);
        press("Cancel");
        bob.toc.logout();
    }

    @Test
    public void notificationsVibrateForTheChosenEvents() throws Exception {
        settings();
        // Group 0 flags 0, 3 and 4 and group 1 flag 0 pick the events that vibrate, as the counts
        // below check.
        choose(0, true, false, false, true, true);
        choose(1, true, false);
        press("Save Settings");
        AtomicInteger vibrations = new AtomicInteger();
        Device emulated = DeviceFactory.getDevice();
        // Every Device call is forwarded to the emulated device and only vibrate calls are
        // counted; the finally block puts the emulated device back whatever happens.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.incrementAndGet();
                    }
                    return method.invoke(emulated, args);
                }));
        try {
            Buddy bob = new Buddy("bob", "bobpw");
            // Expected counts: bob signing on gives 1, each message from bob adds one, alice's own
            // send makes 4, and bob signing off adds none.
            await(() -> vibrations.get() == 1);
            bob.toc.send("alice", "first");
            await(() -> vibrations.get() == 2);
            bob.toc.send("alice", "second");
            await(() -> vibrations.get() == 3);
            app.sendIM("bob", "sent");
            // Checked right away, because the vibration happens within sendIM.
            assertEquals(4, vibrations.get());
            bob.toc.logout();
            await(() -> app.get_BuddyList().getImage(0) != null && app.get_BuddyList().getBuddyPos("bob") == 0
                    && current() == app.get_BuddyList());
            Thread.sleep(500);
            assertEquals(4, vibrations.get());

            Notification notifier = app.get_Notifier();
            notifier.sendFirstMessageAlert("falls back", current());
            await(() -> current() instanceof Alert);
            assertEquals("falls back", ((Alert) current()).getString());
            app.returnToBudyForm();
            // With setNewMessage(false), none of the three notifier calls shows an Alert or
            // vibrates.
            notifier.setNewMessage(false);
            notifier.sendFirstMessageAlert("off", current());
            notifier.sendNewMessageAlert("off", current());
            notifier.firstMessage();
            Thread.sleep(500);
            assertNotEquals(Alert.class, current().getClass());
            assertEquals(4, vibrations.get());
        } finally {
            DeviceFactory.setDevice(emulated);
        }
    }
}
