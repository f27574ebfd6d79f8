package com.obdavia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Edits the favorite that was selected in FavoritesScreen when this form was built.
 */
public class EditFavoriteForm extends Form implements CommandListener {
    WorldCam app;
    TextField urlField, nameField;
	// Need command objects for OK and Cancel
	Command okCommand, cancelCommand;
	Display display;
	FavoritesScreen favorites;
	FavoriteFilter filter;
	int selectedIndex;
	
	public EditFavoriteForm(WorldCam app, FavoritesScreen favorites) {
        // Create the form
        super("Edit Favorite");
        this.app = app;
		this.favorites = favorites;
		// The favorites list must have a selection. On an empty list the index is -1 and getString
		// throws.
		selectedIndex = this.favorites.getSelectedIndex();
		String name = this.favorites.getString(selectedIndex);
		String url = this.favorites.getUrl(name);
		// Built from the original name and URL in the same "name|url" form that saveFavorite
		// writes.
		filter = new FavoriteFilter(name + "|" + url);
		
        display = Display.getDisplay(this.app);
	
        // Instantiate our OK/Cancel commands
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		// Add our commands and register the command listener with ourselves
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
		// Names are limited to 32 characters and URLs to 256.
		nameField = new TextField("Edit Name:", name, 32, TextField.ANY);
        urlField = new TextField("Edit URL:", url, 256, TextField.URL);
        append(nameField);
        append(urlField);
    }
    
	public void saveFavorite() throws RecordStoreException {

        RecordStore store = null;
		RecordEnumeration enumer = null;
        try {
			// Open the record store
			store = RecordStore.openRecordStore("favorites", false);
			// Only the first matching record is rewritten. With no match nothing is saved and the
			// list is left unchanged.
			enumer = store.enumerateRecords(filter, null, false);		
			if (enumer.numRecords() > 0) {
				int id = enumer.nextRecordId();
				String name = nameField.getString();
				String url = urlField.getString();
				String data = name+"|"+url;
				// getBytes uses the platform default encoding.
				byte[] bytes = data.getBytes();
				// Write the record
				store.setRecord(id, bytes, 0, bytes.length);
				// The on-screen list is updated only after setRecord has succeeded.
				favorites.updateFavorite(name, url, selectedIndex);
			}
        } catch (RecordStoreException ex) {
            // Store errors are printed and shown here. Only a failure while closing reaches the
            // caller.
            System.out.println("edit: "+ex);
            display.setCurrent(new Alert("Error", "Favorite Not Saved", null, AlertType.ERROR), this);
        } finally {
			// Close the record store
			if (enumer != null) enumer.destroy();
			// The enumeration is released before the store is closed.
			if (store != null) store.closeRecordStore();
		}
    }
	
	// Need to perform switching and the like, which can
	// be performed by the commandAction method
	public void commandAction(Command cmd, Displayable disp) {
        // Check if command called from the edit favorite form
		if (disp == this) {
			if (cmd == okCommand) { 
				// Need to verify fields are not empty then save favorite
				String name = nameField.getString();
				String url = urlField.getString();
				// Check if favorite already exists
				boolean duplicate = favorites.hasFavorite(name) && !name.equals(favorites.getString(selectedIndex));
				if (name.equals("") | url.equals("http://") | url.equals("")) {
					Alert alert = new Alert("Empty Name", "Enter Name & URL", null, AlertType.ERROR);
					// Once the alert is dismissed, this form becomes current again, so the entries
					// are kept.
					display.setCurrent(alert);
				} else if (duplicate) {
					Alert alert = new Alert("Duplicate Name", "Name must be unique", null, AlertType.ERROR);
					display.setCurrent(alert);
				} else {
					// Return to the favorites list
					display.setCurrent(app.favoritesList);
					try {
						saveFavorite();
					} catch (RecordStoreException ex) {
						System.out.println(ex);
					}
				}
			} else if (cmd == cancelCommand) {
				// Return to the favorites list
				display.setCurrent(app.favoritesList);
			}
		}
	}
}
