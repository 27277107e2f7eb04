/*
 * Tests chatting between the app, signed on as alice, and bob, a second account driven through
 * JavaTOC, against one server started for the whole class. Each test begins with both signed on
 * and each seeing the other, and ends with both signed off. The tests check buddy-list entries and
 * icons, messages in both directions, profile fetches and away status.
 */
package org.selreza.j2mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest extends AppHarness {
    Buddy bob;

    @BeforeClass
    public static void server() throws Exception {
        // One server serves every test in this class, and AppHarness stops it after the class.
        startServer();
    }

    @Before
    public void signOnAliceAndBob() throws Exception {
        signOn("alice", "alicepw");
        await(() -> current() == app.get_BuddyList());
        bob = new Buddy("bob", "bobpw");
        await(() -> list().getBuddyPos("bob") > -1);
        // Consumes bob's first notice about alice, so later next calls return only newer updates.
        bob.next("UPDATE_BUDDY2:alice");
    }

    @After
    public void signOff() throws Exception {
        app.doSignOff();
        bob.toc.logout();
    }

    static BuddyList list() {
        return app.get_BuddyList();
    }

    static String entry(int index) {
        return list().getString(index);
    }

    /**
     * The list can change between getBuddyPos and reading the image, for instance giving index −1;
     * a RuntimeException then counts as no match, so await keeps polling.
     */
    static boolean icon(String buddy, String name) {
        try {
            return name.equals(iconOf(list().getBuddyPos(buddy)));
        } catch (RuntimeException changing) {
            return false;
        }
    }

    static String lastLine() {
        Form chat = (Form) current();
        // The latest line is the item just before the form's last one.
        return ((StringItem) chat.get(chat.size() - 2)).getText();
    }

    void openChat(String buddy) throws Exception {
        list().setSelectedIndex(list().getBuddyPos(buddy), true);
        press("Send IM");
        await(() -> current() instanceof chatWindow);
    }

    @Test
    public void buddyPresenceFollowsSignOnAwayAndSignOff() throws Exception {
        // A plain entry starts with three spaces; "[ ]" marks an open chat and "[*]" an unread
        // message.
        assertEquals("   bob", entry(list().getBuddyPos("bob")));
        assertTrue(icon("bob", "aimBuddy"));
        bob.toc.setAway("gone");
        await(() -> icon("bob", "away"));
        bob.toc.setAway("");
        await(() -> icon("bob", "aimBuddy"));
        // With a chat open, bob's sign-off keeps his entry, shown offline as "[ ]bob"; ending the
        // conversation then removes it.
        openChat("bob");
        press("Buddy List");
        bob.toc.logout();
        await(() -> icon("bob", "aimOffline"));
        assertEquals("[ ]bob", entry(list().getBuddyPos("bob")));
        openChat("bob");
        press("End Conversation");
        assertEquals(-1, list().getBuddyPos("bob"));
    }

    @Test
    public void messagesGoBothWaysAndMarkTheEntry() throws Exception {
        openChat("bob");
        ((javax.microedition.lcdui.TextField) ((Form) current()).get(0)).setString("hello bob");
        press("Send IM");
        assertEquals("You: hello bob", lastLine());
        assertEquals("IM_IN2:alice:F:F:hello bob", bob.next("IM_IN2"));
        press("Buddy List");
        // carol is not in the list yet, and her message adds her at the top; bob's message then
        // moves him to index 0 and pushes carol to 1, so the newest sender comes first.
        new Buddy("carol", "carolpw").toc.send("alice", "hi from carol");
        await(() -> list().getBuddyPos("carol") == 0);
        bob.toc.send("alice", "<b>hi</b>: {alice}");
        await(() -> entry(0).equals("[*]bob"));
        assertEquals("[*]carol", entry(1));
        openChat("bob");
        // Tags are stripped and the escaped braces arrive as sent: "<b>hi</b>: {alice}" shows as
        // "hi: {alice}".
        assertEquals("bob: hi: {alice}", lastLine());
        press("End Conversation");
        // Ending the conversation clears the mark.
        assertEquals("   bob", entry(list().getBuddyPos("bob")));
    }

    @Test
    public void getInfoShowsTheProfile() throws Exception {
        bob.toc.setInfo("Bob's profile");
        list().setSelectedIndex(list().getBuddyPos("bob"), true);
        press("Get Info");
        bob.toc.send("alice", "during the fetch");
        await(() -> entry(0).equals("[*]bob"));
        // A message during the fetch updates the list before the profile alert appears; the test
        // then waits up to 10 seconds for that alert.
        assertFalse(current() instanceof Alert);
        for (int i = 0; i < 100 && !(current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        assertTrue(((Alert) current()).getString(), ((Alert) current()).getString().contains("Bob's profile"));
    }

    @Test
    public void awayIsSeenByBuddies() throws Exception {
        press("Set Away");
        // The update ends in " OU:0" while alice is away and " O:0" when she is not; setting away
        // again after Not Away must send the away update again.
        assertTrue(bob.next("UPDATE_BUDDY2:alice").endsWith(": OU:0"));
        press("Not Away");
        assertTrue(bob.next("UPDATE_BUDDY2:alice").endsWith(": O:0"));
        press("Set Away");
        assertTrue(bob.next("UPDATE_BUDDY2:alice").endsWith(": OU:0"));
    }
}
