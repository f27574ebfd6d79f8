/*
 * Supplies the webcam presets as XML and turns them into the midlet's menus. The constructor loads
 * the XML from record 1 of the "presets" store, or from the bundled /res/presets.xml, which it
 * then stores. buildMenus parses it into a country list, one webcam list per country and a
 * name-to-URL table handed to the midlet. startUpdate runs run on a new thread, which asks a
 * server for presets newer than lastUpdate, stores any reply in place of the old record and
 * rebuilds the menus. presetsData carries the raw XML from a loader to buildMenus, which clears it
 * afterwards.
 */
package com.obdavia;

import com.solreto.xml.XmlElement;
import com.solreto.xml.XmlParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class implements thread checking Web for the new presets and prepares
 * countries and webcams lists for other parts of the application.
 * 
 */
public class PresetUpdater extends Thread {

    /**
     * XML data holding presets
     */
    String presetsData;

    /** Icon for webcams */
    Image webcamIcon;

    /** Icon for countries */
    Image countryIcon;

    /** List of countries */
    List countryList;

    /** For storing pairs: webcam name and link */
    Hashtable urlsByName;

    Display display;

    /** WorldCam object */
    WorldCam midlet;

    /** Timestamp of the last update */
    long lastUpdate;

    private AlertDisplayer alertDisplayer;

    public PresetUpdater(WorldCam mid, Image wIcon, Image cIcon) {
	/** WorldCam midlet */
	this.midlet = mid;
	this.display = Display.getDisplay(midlet);
	alertDisplayer = new AlertDisplayer(display);
	this.webcamIcon = wIcon;
	this.countryIcon = cIcon;

	// Order matters: buildMenus parses presetsData, which only the load step fills.
	loadPresets();
	buildMenus();

    }

    /**
     * Parsing XML data
     */
    public void buildMenus() {
	urlsByName = new Hashtable();
	String lastDate = "unknown";

	int[] siblings = { 1 };

	XmlParser parser = new XmlParser();
	XmlElement document = parser.parse(presetsData);
	XmlElement presetsTag = document.findElement("EarthVoyeur", siblings);

	// Two 1-based positions used by findElement: the first picks the country, the second the
	// webcam within it; the inner loop advances the second, and the outer loop advances the first
	// and resets the second to 1.
	int pos[] = { 1, 1 };

	String date = (String) presetsTag.attributes.get("date");
	if (date == null) {
	    date = "0";
	}

	// A missing date attribute becomes 0; this value is later sent to the server as the date of
	// the current presets.
	lastUpdate = Long.parseLong(date);

	countryList = new List("Country", List.IMPLICIT);

	while (true) {

	    XmlElement countryTag = presetsTag.findElement("country", pos);

	    if (countryTag == null)
		break;

	    // Countries beyond the length of midlet.viewLists are dropped, so index pos[0] - 1 always
	    // stays in range.
	    if (pos[0] > midlet.viewLists.length)
		break;

	    // list with webcams for this country
	    String countryName = (String) countryTag.attributes.get("name");
	    midlet.viewLists[pos[0] - 1] = new List(countryName, List.IMPLICIT);
	    countryList.append(countryName, countryIcon);

	    while (true) {

		XmlElement webcamTag = presetsTag.findElement("country/webcam", pos);

		if (webcamTag == null)
		    break;

		String webcamName = (String) webcamTag.attributes.get("name");
		String webcamURL = (String) webcamTag.attributes.get("url");

		midlet.viewLists[pos[0] - 1].append(webcamName, webcamIcon);

		// Keys are webcam names alone, so two webcams with the same name in any countries keep
		// only the URL read last.
		this.urlsByName.put(webcamName, webcamURL);

		pos[1]++;
	    }

	    midlet.setViewList(pos[0] - 1, midlet.viewLists[pos[0] - 1]);

	    pos[0]++;
	    pos[1] = 1;
	}

	midlet.setCamList(countryList);
	midlet.setUrlMap(urlsByName);

	// Frees the XML text; calling buildMenus again requires a loader or run to fill presetsData
	// first.
	presetsData = null;
    }

    /**
     * Loading XML data from the default presets.xml file.
     */
    public void loadDefaultPresets() {
	StringBuffer b = new StringBuffer();
	StringBuffer line = new StringBuffer();
	try {
	    InputStream is = getClass().getResourceAsStream("/res/presets.xml");

	    int ch;
	    // Characters are read one byte each and newlines are dropped, so lines are joined with
	    // nothing between them.
	    while ((ch = is.read()) != -1) {
		if (ch == '\n') {
		    b.append(line);
		    line.delete(0, line.length());
		} else {
		    line = line.append((char) ch);
		}
	    }
	    b.append(line);
	    presetsData = b.toString();

	    // need to save it
	    RecordStore presetsRS = null;
	    try {
		// Deleting first makes the new store hold just one record, with ID 1, which loadPresets
		// reads; a missing store only prints the exception.
		RecordStore.deleteRecordStore("presets");
	    } catch (RecordStoreException rse) {
		System.out.println(rse);
	    }
	    try {
		presetsRS = RecordStore.openRecordStore("presets", true);

		byte[] presetsRaw;
		presetsRaw = presetsData.getBytes();
		presetsRS.addRecord(presetsRaw, 0, presetsRaw.length);

		presetsRS.closeRecordStore();

	    } catch (RecordStoreException rse) {

		System.out.println("shit: " + rse);
	    }

	    is.close();
	} catch (IOException ioe) {
	    System.out.println(ioe);
	}

    }

    /**
     * Starting up thread
     */
    public void startUpdate() {
	Alert load = new Alert("Please wait", "Checking for Update", null,
		AlertType.INFO);
	load.setTimeout(10000);
	alertDisplayer.show(load);
	// The network work in run happens on this new thread rather than the caller's; this object's
	// own thread is never started here.
	Thread t = new Thread(this);
	t.start();
    }

    /**
     * Checking Web for new presets and updating XML file if the presets.xml
     * file is older than XML on the Web.
     */
    public void run() {
	HttpConnection c = null;
	DataInputStream is = null;
	StringBuffer b = new StringBuffer();
	StringBuffer line = new StringBuffer();

	// need to save it
	RecordStore presetsRS = null;

	try {
	    // The server is asked with the date of the presets in use; HTTP 200 carries newer XML, 404
	    // means none is newer, and any other code is reported as an error.
	    String url = "http://www.webcam-presets.example/servlet/UpdatePresets?date="
		    + this.lastUpdate;
	    c = (HttpConnection) Connector.open(url);

	    int responseCode = c.getResponseCode();
	    System.out.println(responseCode);

	    if (responseCode == HttpConnection.HTTP_OK) {
		System.out.println("trying to update");
		is = new DataInputStream(c.openInputStream());
		int ch;
		// loading the data
		while ((ch = is.read()) != -1) {
		    if (ch == '\n') {
			b.append(line);
			line.delete(0, line.length());
		    } else {
			line = line.append((char) ch);
		    }
		}
		b.append(line);

		presetsData = b.toString();

		// deleting old presets.xml
		try {
		    RecordStore.deleteRecordStore("presets");
		} catch (RecordStoreException rse) {
		    System.out.println(rse);
		}

		// saving new presets.xml
		try {
		    presetsRS = RecordStore.openRecordStore("presets", true);

		    byte[] presetsRaw;
		    presetsRaw = presetsData.getBytes();
		    presetsRS.addRecord(presetsRaw, 0, presetsRaw.length);

		    presetsRS.closeRecordStore();

		    Alert finished = new Alert("Finished", "Update Complete", null,
			    AlertType.CONFIRMATION);
		    alertDisplayer.show(finished);

		} catch (RecordStoreException rse) {

		    System.out.println("shit: " + rse);
		}

		// Runs even if storing failed, since presetsData already holds the new XML; it also
		// refreshes lastUpdate from the new date attribute.
		buildMenus();
	    } else if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
		System.out.println("no update");
		Alert finished = new Alert("Finished", "No Update Available",
			null, AlertType.INFO);
		alertDisplayer.show(finished);
	    } else {
		Alert error = new Alert("Error", "Can't Update. Try again later.",
			null, AlertType.ERROR);
		alertDisplayer.show(error);

	    }

	} catch (IOException ioe) {
	    Alert error = new Alert("Exception", ioe.getMessage(), null,
		    AlertType.ERROR);
	    alertDisplayer.show(error);
	} finally {
	    // Closes the stream before the connection, whichever path left the try.
	    try {

		if (is != null) {
		    is.close();
		    is = null;
		}
		if (c != null) {
		    c.close();
		    c = null;
		}
	    } catch (IOException ioe) {
		System.out.println(ioe);
	    }
	}

    }

    /**
     * Loading XML file presets.xml from the record store.
     */
    public void loadPresets() {
	// load from presets.xml
	RecordStore presets_rs = null;
	// RecordStoreNotFoundException is a subclass of RecordStoreException, so its catch must come
	// first; other store errors, such as a missing record 1, also fall back to the bundled
	// defaults but without a retry.
	try {
	    presets_rs = RecordStore.openRecordStore("presets", false);

	    byte[] presetsRaw = null;

	    presetsRaw = presets_rs.getRecord(1);
	    presets_rs.closeRecordStore();

	    presetsData = new String(presetsRaw);
	    presetsRaw = null;

	} catch (RecordStoreNotFoundException rse) {
	    this.loadDefaultPresets();
	    // presetsData holds the defaults now, even when they could not be stored
	    if (presetsData == null)
		this.loadPresets();
	} catch (RecordStoreException rse) {
	    System.out.println(rse);
	    this.loadDefaultPresets();
	}
    }

}
