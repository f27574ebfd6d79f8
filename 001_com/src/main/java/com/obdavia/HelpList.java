package com.obdavia;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
* World Cam Viewer
*
* The help list
*
*/

public class HelpList extends List implements CommandListener {
    private WorldCam app;
    Display display;
	// Need command objects for OK and Back
	private Command okCommand, backCommand;
	Form informationForm, aboutForm, setupForm;
	
    /**
     * WorldCam builds a new HelpList on each selection, so all three forms are rebuilt every time.
     */
    public HelpList (WorldCam app) {
        // Create the list screen consisting of a menu
        super ("Help", Choice.IMPLICIT);
        this.app = app;
        display = Display.getDisplay(this.app);
        // Instantiate OK and back commands
        okCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        // Add back command to list and add its action listener
        addCommand(backCommand);
        // This one listener serves the list and all three forms. commandAction tells them apart by
        // the displayable.
        setCommandListener(this);
		
		// Add list items
		append("Information", null);
		// The positions 0, 1 and 2 of these items are tested in commandAction, so the order must
		// match.
		append("Setup", null);
		append("About", null);
		
		// Create the About form and add the back command
		aboutForm = new Form("About");
		aboutForm.append("WorldCam Viewer 1.0.0\n");
		aboutForm.append("Copyright \u00a9 2004\n");
		aboutForm.append("Example Software");
		// The same backCommand instance is shared by the list and the forms. It is compared by
		// identity, and its effect depends on which screen it came from.
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		
		// Create the Information form and add the back command
		informationForm = new Form("Information");
		informationForm.append("WorldCam Viewer allows you to view webcams throughout the world.  It contains over 100 preset webcams for your viewing pleasure. Periodic updates to the preset webcams are available by selecting 'Update'. You can also setup your own webcams by selecting 'Favorites' from the main menu.  You can save the current image by selecting the 'Save Image' option and view it later by selecting 'Saved Image' from the main menu.  Various options are available.  Please see the seperate instructions for more information.");
		informationForm.addCommand(backCommand);
		informationForm.setCommandListener(this);
		
		// Create the Setup form and add the back command
		setupForm = new Form("Setup");
		setupForm.append("You must enter the access code you received with this program in order to use the Image Server option.  Enter this code under 'Settings' from the main menu.  We recommend that you try using the JPG setting as the image will download faster and it may save you fees charged by your carrier. The direct connection option allows you to connect directly with the webcam but it consumes a large amount of memory.");
		setupForm.addCommand(backCommand);
		setupForm.setCommandListener(this);
	}
	
	// Need to perform switching and the like, which can
	// be performed by the commandAction method
	public void commandAction(Command cmd, Displayable disp) {
        // Check if command called from Help list menu
		if (disp == this) {
			// Back from the list leaves help entirely. Back from a form returns to this list.
			if (cmd == backCommand) {
				// Return back to the main menu
				display.setCurrent(app.mainMenu);
			} else if (cmd == okCommand | cmd == List.SELECT_COMMAND) {
				// Show one of the forms, depending on what was selected
				int selectedItem = getSelectedIndex();
				// Index 0 is Information, 1 is Setup and 2 is About, following the append order.
				if (selectedItem == 0) {
					display.setCurrent(informationForm);
				} else if (selectedItem == 1) {
					display.setCurrent(setupForm);
				} else if (selectedItem == 2) {
					display.setCurrent(aboutForm);
				}
			}
		// Check if command was called from our Information form
		} else if (disp == informationForm) {
			// The forms respond only to Back.
			if (cmd == backCommand) {
				// Return back to the help list
				display.setCurrent(this);
			}
		// Check if command was called from the "About" form
		} else if (disp == aboutForm) {
			if (cmd == backCommand) {
				// Return back to the help list
				display.setCurrent(this);
			}
		} else if (disp == setupForm) {
			if (cmd == backCommand) {
				// Return back to the help list
				display.setCurrent(this);
			}
		}
    }
}
