package com.obdavia;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
* World Cam Viewer
*
* Class dedicated to handling a queue of Alerts and the current
* <code>Displayable</code> for the <code>Display</code>
*/

public class AlertDisplayer extends Canvas {
	
	// The display alerts will be displayed on
	private Display display;
	// Vector used to queue up alerts
	private Vector pendingAlerts = new Vector();
	// Saves a reference to the Displayable we are returning back to
	private Displayable returnScreen;
	// The alert currently being displayed
	private Alert currentAlert;
	
	// Creates a new instance of the displayer and hands it the display
	public AlertDisplayer(Display display) {
		this.display = display;
	}
	
	// Blank paint as this object is an implementation vehicle and
	// will never actually be seen
	protected void paint(Graphics g) {	}

	// Shows the next queued alert; synchronized so the queue and
	// variables are not changed while this runs
	protected synchronized void showNotify() {
		// See if any alerts to be displayed
		if (pendingAlerts.size() > 0) {
			// Get the alert
			currentAlert = (Alert) pendingAlerts.elementAt(0);
			// Now remove it as we shall display it this callback
			pendingAlerts.removeElementAt(0);
			// Show the alert
			display.setCurrent(currentAlert);
		} else {
			// No alerts to show so set current to saved screen
			currentAlert = null;
			// returnScreen is kept after the queue empties, so a later show(a) returns to
			// this screen rather than to whatever is current then.
			display.setCurrent(returnScreen);
		}
	}
	
	// Public facing API to show an alert
	public void show(Alert a) {
		show(a, null);	}
	
	// Either store the Alert for later display or show it now
	// and force our showNotify to be called
	public synchronized void show(Alert a, Displayable d) {
		// An explicit screen replaces the saved one. Passing null keeps the saved one, or captures
		// the current screen only when none is saved.
		if (d != null) {
			// Store screen we must return to
			returnScreen = d;
		} else if (returnScreen == null) {
			returnScreen = display.getCurrent();
			// Fall back to this canvas if nothing is current
			if (returnScreen == null) {
				returnScreen = this;	}
		}
		
		// Add into queue of alerts
		pendingAlerts.addElement(a);

		// If no alert is showing, make this canvas current so showNotify() runs
		if (currentAlert == null) {
			// Marks an alert as showing, so later calls only queue. The alert stays in the queue
			// until showNotify removes it. Because it is shown with this canvas as the next
			// screen, each dismissal brings the canvas back and the next alert follows.
			currentAlert = (Alert) pendingAlerts.elementAt(0);
			// Making this canvas current is what triggers showNotify.
			display.setCurrent(this);
		}
	}
}
