package com.obdavia;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
* World Cam Viewer
*
* Main application controller
*
* Real setup is split out of the MIDlet lifecycle:
* constructorMainApp, startMainApp and pauseMainApp run only once VservManager.startMainApp is
* true, so the start-up ad can run first.
*/

public class WorldCam extends MIDlet implements CommandListener {

	// Images used in the main menu
	private Image helpImage, favoritesImage, checkImage;
	private Image cameraImage, worldImage, optionsImage,	movieImage;
	// Command objects
	private Command exitCommand, backCommand, updateCommand;
	// Main menu
	protected List mainMenu ;
	// WorldCam list
	protected List camList;
	// Favorites list
	protected FavoritesScreen favoritesList;
	// Lists representing the continents	
	public static List[] viewLists;
	// Used for updating the device
	private PresetUpdater updater;
	private Display display;
	protected WebcamCanvas viewer;
	protected SettingsForm settings;
	private int listIndex;
	// Maps the webcam name to its URL
	private Hashtable urlMap;
	
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning;
	static boolean isEndInstanceRunning;

	// Creates a new instance of WorldCam
	public WorldCam() {
	}

	/**
	 * Must run before startMainApp and before any command arrives, since both use the lists, commands
	 * and screens created here.
	 */
	public void constructorMainApp() {
		// 20 slots. setViewList indices must be 0 to 19, because commandAction scans exactly
		// these.
		viewLists = new List[20];
		// If one image fails to load, it and every image after it in this block stay null, and the
		// menu shows those entries without an icon.
		try {
			worldImage = Image.createImage("/res/world2.png");
			favoritesImage = Image.createImage("/res/favs3.png");
			helpImage = Image.createImage("/res/help2.png");
			checkImage = Image.createImage("/res/check.png");
			cameraImage = Image.createImage("/res/camera.png");
			optionsImage = Image.createImage("/res/options3.png");
			movieImage = Image.createImage("/res/movie3.png");
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		
		// Create the favorites list
		favoritesList = new FavoritesScreen(this, movieImage);
		// Create command objects
		exitCommand = new Command("Exit", Command.EXIT, 2);
		updateCommand = new Command("Update", Command.ITEM, 2);
		backCommand = new Command("Back", Command.BACK, 2);

		// Create main menu and set commands for it
		mainMenu = new List("WorldCam", Choice.IMPLICIT);
		mainMenu.append("WorldCams", worldImage);
		mainMenu.append("Update", checkImage);
		mainMenu.append("Favorites", favoritesImage);
		mainMenu.append("Saved Image", cameraImage);
		mainMenu.append("Settings", optionsImage);
		mainMenu.append("Help", helpImage);
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(exitCommand);
		// Create the updater
		updater = new PresetUpdater(this, movieImage, worldImage);
		// Create the viewer instance
		viewer = new WebcamCanvas(this);
		// Create a reference to the settings form
		settings = new SettingsForm(this);
	}
	
	/**
	 * Runs on every resume once the app has started, but the display is bound only on the first call
	 * because display is null only then.
	 */
	public void startMainApp() {
		// Show splash screen if MIDlet is starting first-time only
		if (display == null) {
			// display is null only on the first start, so a resumed MIDlet skips the splash.
			display = Display.getDisplay(this);
			new SplashCanvas(display, mainMenu);
		}
	}

	// Used to pause application (not used)
	public void pauseMainApp() {
    }

	public void pauseApp() {
		if(VservManager.startMainApp==false)
		{return;}
		pauseMainApp();
	}

	protected void startApp() {

		if(VservManager.startMainApp == true){
			startMainApp();
			return;
		}
		/*
		* CALL THE SHOW AD METHOD
		*/
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning = true;
		// Create a hashtable containing the configuration parameters.
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure","false");
		//CONFIG RELATED TO PUSHED AD
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId","YOUR_ZONE_ID");
		configHashTable.put("viewMandatory","true");
		//specify the position of the pushed Ad
		configHashTable.put("staticAdPosition","0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds","true");
		// Create a new VservManager instance.
		VservManager oVservManager = new VservManager(this, configHashTable);
		// Call the method of VservManager to show the Ad on Start of the Application.
		oVservManager.showAtStart();
	}
	        
	// Called when MIDlet quits
	public void destroyApp(boolean unconditional) {
		viewer.firstRun = false;
	}

	// Sets the WorldCam list
	public void setCamList(List list) {
		this.camList = list;
		camList.setCommandListener(this);
		camList.addCommand(backCommand);
	}

	// Sets the arrayed WorldCam Lists 
	public void setViewList(int i, List list) {	
		viewLists[i] = list;
		viewLists[i].setCommandListener(this);	
		viewLists[i].addCommand(backCommand);		
	}
	
	// Set our HashTable that maps a webcam name to its URL
	public void setUrlMap(Hashtable urlMap) {
		this.urlMap = urlMap;
	}
	
	// Gets a webcam's URL based on name
	public String getUrl(String key) {
		// setUrlMap must run first. An unknown name gives null.
		return (String)urlMap.get(key);
	}
	
	// Handles the actions selected from the menus
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			viewer.firstRun = false;
			destroyApp(false);
			// The end-of-app ad needs a static MIDlet reference, and isEndInstanceRunning makes a repeated
			// Exit return at once instead of building a second VservManager.
			vservMidlet = this;
			if(isEndInstanceRunning){
				return;
			}
			isEndInstanceRunning = true;
			// Create a hashtable containing the configuration parameters.
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");

			configHashTable.put("zoneId","YOUR_ZONE_ID");
			configHashTable.put("viewMandatory","true");
			//CONFIG RELATED TO PUSHED AD
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds","true");
			// Create a new VservManager instance.
			VservManager oVservManager = new VservManager(vservMidlet, configHashTable);
			// Call the method of VservManager to show the Ad at the end of the Application.
			oVservManager.showAtEnd();
		// Check if main menu was displayed
		} else if (displayable == mainMenu) {
			// Obtain the index we selected and act accordingly
			int menuid = mainMenu.getSelectedIndex();

			// The case numbers follow the append order in the constructor, so reorder both
			// together.
			switch (menuid) {
				case 0:
				// Choose a continent (to display webcam list)
				display.setCurrent(camList);
				viewer.loading = false;
				break;

				case 1:
				// Start the update process
				updater.startUpdate();
				break;

				case 2:
				// Display the favorites list
				display.setCurrent(favoritesList);
				break;

				case 3:
				// Display the saved image
				SavedImageCanvas savedImage = new SavedImageCanvas(this);
				display.setCurrent(savedImage);
				break;

				case 4:
				// Show the settings form
				display.setCurrent(settings);
				break;

				case 5:
				// Show help screen
				HelpList helpList = new HelpList(this);
				display.setCurrent(helpList);
				break;
			}

		// Check if continent list was selected (shows webcams in the selected
		// continent), need to determine which was selected first
		} else if (displayable == camList) {
			if (command == List.SELECT_COMMAND) {
				//to determine which list we selected
				int listId = camList.getSelectedIndex();
				// The position in camList selects the viewLists slot, so the two must be filled in
				// the same order.
				display.setCurrent(viewLists[listId]);
			} else if (command == backCommand) {
				// Go back to main menu
				System.out.println("back");
				viewer.loading = false;
				display.setCurrent(mainMenu);
			}
		} else {
			// Else display the selected webcam
			// Need to index through WorldCam lists 20 expansion slots then figure out reference to view list
			for (listIndex=0;listIndex<20;listIndex++) {
			// Any screen other than mainMenu or camList is matched against the slots. Empty slots
			// are null and never match, and a screen found in no slot is ignored.
			if (displayable == viewLists[listIndex]) {
				if (command == backCommand) {
					// Go back to list containing all webcams from a continent
					System.out.println("back");
					viewer.loading = false;
					display.setCurrent(camList);				
					break;
				}
				if (command == List.SELECT_COMMAND) {
					int listId = viewLists[listIndex].getSelectedIndex();
					System.out.println(urlMap.get(viewLists[listIndex].getString(listId)));
					// Pass the selected webcam's name to the image viewer
					viewer.setCameraName(viewLists[listIndex].getString(listId));
					display.setCurrent(viewer);
					// The URL is looked up by the displayed name, so list entries must equal
					// urlMap keys exactly.
					viewer.load((String)urlMap.get(viewLists[listIndex].getString(listId)), viewLists[listIndex]);
					break;
				}
			}}
		}
    }
}
