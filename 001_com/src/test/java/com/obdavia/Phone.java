package com.obdavia;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: starts WorldCam in MicroEmulator's headless mode and works it as a user would. */
class Phone {

    WorldCam app;

    /** Starts the MIDlet as the phone does; with keepStores the record stores of the last start stay. */
    Phone(boolean keepStores) throws Exception {
        RecordStoreManager stores = keepStores ? MIDletBridge.getRecordStoreManager() : null;
        // a new start is a new VM: the ad SDK and the MIDlet begin with their statics unset
        VservManager.startMainApp = false;
        WorldCam.isStartInstanceRunning = false;
        WorldCam.isEndInstanceRunning = false;
        Headless host = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(host);
        emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--usesystemclassloader", "--rms", "memory",
                "com.obdavia.WorldCam" })), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        app = (WorldCam) MIDletBridge.getCurrentMIDlet();
        await(SplashCanvas.class);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(-5);
        await(app.mainMenu);
    }

    Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits (bounded) until the screen shown is the given one or of the given class. */
    Displayable await(Object screen) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Displayable d = current();
            if (d != null && (d == screen || (screen instanceof Class && ((Class) screen).isInstance(d)))) {
                return d;
            }
            Thread.sleep(10);
        }
        fail("never shown: " + screen + ", current " + current());
        return null;
    }

    /** Waits for an alert with this title and returns its text. */
    String alert(String title) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Displayable d = current();
            if (d instanceof Alert && title.equals(d.getTitle())) {
                return ((Alert) d).getString();
            }
            Thread.sleep(10);
        }
        fail("no alert " + title + ", current " + current() + " " + (current() == null ? "" : current().getTitle()));
        return null;
    }

    /** Sends the command with this label on the screen shown, once it is the given one. */
    void press(Displayable screen, String label) throws Exception {
        await(screen);
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(c, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Picks the entry with this text in the list shown. */
    void pick(List list, String entry) throws Exception {
        await(list);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry + " in " + list.getTitle());
    }
}
