/*
 * Edits and persists three viewer settings: an access code, an image type index and a server type
 * index. They live in the "options" record store as records 1 to 3, with the two indexes written
 * as decimal text. The constructor builds the form and calls loadSettings, which fills the fields
 * and pushes the values to midlet.viewer. Back saves by recreating the store, applies the field
 * values to the viewer and shows a success or error alert together with the main menu. Picking the
 * second choice of either group shows a warning.
 */
package com.obdavia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class implements <code>Form</code> with settings for controlling applications
 * settings like image type, server type, and the access code to the server.
 * @see     javax.microedition.lcdui.Form
 * @see     javax.microedition.lcdui.TextField
 * @see     javax.microedition.lcdui.ChoiceGroup
 * @see     javax.microedition.lcdui.CommandListener
 * @see     javax.microedition.lcdui.ItemStateListener
 */
public class SettingsForm extends Form implements CommandListener,
	ItemStateListener {

    TextField accessCodeField;

    ChoiceGroup imageTypeChoice;

    ChoiceGroup serverTypeChoice;

    Command backCommand;

    WorldCam midlet;

    Display display;
    
    AlertDisplayer alertDisplayer;

    public SettingsForm(WorldCam mid) {
	super("Settings");

	this.midlet = mid;

	this.display = Display.getDisplay(midlet);
	alertDisplayer = new AlertDisplayer(display);

	//Creating commands to control the form
	backCommand = new Command("Back", Command.BACK, 1);

	addCommand(backCommand);

	// Choice order fixes the stored indexes: 0 is Image Server or PNG, 1 is Direct Connection or
	// JPG.
	String[] serverTypeChoices = { "Image Server", "Direct Connection" };
	String[] imageTypeChoices = { "PNG", "JPG" };

	accessCodeField = new TextField("Access Code", null, 16,
		javax.microedition.lcdui.TextField.NUMERIC);
	imageTypeChoice = new ChoiceGroup("Choose Image Type",
		javax.microedition.lcdui.Choice.EXCLUSIVE, imageTypeChoices,
		null);
	serverTypeChoice = new ChoiceGroup("Select Server Type:",
		javax.microedition.lcdui.Choice.EXCLUSIVE, serverTypeChoices,
		null);

	append(accessCodeField);

	append(imageTypeChoice);
	append(serverTypeChoice);

	setCommandListener(this);

	setItemStateListener(this);

	//get the saved settings
	loadSettings();
    }
    
    /**
     *  Loading previously saved selections and options
     */
    public void loadSettings() {
	RecordStore options = null;

	// With no "options" store yet, openRecordStore fails, the exception is printed and neither the
	// fields nor the viewer are changed.
	try {
	    //open up record store for options
	    options = RecordStore.openRecordStore("options", false);

	    byte[] accessCodeRaw;

	    String data = null;

	    accessCodeRaw = options.getRecord(1);
	    // an empty access code is stored as a record with no data, which reads back as null
	    String accessCode = accessCodeRaw == null ? "" : new String(accessCodeRaw);

	    byte[] imageTypeRaw;
	    imageTypeRaw = options.getRecord(2);
	    // Stored text such as "1" becomes index 1, which selects JPG below.
	    int imageType = Integer.parseInt(new String(imageTypeRaw));

	    byte[] serverTypeRaw;
	    serverTypeRaw = options.getRecord(3);
	    int serverType = Integer.parseInt(new String(serverTypeRaw));

	    accessCodeField.setString(accessCode);

	    imageTypeChoice.setSelectedIndex(imageType, true);

	    serverTypeChoice.setSelectedIndex(serverType, true);

	    // Reached only when all three records were read, so the viewer gets either a full saved
	    // set or nothing from here.
	    midlet.viewer.setAccessCode(accessCode);
	    midlet.viewer.setImageType(imageType);
	    midlet.viewer.setSourceMode(serverType);
	} catch (RecordStoreException rse) {
	    System.out.println("shit: " + rse);
	} finally {
	    // Closing has its own try, so a failure there is printed rather than thrown out of
	    // loadSettings.
	    try {
		if (options != null) {
		    options.closeRecordStore();
		}
	    } catch (RecordStoreException rse) {
		System.out.println("can't close");
	    }
	}
    }//end loadSettings() 

    /**
     * Saving the options to the record store
     */
    public void saveSettings() throws RecordStoreException {
	try {
	    // Deleting first lets the new store number its records 1, 2 and 3 in the order added
	    // below, the order loadSettings reads them; a missing store only prints the exception.
	    RecordStore.deleteRecordStore("options");
	} catch (RecordStoreException rse) {
	    System.out.println(rse);
	}
	RecordStore options = null;

	try {
	    options = RecordStore.openRecordStore("options", true);

	    byte[] accessCodeRaw;

	    String data = null;

	    // An empty access code gives a zero-length record, which the note in loadSettings covers.
	    accessCodeRaw = accessCodeField.getString().getBytes();
	    options.addRecord(accessCodeRaw, 0, accessCodeRaw.length);

	    byte[] imageTypeRaw;
	    data = Integer.toString(imageTypeChoice.getSelectedIndex());
	    imageTypeRaw = data.getBytes();
	    options.addRecord(imageTypeRaw, 0, imageTypeRaw.length);

	    byte[] serverTypeRaw;
	    data = Integer.toString(serverTypeChoice.getSelectedIndex());
	    serverTypeRaw = data.getBytes();
	    options.addRecord(serverTypeRaw, 0, serverTypeRaw.length);

	} catch (RecordStoreException rse) {
	    System.out.println("options: " + rse);
	    // Rethrown after printing so commandAction can report that the settings were not saved;
	    // the finally block still closes the store.
	    throw rse;
	} finally {
	    if (options != null) {
		options.closeRecordStore();
	    }
	}
    }//end saveSettings()

    /**
     * used to warn about the image type and server type choices
     */
    public void itemStateChanged(Item item) {
	if (item == imageTypeChoice) {

	    // Only selecting JPG warns; selecting PNG is silent.
	    if (imageTypeChoice.getSelectedIndex() == 1) {
		Alert warning = new Alert("Warning", "May not work on all devices.",
			null, AlertType.WARNING);
		// Showing an alert on its own returns to this form after it is dismissed.
		display.setCurrent(warning);
	    }

	} else if (item == serverTypeChoice) {
	    if (serverTypeChoice.getSelectedIndex() == 1) {
		Alert warning = new Alert("Warning", "Uses large amount of memory.",
			null, AlertType.WARNING);
		display.setCurrent(warning);
	    }
	}
    }

    public void commandAction(Command c, Displayable s) {
	if (s == this) {
	    if (c == backCommand) {
		
		// Stays true unless saveSettings throws, and decides which alert is shown.
		boolean saved = true;
		try {
		    this.saveSettings();
		} catch (RecordStoreException rse) {
		    System.out.println(rse);
		    saved = false;
		}

		String accessCode = this.accessCodeField.getString();
		int imageType = this.imageTypeChoice.getSelectedIndex();
		int sourceType = this.serverTypeChoice.getSelectedIndex();

		// The viewer takes the field values even when saving failed, so the choices apply even if
		// they were not stored.
		midlet.viewer.setAccessCode(accessCode);
		midlet.viewer.setImageType(imageType);
		midlet.viewer.setSourceMode(sourceType);

		Alert warning = new Alert("Finished", "Settings Saved", null,
			AlertType.CONFIRMATION);
		if (!saved)
		    warning = new Alert("Error", "Settings Not Saved", null, AlertType.ERROR);
                alertDisplayer.show(warning, midlet.mainMenu);

	    }
	}
    }

}
