/*
 * Checks Update against the test web server through the Phone helper: the presets it fetches are
 * kept in the "presets" store, listed at once and read again on the next start. A failed
 * connection must leave the shipped countries in place. SHIPPED and UPDATED are the country lists
 * expected before and after an update.
 */
package com.obdavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

/** Update: newer presets fetched from the update server and kept. */
public class UpdateTest {

    private static final java.util.List<String> SHIPPED = Arrays.asList("France", "Norway", "Japan");
    private static final java.util.List<String> UPDATED = Arrays.asList("France", "Norway", "Japan", "Peru");

    /**
     * Every update shows a wait alert and then one with its result; both are dismissed, and the
     * main menu must come back.
     */
    private void update(Phone phone, String title, String text) throws Exception {
        phone.pick(phone.app.mainMenu, "Update");
        assertEquals("Checking for Update", phone.alert("Please wait"));
        assertEquals(text, phone.alert(title));
        phone.await(phone.app.mainMenu);
    }

    /**
     * Opens WorldCams, compares its countries, and backs out so the next step starts from the main
     * menu again.
     */
    private void countries(Phone phone, java.util.List<String> expected) throws Exception {
        phone.pick(phone.app.mainMenu, "WorldCams");
        assertEquals(expected, Phone.entries((javax.microedition.lcdui.List) phone.await(phone.app.camList)));
        phone.press(phone.app.camList, "Back");
        phone.await(phone.app.mainMenu);
    }

    @Test
    public void newerPresetsAreStoredAndListed() throws Exception {
        Phone phone = new Phone(false);
        update(phone, "Finished", "Update Complete");
        // The first presets record holds the fetched XML, root element and date included.
        assertTrue(Phone.records("presets").get(0).contains("<EarthVoyeur date=\"20040601\">"));
        countries(phone, UPDATED);
        phone.pick(phone.app.mainMenu, "WorldCams");
        phone.pick(phone.app.camList, "France");
        // The update also adds a third webcam to France.
        assertEquals(Arrays.asList("Paris Tower", "Nice Beach", "Lyon Square"), Phone.entries(WorldCam.viewLists[0]));
    }

    @Test
    public void asksWithTheNewDateNextTimeAndGetsNoUpdate() throws Exception {
        Phone phone = new Phone(false);
        update(phone, "Finished", "Update Complete");
        update(phone, "Finished", "No Update Available");
        // The second check sends the date taken from the stored presets, which the server answers
        // with no update.
        assertTrue(Phone.server.requests.contains(
                "http://www.webcam-presets.example/servlet/UpdatePresets?date=20040601"));
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsTheLists() throws Exception {
        Phone phone = new Phone(false);
        String proxy = System.getProperty("http.proxyPort");
        // A socket bound to a free port and closed at once leaves a port nothing listens on, so
        // the update connection through that proxy fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            phone.pick(phone.app.mainMenu, "Update");
            phone.alert("Please wait");
            phone.alert("Exception");
        } finally {
            // Phone sets the proxy only when it creates the shared server, so later tests rely on
            // the port restored here, even after a failure.
            System.setProperty("http.proxyPort", proxy);
        }
        countries(phone, SHIPPED);
    }

    @Test
    public void nextStartUsesTheStoredPresets() throws Exception {
        Phone phone = new Phone(false);
        countries(phone, SHIPPED);
        update(phone, "Finished", "Update Complete");
        // A new start that keeps its stores lists the updated countries.
        countries(new Phone(true), UPDATED);
    }
}
