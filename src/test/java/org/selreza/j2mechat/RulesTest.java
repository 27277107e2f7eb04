/*
 * Checks app rules without a network: receive feeds hand-built server messages straight to
 * loginThread's private handlers, so the buddy list, chat windows and privacy choice change as if
 * the server had sent them. The other tests check TocErrors' code lookup, settingsStore with keys
 * that share a beginning, and microLogger's log form.
 */
package org.selreza.j2mechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.selreza.j2mechat.settings.settingsStore;
import org.selreza.j2mechat.utils.microLogger;

public class RulesTest extends AppHarness {
    /**
     * Splits at the first colon, as processTOCEvents does, and calls the named handler on a fresh
     * loginThread bound to the shared app, so each call acts on the same buddy list.
     */
    static void receive(String handler, String message) throws Exception {
        Method m = loginThread.class.getDeclaredMethod(handler, aimEvent.class);
        m.setAccessible(true);
        int colon = message.indexOf(':');
        m.invoke(new loginThread("alice", "", app), new aimEvent(message.substring(0, colon), message.substring(colon + 1)));
    }

    @Test
    public void serverMessagesUpdateTheBuddyList() throws Exception {
        BuddyList list = app.get_BuddyList();
        // " O", " OU" and " OC" at the end pick the online, away and cell icons; new entries are
        // appended in arrival order, dave at 0 through fred at 2.
        receive("updateBuddy", "UPDATE_BUDDY2:dave:T:0:1:0: O:0");
        receive("updateBuddy", "UPDATE_BUDDY2:erin:T:0:1:0: OU:0");
        receive("updateBuddy", "UPDATE_BUDDY2:fred:T:0:1:0: OC:0");
        assertEquals("aimBuddy", iconOf(0));
        assertEquals("away", iconOf(1));
        assertEquals("aimCell", iconOf(2));
        // Names match regardless of case: "DAVE" updates dave's entry in place, taking the new
        // spelling and the away icon.
        receive("updateBuddy", "UPDATE_BUDDY2:DAVE:T:0:1:0: OU:0");
        assertEquals("   DAVE", list.getString(0));
        assertEquals("away", iconOf(0));

        // The message keeps its own colons after the two flags and loses its tags, so "a:b
        // <i>c</i>" shows as "a:b c"; erin moves to the top marked "[*]".
        receive("incomingIM", "IM_IN2:erin:F:F:a:b <i>c</i>");
        assertEquals("[*]erin", list.getString(0));
        assertEquals("erin: a:b c", ((StringItem) list.checkForBuddyWindow("erin", false).get(0)).getText());
        // Going offline with a chat open keeps the entry and its mark but shows the offline icon;
        // closing the chat removes the entry.
        receive("updateBuddy", "UPDATE_BUDDY2:erin:F:0:0:0: O:0");
        assertEquals("[*]erin", list.getString(0));
        assertEquals("aimOffline", iconOf(0));
        list.closeChatWindow("erin");
        assertEquals(-1, list.getBuddyPos("erin"));

        // Without an open chat, going offline removes the entry at once.
        receive("updateBuddy", "UPDATE_BUDDY2:dave:F:0:0:0: O:0");
        assertEquals(-1, list.getBuddyPos("dave"));
        list.setSelectedIndex(0, true);
        // Selecting fred opens a chat and marks him "[ ]"; closing it restores the plain entry
        // because he is still online.
        list.doBuddySelect();
        assertEquals("[ ]fred", list.getString(0));
        list.closeChatWindow("fred");
        assertEquals("   fred", list.getString(0));
        // Leaves an empty list for the tests that follow.
        list.deleteAll();

        ((TextField) call(app, HelloMidlet.class, "get_userInfo")).setString("");
        app.setPrivacy(1);
        // With the privacy choice at 1, a CONFIG2 block with m:3 selects index 2 of the privacy
        // group.
        receive("doConfig", "CONFIG2:g:Buddies\nb:bob\nm:3\ndone:\n");
        assertEquals(2, ((ChoiceGroup) call(app, HelloMidlet.class, "get_privacygroup")).getSelectedIndex());
        // Returns to the sign-on form, where the other test classes expect to start.
        app.setCurrent(app.helloForm);
        await(() -> current() == app.helloForm);
    }

    @Test
    public void tocErrorsMapUnknownAndNonNumericCodes() {
        TocErrors errors = new TocErrors();
        // "98O" ends in the letter O, so like 999 and null it has no entry and yields the fallback
        // text.
        assertEquals("Incorrect nickname or password.", errors.getErr("980"));
        assertEquals("Unknown Error", errors.getErr("999"));
        assertEquals("Unknown Error", errors.getErr("98O"));
        assertEquals("Unknown Error", errors.getErr((String) null));
    }

    @Test
    public void keysThatShareABeginningKeepTheirOwnValues() {
        settingsStore store = new settingsStore();
        // "test key", "test keys" and "test" share a beginning; a value may itself contain "|",
        // and storing "test key" again replaces its value instead of adding a second record.
        store.storeValue("jonnychat", "test key", "1");
        store.storeValue("jonnychat", "test keys", "2|3");
        store.storeValue("jonnychat", "test", "4");
        store.storeValue("jonnychat", "test key", "5");
        assertEquals("5", store.getValue("jonnychat", "test key"));
        assertEquals("2|3", store.getValue("jonnychat", "test keys"));
        // Deleting "test" leaves "test key" untouched; the last two deletes clear the store for
        // later runs.
        store.deleteRecord("jonnychat", "test");
        assertNull(store.getValue("jonnychat", "test"));
        assertEquals("5", store.getValue("jonnychat", "test key"));
        store.deleteRecord("jonnychat", "test key");
        store.deleteRecord("jonnychat", "test keys");
    }

    @Test
    public void logFormShowsEntriesAndReturns() throws Exception {
        Displayable before = current();
        // A single shared logger; the first showLog here comes before any logEvent.
        microLogger log = microLogger.getInstance();
        log.setMidlet(app);
        log.showLog(before);
        await(() -> "Log".equals(current().getTitle()));
        press("Return to App");
        await(() -> current() == before);
        log.logEvent("first", new Exception("one"));
        log.logEvent("second", new Exception("two"));
        log.showLog(before);
        await(() -> "Log".equals(current().getTitle()));
        Form form = (Form) current();
        // Entries appear in logged order, each item labelled with its message and showing the
        // exception's toString.
        assertEquals(2, form.size());
        assertEquals("second", form.get(1).getLabel());
        assertEquals("java.lang.Exception: one", ((StringItem) form.get(0)).getText());
        press("Return to App");
        await(() -> current() == before);
    }
}
