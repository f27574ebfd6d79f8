/*
 * Works the main menu's Saved Image, Settings, Help and Exit entries through the Phone helper,
 * checking the screens shown, the alerts and the record stores left behind. The keys helper sends
 * raw key codes for the tests that move focus on the settings form. Tests that load a frame first
 * choose direct connection in the settings, so the viewer asks the test web server for the webcam
 * URL itself.
 */
package com.obdavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saved Image, Settings, Help and Exit from the main menu. */
public class ScreensTest {

    /** Presses phone keys, each once the display has dealt with what came before. */
    private void keys(Phone phone, int... codes) throws InterruptedException {
        for (int code : codes) {
            // callSerially queues countDown behind the events already waiting, so each key is sent
            // only after the display has handled the ones before it; the wait is bounded at ten
            // seconds.
            CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(phone.app).callSerially(handled::countDown);
            assertTrue(handled.await(10, TimeUnit.SECONDS));
            MIDletBridge.getMIDletAccess(phone.app).getDisplayAccess().keyPressed(code);
        }
    }

    @Test
    public void savedImageIsEmptyAtFirst() throws Exception {
        Phone phone = new Phone(false);
        phone.pick(phone.app.mainMenu, "Saved Image");
        SavedImageCanvas saved = (SavedImageCanvas) phone.await(SavedImageCanvas.class);
        // With fresh stores nothing has been saved, so the canvas has no image.
        assertNull(saved.image);
        phone.press(saved, "Back");
        phone.await(phone.app.mainMenu);
    }

    @Test
    public void savedImageShowsTheFrameAndItsDateUntilDeleted() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("France", "Paris Tower");
        phone.loaded("Paris Tower");
        phone.press(viewer, "Save Image");
        phone.alert("Success");
        // Back three times: from the viewer to France's webcams, viewLists[0], then to the
        // countries, then to the main menu.
        phone.press(viewer, "Back");
        phone.press(WorldCam.viewLists[0], "Back");
        phone.press(phone.app.camList, "Back");
        phone.pick(phone.app.mainMenu, "Saved Image");
        SavedImageCanvas saved = (SavedImageCanvas) phone.await(SavedImageCanvas.class);
        assertEquals("Paris Tower", saved.title);
        assertNotNull(saved.image);
        phone.press(saved, "Date");
        String when = phone.alert("Paris Tower");
        // The Date alert holds two one- or two-digit numbers and a four-digit year, dash
        // separated, then a twelve-hour time with AM or PM.
        assertTrue(when, when.matches("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} (AM|PM)"));
        phone.press(saved, "Delete");
        assertNull(saved.image);
        // After Delete the "image" store is gone altogether, not just emptied.
        assertNull(Phone.records("image"));
        phone.press(saved, "Back");
        phone.await(phone.app.mainMenu);
    }

    @Test
    public void settingsAreStoredAndUsedByTheViewer() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("1234", 1, 0);
        // The options store keeps the three values as text records in field order: code, image
        // type, server type.
        assertEquals(Arrays.asList("1234", "1", "0"), Phone.records("options"));
        phone.open("Japan", "Mount Fuji");
        phone.alert("Unauthorized");
        // Server type 0 goes through the image server, which refuses this code, yet the request
        // still ends with the chosen JPG type and the code.
        assertTrue(Phone.lastRequest().endsWith("&type=jpg&regcode=1234"));
    }

    @Test
    public void choosingJpgOrDirectConnectionWarns() throws Exception {
        Phone phone = new Phone(false);
        phone.pick(phone.app.mainMenu, "Settings");
        phone.await(phone.app.settings);
        // down to the image types, on to JPG, select
        keys(phone, -2, -2, -5);
        // Each warning comes as an alert, and the settings form is shown again after it is
        // dismissed.
        assertEquals("May not work on all devices.", phone.alert("Warning"));
        phone.await(phone.app.settings);
        // down past the last choice, Direct Connection, then select it
        keys(phone, -2, -2, -2, -2, -5);
        assertEquals("Uses large amount of memory.", phone.alert("Warning"));
        // Both choices stay at index 1 after their warnings, so a warning does not undo the
        // selection.
        assertEquals(1, phone.app.settings.imageTypeChoice.getSelectedIndex());
        assertEquals(1, phone.app.settings.serverTypeChoice.getSelectedIndex());
    }

    @Test
    public void settingsLoadedAtStartReachTheViewer() throws Exception {
        // The first start stores JPG and direct connection; the second keeps its stores and must
        // show both choices preselected.
        new Phone(false).settings("", 1, 1);
        Phone phone = new Phone(true);
        assertEquals(1, phone.app.settings.imageTypeChoice.getSelectedIndex());
        assertEquals(1, phone.app.settings.serverTypeChoice.getSelectedIndex());
        phone.open("France", "Nice Beach");
        phone.loaded("Nice Beach");
        // With direct connection the last request is the webcam's own URL rather than the image
        // server's.
        assertEquals("http://nice.webcams.example/beach.jpg",
                Phone.lastRequest());
    }

    @Test
    public void helpOpensEachFormAndBacksOut() throws Exception {
        Phone phone = new Phone(false);
        phone.pick(phone.app.mainMenu, "Help");
        HelpList help = (HelpList) phone.await(HelpList.class);
        for (String entry : new String[] { "Information", "Setup", "About" }) {
            phone.pick(help, entry);
            // The help screens are plain Forms, so each one is told apart by its title rather than
            // by its class.
            phone.until("form " + entry, () -> phone.current() instanceof Form && entry.equals(phone.current().getTitle()));
            phone.press(phone.current(), "Back");
            phone.await(help);
        }
        phone.press(help, "Back");
        phone.await(phone.app.mainMenu);
    }

    @Test
    public void exitRunsTheEndAdAndDestroysTheMidlet() throws Exception {
        Phone phone = new Phone(false);
        phone.press(phone.app.mainMenu, "Exit");
        // Exit sets the end-ad flag and clears the viewer's firstRun at once; the MIDlet goes
        // later, so the test waits for the emulator's current MIDlet to change.
        assertTrue(WorldCam.isEndInstanceRunning);
        assertFalse(phone.app.viewer.firstRun);
        phone.until("destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
        assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
    }
}
