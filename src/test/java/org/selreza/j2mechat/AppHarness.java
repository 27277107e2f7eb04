/*
 * Drives the real MIDlet inside MicroEmulator's headless mode, plus a separately launched TOC
 * server process, for the test classes that extend it. startApp boots the MIDlet once per JVM and
 * keeps it in the static app, so every test class shares one running application and its record
 * stores. startServer and stopServer manage the server process per class or per test. The other
 * helpers act as a user: press finds commands through the emulator's private UI fields and
 * dispatches them, field and iconOf read the screen, and Buddy signs a second account on through
 * JavaTOC and queues what it receives.
 */
package org.selreza.j2mechat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/** Runs the real MIDlet in MicroEmulator's headless mode and the TOC2 stand-in, and acts as a user. */
public abstract class AppHarness {
    /**
     * Shared by every test class and replaced by restart, so helpers always read the current
     * instance.
     */
    static HelloMidlet app;
    /**
     * At most one server process runs; null when none does.
     */
    static Process server;

    @BeforeClass
    public static void startApp() throws Exception {
        // Later test classes find app already set and reuse the running MIDlet instead of booting
        // a second emulator.
        if (app == null) {
            // The cast to HelloMidlet below works only when the MIDlet's class comes from the same
            // class loader as this test's HelloMidlet.
            Headless.main(new String[] {"--usesystemclassloader", HelloMidlet.class.getName()});
            await(() -> MIDletBridge.getCurrentMIDlet() instanceof HelloMidlet && current() instanceof Form);
            app = (HelloMidlet) MIDletBridge.getCurrentMIDlet();
            // Gives the MIDlet a second beyond its first Form before tests start pressing
            // commands.
            Thread.sleep(1000);
        }
    }

    static void startServer(String... args) throws Exception {
        // Stops any earlier server first, so new arguments such as another port always take
        // effect.
        stopServer();
        // Runs the server source file with the same JDK as the tests; SignOnTest adds an accounts
        // file and a port.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/TocServer.java"));
        command.addAll(Arrays.asList(args));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so tests go on only after its banner;
        // with stderr merged in, a startup error becomes the assertion message.
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(started, started.startsWith("TOC2 stand-in"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to end so its port is free before the next start.
            server.waitFor();
            server = null;
        }
    }

    /** Exit, then the emulator starts the MIDlet again: a new HelloMidlet on the same record stores. */
    static void restart() throws Exception {
        press("Exit");
        // The old MIDlet is gone once the current one differs from app and a screen is showing.
        await(() -> MIDletBridge.getCurrentMIDlet() != app && current() != null);
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof HelloMidlet && MIDletBridge.getCurrentMIDlet() != app
                && current() instanceof Form);
        app = (HelloMidlet) MIDletBridge.getCurrentMIDlet();
        Thread.sleep(1000);
    }

    static Displayable current() {
        // Null while no MIDlet runs, as between Exit and the restart.
        return MIDletBridge.getCurrentMIDlet() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, then checks once more so a late
        // success still passes; a failure names the current screen's title.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out on " + (current() == null ? null : current().getTitle()), condition.getAsBoolean());
    }

    /**
     * Reflectively calls a no-argument method declared on owner, private ones included; the tests
     * read private getters of HelloMidlet and Item this way.
     */
    static Object call(Object target, Class<?> owner, String name) throws Exception {
        Method m = owner.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * Chooses the command with this label among those the soft keys offer, or the one on an item that is not a text field
     * (a text field's keys go to the input method), and lets the screen settle.
     */
    static void press(String label) throws Exception {
        pressNow(label);
        Thread.sleep(200);
    }

    /**
     * Same as press, without the settling pause.
     */
    static void pressNow(String label) throws Exception {
        Displayable d = current();
        // The soft-key commands live in the emulator's UI object, behind Displayable's private ui
        // field.
        java.lang.reflect.Field ui = Displayable.class.getDeclaredField("ui");
        ui.setAccessible(true);
        for (Object c : ((DisplayableUI) ui.get(d)).getCommandsUI()) {
            Command command = ((CommandUI) c).getCommand();
            if (command.getLabel().equals(label)) {
                // Goes through the display access, as a key press would, so the screen's command
                // listener receives the command.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, d);
                return;
            }
        }
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
            Item item = ((Form) d).get(i);
            if (item instanceof TextField) {
                continue;
            }
            // Item keeps its commands in a private Vector; a match is delivered straight to the
            // item's own listener, read through its private getter.
            java.lang.reflect.Field f = Item.class.getDeclaredField("commands");
            f.setAccessible(true);
            for (Object c : (Vector<?>) f.get(item)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((ItemCommandListener) call(item, Item.class, "getItemCommandListener")).commandAction((Command) c, item);
                    return;
                }
            }
        }
        // Reached when neither a soft key nor any item offers the label.
        fail("no command " + label + " on " + d.getTitle());
    }

    /**
     * Matches the label exactly and returns null when the form lacks it, which SignOnTest uses to
     * see that Toc Port is hidden; the current screen must be a Form.
     */
    static TextField field(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        return null;
    }

    /** The name of the icon that the buddy list shows at this index. */
    static String iconOf(int index) {
        // Reads only the top-left pixel of the shown image and of each known icon; the first icon
        // with the same pixel wins, and null means none matched.
        int[] shown = new int[1];
        app.get_BuddyList().getImage(index).getRGB(shown, 0, 1, 0, 0, 1, 1);
        for (String name : new String[] {"aimBuddy", "away", "aimCell", "aimOffline"}) {
            int[] icon = new int[1];
            org.selreza.j2mechat.utils.Images.getImg(name).getRGB(icon, 0, 1, 0, 0, 1, 1);
            if (icon[0] == shown[0]) {
                return name;
            }
        }
        return null;
    }

    static void signOn(String name, String pass) throws Exception {
        // Waits for the sign-on form so the typed text lands on it.
        await(() -> current() == app.helloForm);
        field("UserName").setString(name);
        field("Password").setString(pass);
        press("SignOn");
    }

    /** A buddy on the other side: another account signed on through JavaTOC. */
    static class Buddy {
        final JavaTOC toc = new JavaTOC();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Buddy(String name, String pass) throws Exception {
            // A failed sign-on fails the test at once.
            assertTrue(toc.login(name, pass));
            // Reader thread: each event goes into the queue as "TYPE:payload", and the thread ends
            // when processTOCEvents throws, as after toc.logout().
            new Thread(() -> {
                try {
                    while (true) {
                        aimEvent e = toc.processTOCEvents();
                        if (e != null) {
                            events.add(e.getEventType() + ":" + e.getEventPayload());
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
        }

        String next(String prefix) throws InterruptedException {
            // Drops events that don't start with prefix, and those are lost to later calls; it
            // fails only after 10 seconds with no event at all, so a stream of unrelated events
            // keeps it waiting.
            for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            fail("no " + prefix);
            return null;
        }
    }
}
