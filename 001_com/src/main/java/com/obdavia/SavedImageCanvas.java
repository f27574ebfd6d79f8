package com.obdavia;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class <strong>SavedImageCanvas</strong>
 * 
 * This class implements <code>Canvas</code> with saved image obtained
 * from the phone's record store. When saved image doesn't exist, a
 * "No Saved Image" message is shown.
 * 
 */
public class SavedImageCanvas extends Canvas implements CommandListener {

	/**
	 * Image object which stores the background image
	 */
	Image image;

	/** Title of the shown object */
	String title = "Title";

	/** Date of the show object. */
	String date = "Date";

	/** Time of the show object */
	String time = "Time";

	/** Timestamp of the record store object */
	long timestamp;

	/** Canvas width */
	int w;

	/** Canvas height */
	int h;

	Display display;

	/** Background image height - title */
	int imageAreaHeight;

	int lineHeight;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	WorldCam midlet;

	Command backCommand;

	Command deleteCommand;

	Command dateCommand;

	/**
	 * Width and height are taken once here; one text line is reserved at the top for the title.
	 */
	public SavedImageCanvas(WorldCam mid) {

		// Height of the title
		lineHeight = font.getHeight();

		w = this.getWidth();
		h = this.getHeight();

		// height of the background image
		imageAreaHeight = h - lineHeight;

		this.midlet = mid;

		this.display = Display.getDisplay(midlet);

		// Creating commands to control the form
		deleteCommand = new Command("Delete", Command.ITEM, 2);

		dateCommand = new Command("Date", Command.ITEM, 2);

		backCommand = new Command("Back", Command.BACK, 2);

		addCommand(backCommand);
		addCommand(dateCommand);
		addCommand(deleteCommand);

		setCommandListener(this);

		try {
			loadImage();

		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}

	}

	/**
	 * Reads the "image" store: record 1 title, record 2 timestamp in milliseconds as decimal text,
	 * record 3 encoded image bytes. If the store is missing, image stays null and paint shows "No
	 * Saved Image".
	 */
	public void loadImage() throws RecordStoreException {
		System.out.println("load it");
		RecordStore image_rs = null;

		try {
			image_rs = RecordStore.openRecordStore("image", false);

			byte[] imageRaw = null;
			byte[] timeStampRaw = null;
			byte[] titleRaw = null;

			titleRaw = image_rs.getRecord(1);
			timeStampRaw = image_rs.getRecord(2);
			imageRaw = image_rs.getRecord(3);

			Date date_ext = new Date();
			int dd;
			int mm;
			int yyyy;
			int hh;
			int m;
			int s;
			int ampm;

			Calendar cal;

			try {
				title = new String(titleRaw);
				timestamp = Long.parseLong(new String(timeStampRaw));

				date_ext.setTime(timestamp);

				cal = Calendar.getInstance();
				cal.setTime(date_ext);

				ampm = cal.get(cal.AM_PM);
				String ampmName = "AM";
				switch (ampm) {
				case Calendar.AM:
					ampmName = "AM";
					break;
				case Calendar.PM:
					ampmName = "PM";
					break;
				}

				dd = cal.get(cal.DAY_OF_MONTH);
				// MONTH counts from 0, so one is added.
				mm = cal.get(cal.MONTH) + 1;
				yyyy = cal.get(cal.YEAR);

				hh = cal.get(cal.HOUR);
				// HOUR is 0 in the twelve o'clock hour, which reads 12 AM or 12 PM
				if (hh == 0)
					hh = 12;
				m = cal.get(cal.MINUTE);
				s = cal.get(cal.SECOND);

				// Fields are not zero-padded: 21:05:07 shows as "9:5:7 PM".
				date = Integer.toString(dd) + "-" + mm + "-" + yyyy;

				time = Integer.toString(hh) + ":" + m + ":" + s + " "
						+ ampmName;

				image = Image.createImage(imageRaw, 0, imageRaw.length);

				// scale down if needed
				if (image.getWidth() > w | image.getHeight() > imageAreaHeight)
					image = ImageScaler.scale(image, w, imageAreaHeight);

				repaint();

			} catch (OutOfMemoryError oome) {
				System.out.println("out of mem" + oome);
			}

		} catch (RecordStoreException rse) {
			System.out.println("load Image" + rse);
		} finally {
			// The store is closed on every path; an error while closing goes to the caller.
			if (image_rs != null) {
				image_rs.closeRecordStore();
			}

		}

	}

	// deletes the saved image and resets the shown data
	public void deleteImage() throws RecordStoreException {
		System.out.println("delete it");
		RecordStore image_rs = null;

		try {
			// Deleting the whole store removes title, timestamp and image together.
			RecordStore.deleteRecordStore("image");

			// Reset to the defaults so the next paint shows "No Saved Image".
			title = "Title";
			date = "Date";
			time = "Time";

			image = null;

			repaint();

		} catch (RecordStoreException rse) {
			System.out.println("del Image" + rse);
		} finally {
			if (image_rs != null) {
				image_rs.closeRecordStore();
			}

		}
	}

	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(255, 255, 255);
		if (image == null)
			g.drawString("No Saved Image", (w / 2), (h / 2),
					Graphics.HCENTER | Graphics.BASELINE);
		if (image != null) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, lineHeight);
			g.setColor(255, 255, 255);
			g.setFont(font);
			g.drawString(title, 1, 1, Graphics.LEFT | Graphics.TOP);
			// Centred in the area below the title line.
			g.drawImage(image, (w / 2), (imageAreaHeight / 2) + lineHeight,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (s == this) {
			if (c == backCommand) {
				display.setCurrent(midlet.mainMenu);
				// The image is released on Back; until loadImage runs again the canvas shows "No
				// Saved Image".
				image = null;
			} else if (c == dateCommand) {
				Alert alert = new Alert(title, date + " " + time, null,
						AlertType.INFO);
				// Stays until the user dismisses it.
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			} else if (c == deleteCommand) {
				try {
					this.deleteImage();
				} catch (RecordStoreException rse) {
					System.out.println(rse);
				}
			}

		}
	}

}
