package com.obdavia;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import stubs.server.WebServer;

/**
 * Test helper: starts WorldCam in MicroEmulator's headless mode, its web hosts answered by the
 * stand-in server through the HTTP proxy setting, and works it as a user would.
 */
class Phone {

    static WebServer server;

    WorldCam app;

    /** Starts the MIDlet as the phone does; with keepStores the record stores of the last start stay. */
    Phone(boolean keepStores) throws Exception {
        // One server and one proxy setting for the whole JVM. Port 0 takes a free port, and the
        // MIDlet's HTTP requests go through the proxy to it.
        if (server == null) {
            server = new WebServer(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // The request log is cleared on each start, so counts and lastRequest see only this start.
        server.requests.clear();
        // The stores are taken from the running emulator before the new one below is set up, and
        // handed to it.
        RecordStoreManager stores = keepStores ? MIDletBridge.getRecordStoreManager() : null;
        // a new start is a new VM: the ad SDK and the MIDlet begin with their statics unset
        VservManager.startMainApp = false;
        WorldCam.isStartInstanceRunning = false;
        WorldCam.isEndInstanceRunning = false;
        // what Headless.main does, with the record stores handed over before the MIDlet starts
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        // With the system class loader, the MIDlet's classes are the test's own. Without it, the
        // cast to WorldCam and the reads of its statics would reach other classes.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--usesystemclassloader", "--rms", "memory",
                "com.obdavia.WorldCam" })), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        app = (WorldCam) MIDletBridge.getCurrentMIDlet();
        await(SplashCanvas.class);
        // A key press moves on from the splash screen to the main menu.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(-5);
        await(app.mainMenu);
    }

    Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits, bounded, until the condition holds. */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 polls of 10 ms: about ten seconds before failing.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        Displayable d = current();
        // The failure names the screen shown, to tell a wrong screen from a slow one.
        fail("never " + what + "; shown: " + (d == null ? null : d.getClass().getSimpleName() + " " + d.getTitle()));
    }

    /** Waits until the screen shown is the given one, or of the given class. */
    Displayable await(Object screen) throws InterruptedException {
        // A Class matches any instance of it; any other object must be the very screen shown.
        until("shown " + screen, () -> current() == screen
                || (screen instanceof Class && ((Class) screen).isInstance(current())));
        return current();
    }

    /** Waits for an alert with this title, dismisses it as the user does and returns its text. */
    String alert(String title) throws InterruptedException {
        until("alert " + title, () -> current() instanceof Alert && title.equals(current().getTitle()));
        Alert alert = (Alert) current();
        // Dismissed through the display, so the alert hands over to the screen that follows it.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    /** Sends the command with this label on the given screen, once it is shown. */
    void press(Displayable screen, String label) throws Exception {
        await(screen);
        // getCommands is not public, so it is read by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command with a matching label is the one sent.
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(c, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Picks the entry with this text in the given list, once it is shown. */
    void pick(List list, String entry) throws Exception {
        await(list);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // The entry is selected, then SELECT_COMMAND is sent, as a press on it does.
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry + " in " + list.getTitle());
    }

    /** The entries of a list. */
    static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /** Main menu, WorldCams, the country, the webcam: the viewer opens on it. */
    WebcamCanvas open(String country, String webcam) throws Exception {
        pick(app.mainMenu, "WorldCams");
        pick(app.camList, country);
        // The webcam list is the one at the country's index, read after pick has selected it.
        pick(WorldCam.viewLists[app.camList.getSelectedIndex()], webcam);
        return app.viewer;
    }

    /** Waits until the viewer shows a whole frame under the webcam's name. */
    void loaded(String name) throws InterruptedException {
        WebcamCanvas v = app.viewer;
        // All three must hold together: a frame present, the status back to the name, and progress
        // at 100.
        until("loaded " + name, () -> v.image != null && name.equals(v.statusText) && v.progress == 100);
    }

    /** Settings: the three fields set, then Back, which stores them. */
    void settings(String code, int imageType, int serverType) throws Exception {
        pick(app.mainMenu, "Settings");
        app.settings.accessCodeField.setString(code);
        app.settings.imageTypeChoice.setSelectedIndex(imageType, true);
        app.settings.serverTypeChoice.setSelectedIndex(serverType, true);
        press(app.settings, "Back");
        // Back stores the settings and shows Finished, which must be dismissed before the menu
        // returns.
        alert("Finished");
        await(app.mainMenu);
    }

    /** On the favorites list, New: the form filled in and OK pressed. */
    void newFavorite(String name, String url) throws Exception {
        press(app.favoritesList, "New");
        AddFavoriteForm form = (AddFavoriteForm) await(AddFavoriteForm.class);
        form.nameField.setString(name);
        form.urlField.setString(url);
        press(form, "OK");
    }

    /** Main menu, Favorites, then each name and URL added with New. */
    void addFavorites(String... namesAndUrls) throws Exception {
        pick(app.mainMenu, "Favorites");
        // An odd count of arguments throws at i + 1.
        for (int i = 0; i < namesAndUrls.length; i += 2) {
            newFavorite(namesAndUrls[i], namesAndUrls[i + 1]);
            await(app.favoritesList);
        }
    }

    /** The last absolute URI the stand-in server was asked for. */
    static String lastRequest() {
        // The server fills this list from its own threads. Holding the lock also stalls it, which
        // tests use to keep a load pending.
        synchronized (server.requests) {
            // Throws when no request has been made yet.
            return server.requests.get(server.requests.size() - 1);
        }
    }

    /** The records of a record store, as text, or null when there is no such store. */
    static java.util.List<String> records(String store) throws Exception {
        // listRecordStores returns null rather than an empty array when there are no stores.
        if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
                .contains(store)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        java.util.List<String> records = new ArrayList<String>();
        // Record IDs start at 1. Deleted IDs throw and are skipped, so the result has no gaps.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                records.add(new String(rs.getRecord(id)));
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
            }
        }
        rs.closeRecordStore();
        return records;
    }
}
