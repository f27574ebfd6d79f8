/*
 * Browses the presets and views webcams, checking the viewer's commands by counting the requests
 * the test web server logged. asked counts exact matches in that log while holding its lock. Tests
 * that hold the same lock keep the server from taking a request, which keeps a load in progress
 * while a command is pressed. Most tests choose direct connection first, so the logged request is
 * the webcam URL itself.
 */
package com.obdavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** WorldCams: the presets browsed and a webcam viewed, with each viewer command. */
public class WebcamTest {

    /**
     * The count is taken under the log's lock, the same lock a test holds to stop the server from
     * serving.
     */
    private long asked(String uri) {
        synchronized (Phone.server.requests) {
            return Phone.server.requests.stream().filter(uri::equals).count();
        }
    }

    @Test
    public void listsCountriesThenTheirWebcams() throws Exception {
        Phone phone = new Phone(false);
        phone.pick(phone.app.mainMenu, "WorldCams");
        assertEquals(Arrays.asList("France", "Norway", "Japan"), Phone.entries(phone.app.camList));
        phone.pick(phone.app.camList, "France");
        // France is index 0 of viewLists, and its webcams are listed in preset order.
        assertEquals(Arrays.asList("Paris Tower", "Nice Beach"), Phone.entries((List) phone.await(WorldCam.viewLists[0])));
    }

    @Test
    public void directConnectionShowsTheFrameScaledUnderItsName() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("France", "Nice Beach");
        phone.loaded("Nice Beach");
        // Direct connection fetches the webcam's URL exactly once.
        assertEquals(1, asked("http://nice.webcams.example/beach.jpg"));
        // The frame is scaled to the full canvas width and the height of the image area.
        assertEquals(viewer.getWidth(), viewer.image.getWidth());
        assertEquals(viewer.imageAreaHeight, viewer.image.getHeight());
    }

    @Test
    public void imageServerRefusesTheAccessCodeAndReturnsToTheList() throws Exception {
        Phone phone = new Phone(false);
        phone.open("Norway", "Bergen Harbour");
        // Without settings the viewer goes through the image server, which refuses; the viewer
        // then returns to Norway's webcams, viewLists[1].
        assertEquals("Check Access Code", phone.alert("Unauthorized"));
        phone.await(WorldCam.viewLists[1]);
        // the webcam URL travels encoded as the url value: "/", "?", "=" and "&" escaped;
        // with no "options" store yet, the viewer keeps its defaults: PNG and no access code
        assertEquals(1, asked("http://images.camservice.example/servlet/ImageResizer"
                + "?url=bergen.webcams.example%2Fcgi%2Fsnap.jpg%3Fsize%3Dfull%26q%3D80&width="
                + phone.app.viewer.canvasWidth + "&height=" + phone.app.viewer.imageAreaHeight
                + "&type=png&regcode=null"));
    }

    @Test
    public void imageServerRequestEncodesSpacesTildesAndUtf8() throws Exception {
        Phone phone = new Phone(false);
        phone.addFavorites("Mine", "http://cam.home.example/~me/My Cam \u00e9.png");
        phone.pick(phone.app.favoritesList, "Mine");
        phone.alert("Unauthorized");
        String last = Phone.lastRequest();
        assertTrue(last, last.contains("?url=cam.home.example%2F~me%2FMy%20Cam%20%C3%A9.png&width="));
    }

    @Test
    public void refreshLoadsOnceMoreAndQuickStreamThreeTimes() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("Japan", "Tokyo Crossing");
        String uri = "http://tokyo.webcams.example/crossing.png";
        // Refresh must ask once more, making 2, and QuickStream three more times, making 5, after
        // which its load thread has ended.
        phone.until("first frame", () -> asked(uri) == 1);
        phone.loaded("Tokyo Crossing");
        phone.press(viewer, "Refresh");
        phone.until("refreshed", () -> asked(uri) == 2);
        phone.loaded("Tokyo Crossing");
        phone.press(viewer, "QuickStream");
        phone.until("streamed", () -> asked(uri) == 5 && !viewer.loadThread.isAlive());
        phone.loaded("Tokyo Crossing");
    }

    @Test
    public void saveWhileLoadingSavesTheFrameOnceItIsIn() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer;
        // the server takes no request while the test holds its log, so the frame stays loading
        synchronized (Phone.server.requests) {
            viewer = phone.open("France", "Paris Tower");
            // The held lock keeps the load waiting, so Save Image is pressed while the viewer is
            // still loading.
            phone.until("loading", () -> viewer.loading);
            phone.press(viewer, "Save Image");
        }
        // Once the lock is released the frame comes in, and only then is it saved.
        assertEquals("Image Saved", phone.alert("Success"));
        java.util.List<String> saved = Phone.records("image");
        assertEquals("Paris Tower", saved.get(0));
        // Besides the title in the first record, record 3 of the image store must hold bytes that
        // decode as an image.
        byte[] frame = javax.microedition.rms.RecordStore.openRecordStore("image", false).getRecord(3);
        assertNotNull(Image.createImage(frame, 0, frame.length));
    }

    @Test
    public void refreshStopsTheQuickStreamStillLoading() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("Japan", "Tokyo Crossing");
        String uri = "http://tokyo.webcams.example/crossing.png";
        // Waiting for the first load's thread to end makes the next loadThread seen the one
        // QuickStream starts.
        phone.until("first frame", () -> asked(uri) == 1 && !viewer.loadThread.isAlive());
        Thread stream;
        synchronized (Phone.server.requests) {
            // With the log held, QuickStream starts and Refresh is pressed before any stream frame
            // can be served.
            phone.press(viewer, "QuickStream");
            stream = viewer.loadThread;
            phone.press(viewer, "Refresh");
        }
        phone.until("stream and refresh ended", () -> !stream.isAlive() && !viewer.loadThread.isAlive());
        // the stream ends with the pass it was in, at most one frame, and the refresh loads one
        assertTrue(asked(uri) + " asked", asked(uri) <= 3);
        phone.loaded("Tokyo Crossing");
    }

    @Test
    public void saveWhileAFailingLoadKeepsTheSavedImage() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        phone.addFavorites("Paris", "http://paris.webcams.example/tower.png",
                "Gone", "http://paris.webcams.example/old.gif");
        // Paris is loaded and saved first, so there is a saved image for the failing load to leave
        // alone.
        phone.pick(phone.app.favoritesList, "Paris");
        WebcamCanvas viewer = phone.app.viewer;
        phone.loaded("Paris");
        phone.press(viewer, "Save Image");
        phone.alert("Success");
        phone.press(viewer, "Back");
        synchronized (Phone.server.requests) {
            // Gone's load is held while Save Image is pressed; its failure must keep the image
            // saved from Paris.
            phone.pick(phone.app.favoritesList, "Gone");
            phone.until("loading", () -> viewer.loading);
            phone.press(viewer, "Save Image");
        }
        assertEquals("Webcam not available", phone.alert("Error"));
        phone.until("load ended", () -> !viewer.loadThread.isAlive());
        assertEquals("Paris", Phone.records("image").get(0));
    }

    @Test
    public void addToFavoritesStoresTheWebcamOnce() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("France", "Paris Tower");
        phone.press(viewer, "Add to Favorites");
        assertEquals("Favorite Added", phone.alert("Successful"));
        assertEquals(Arrays.asList("Paris Tower|http://paris.webcams.example/tower.png"), Phone.records("favorites"));
        assertEquals(Arrays.asList("Paris Tower"), Phone.entries(phone.app.favoritesList));
        phone.await(viewer);
        // Adding the same webcam a second time is refused by its name.
        phone.press(viewer, "Add to Favorites");
        phone.alert("Duplicate Name");
    }

    @Test
    public void backStepsOutToTheWebcamsTheCountriesAndTheMainMenu() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        WebcamCanvas viewer = phone.open("Japan", "Mount Fuji");
        phone.press(viewer, "Back");
        // Japan is index 2 of viewLists, so Back from the viewer returns to that list.
        phone.press(WorldCam.viewLists[2], "Back");
        phone.press(phone.app.camList, "Back");
        phone.await(phone.app.mainMenu);
    }

    @Test
    public void loadErrorsShowTheirAlertAndReturn() throws Exception {
        Phone phone = new Phone(false);
        phone.settings("", 0, 1);
        // Three failing cases: a missing image, an HTML page and a port nothing listens on.
        phone.addFavorites("Gone", "http://paris.webcams.example/old.gif",
                "Page", "http://paris.webcams.example/index.html", "Down", "http://localhost:1/cam.png");
        phone.pick(phone.app.favoritesList, "Gone");
        assertEquals("Webcam not available", phone.alert("Error"));
        phone.pick(phone.app.favoritesList, "Page");
        assertEquals("Format not supported", phone.alert("Bad Format"));
        phone.pick(phone.app.favoritesList, "Down");
        // The unreachable host still gives an Error alert, but with some other text.
        assertNotEquals("Webcam not available", phone.alert("Error"));
        phone.await(phone.app.favoritesList);
    }
}
