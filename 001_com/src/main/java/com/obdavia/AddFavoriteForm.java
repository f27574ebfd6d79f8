package com.obdavia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AddFavoriteForm extends Form implements CommandListener {

	WorldCam midlet;

	TextField urlField;

	TextField nameField;

	Command okCommand;

	Command cancelCommand;

	Display display;

	FavoritesScreen favorites;

	public AddFavoriteForm(WorldCam mid, FavoritesScreen fav) {
		super("Add Favorite");
		this.midlet = mid;
		this.favorites = fav;

		display = Display.getDisplay(midlet);

		// Creating commands to control the form
		okCommand = new Command("OK", Command.OK, 1);

		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		addCommand(okCommand);
		addCommand(cancelCommand);

		setCommandListener(this);

		nameField = new TextField("Enter Name:", null, 32,
				javax.microedition.lcdui.TextField.ANY);
		urlField = new TextField("Enter URL:", "http://", 256,
				javax.microedition.lcdui.TextField.URL);

		append(nameField);
		append(urlField);

	}

	/**
	 * Saving favorite to the record store and notifying favorites canvas.
	 */
	public void saveFavorite() {
		RecordStore favorite;
		try {
			favorite = RecordStore.openRecordStore("favorites", true);

			byte[] nameRaw;
			String favorite_name = nameField.getString();
			String favorite_url = urlField.getString();

			// Each favorite is one record holding the name and URL joined by a bar, e.g. name
			// "Harbor" and URL u give "Harbor|u".
			String favoriteRaw = favorite_name + "|" + favorite_url;

			// adding favorite
			nameRaw = favoriteRaw.getBytes();
			favorite.addRecord(nameRaw, 0, nameRaw.length);

			// The favorites screen is told only after the record is added and the store closed; on
			// a RecordStoreException it is not told, and the error alert leads back to this form
			// once dismissed.
			favorite.closeRecordStore();

			// passing favorite to favorites canvas
			favorites.addFavorite(favorite_name, favorite_url);

		} catch (RecordStoreException rse) {

			System.out.println("shit: " + rse);
			display.setCurrent(new Alert("Error", "Favorite Not Saved", null, AlertType.ERROR), this);
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (s == this) {
			if (c == okCommand) {

				String favorite_name = nameField.getString();
				String favorite_url = urlField.getString();

				boolean duplicate = favorites.hasFavorite(favorite_name);

				if (favorite_name.equals("") | favorite_url.equals("http://")
						| favorite_url.equals("")) {
					Alert alert = new Alert("Empty Name",
							"Enter Name & URL", null, AlertType.ERROR);
					display.setCurrent(alert);
				} else if (duplicate == true) {
					Alert alert = new Alert("Duplicate Name",
							"Name must be unique", null, AlertType.ERROR);
					display.setCurrent(alert);
				} else {
					display.setCurrent(midlet.favoritesList);
					saveFavorite();
				}
			} else if (c == cancelCommand) {
				display.setCurrent(midlet.favoritesList);
			}
		}
	}

}
