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
 * Entry MIDlet for the camera viewer. Real setup is split out of the MIDlet lifecycle:
 * constructorMainApp, startMainApp and pauseMainApp run only once VservManager.startMainApp is
 * true, so the start-up ad can run first.
 */
public class WorldCam extends MIDlet implements CommandListener {
  private Hashtable nameMap;
  private Image favoritesIcon, worldIcon, updateIcon, cameraIcon, settingsIcon, helpIcon, movieIcon;
  private Command exitCommand, backCommand, updateCommand;
  protected List mainMenu, worldList;
  protected MovieScreen movieScreen;
  public static List camLists [] = null;
  private Display display;
  protected FavoritesScreen favoritesScreen;
  protected SettingsScreen settingsScreen;
  private int listIndex;
  private CameraScreen cameraScreen;
  
static Hashtable configHashTable;
static MIDlet vservMidlet;
static boolean isStartInstanceRunning;
static boolean isEndInstanceRunning;
  
public WorldCam() {
}

  
/**
 * Runs on every resume once the app has started, but the display is bound only on the first call
 * because display is null only then.
 */
public void startMainApp() {
  if(display == null) {
  display = Display.getDisplay(this);
  new DisplayBinder(display,mainMenu);
  }
}

public void destroyApp(boolean unconditional) {
  favoritesScreen.active = false;
}

public void pauseMainApp() {

}

/**
 * The back command is attached here so that Back on the world list returns to mainMenu in
 * commandAction.
 */
public void setWorldList(List list) {
  worldList = list;
  worldList.setCommandListener(this);
  worldList.addCommand(backCommand);
}

/**
 * index must be below 20, the size camLists gets in constructorMainApp, and that method must run
 * first or camLists is still null.
 */
public void setCamList(int index,List list) {
  camLists[index] = list;
  camLists[index].setCommandListener(this);
  camLists[index].addCommand(backCommand);
}


public void setNameMap(Hashtable map) {
nameMap = map;
}

public String lookupName(String key) {
return (String)nameMap.get(key);
}


public void commandAction(Command c, Displayable s) {
  if (c == exitCommand) {
    favoritesScreen.active = false;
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
    
    return;
  }
  if (s == mainMenu) {
    // These cases follow the append order in constructorMainApp: the labels are WorldCams, Update,
    // Favorites, Saved Image, Settings, Help. Case 1 loads the camera screen and case 2 shows the
    // movie screen, so reordering the appends changes which screen each label opens.
    switch (mainMenu.getSelectedIndex()) {
      case 0:
        display.setCurrent(worldList);
        favoritesScreen.pending = false;
      break;
      case 1:
        cameraScreen.load();
      break;
      case 2:
        display.setCurrent(movieScreen);
      break;
      case 3:
        SavedImageCanvas sImage = new SavedImageCanvas(this);
        display.setCurrent(sImage);
      break;
      case 4:
        display.setCurrent(settingsScreen);
      break;
      case 5:
        HelpScreen helpScreen = new HelpScreen(this);
        display.setCurrent(helpScreen);
      break;
      }
  } else if(s == worldList) {
    if(c == List.SELECT_COMMAND) {
      int selectedIndex = worldList.getSelectedIndex();
      // World list entries line up one-to-one with camLists, so a selected index at or above 20,
      // or one with no list set, gives an out-of-range index or shows a null screen.
      display.setCurrent(camLists[selectedIndex]);
      } else if(c == backCommand) {
                    System.out.println("back");
                    favoritesScreen.pending = false;
                    display.setCurrent(mainMenu);
            }
  } else {
        // Any other screen is matched against all 20 camera lists. listIndex is a field, so it
        // keeps the index of the last list checked after this returns.
        for(listIndex = 0; listIndex < 20; listIndex ++) {
            if(s == camLists[listIndex]) {
                    if(c == backCommand) {
                    System.out.println("back");
                    favoritesScreen.pending = false;
                    display.setCurrent(worldList);
                    return;
            }
             if(c == List.SELECT_COMMAND) {
             int i = camLists[listIndex].getSelectedIndex();
             System.out.println((String)nameMap.get(camLists[listIndex].getString(i)));
             // The visible label is mapped through nameMap before it is added as a favorite. A
             // label with no entry in the map passes null.
             favoritesScreen.addFavorite((String)nameMap.get(camLists[listIndex].getString(i)),camLists[listIndex]);
             favoritesScreen.showFavorite(camLists[listIndex].getString(i));
             display.setCurrent(favoritesScreen);
             return;
        }

    }
  }
}
}

public void pauseApp() {
if(VservManager.startMainApp==false)
{return;}
pauseMainApp();
}


/**
 * Must run before startMainApp and before any command arrives, since both use the lists, commands
 * and screens created here.
 */
public void constructorMainApp() {
  camLists = new List[20];
  // If any icon fails to load, the rest of the loads are skipped and those icons stay null. The
  // menu is still built, and entries with a null icon show text only.
  try {
    worldIcon = Image.createImage("/res/world2.png");
    favoritesIcon = Image.createImage("/res/favs3.png");
    helpIcon = Image.createImage("/res/help2.png");
    updateIcon = Image.createImage("/res/check.png");
    cameraIcon = Image.createImage("/res/camera.png");
    settingsIcon = Image.createImage("/res/options3.png");
    movieIcon = Image.createImage("/res/movie3.png");

    } catch(IOException e) {
      System.out.println(e);
    }
   movieScreen = new MovieScreen(this,movieIcon);
   exitCommand = new Command("Exit",Command.EXIT, 2);
  updateCommand = new Command("Update",Command.ITEM,2);
   backCommand = new Command("Back",Command.BACK, 2);

  mainMenu = new List("WorldCam",Choice.IMPLICIT);
  mainMenu.append("WorldCams",worldIcon);
  mainMenu.append("Update",updateIcon);
  mainMenu.append("Favorites",favoritesIcon);
  mainMenu.append("Saved Image",cameraIcon);
  mainMenu.append("Settings",settingsIcon);
  mainMenu.append("Help",helpIcon);
  mainMenu.setCommandListener(this);
  mainMenu.addCommand(exitCommand);

  cameraScreen = new CameraScreen(this,movieIcon,worldIcon);
  favoritesScreen = new FavoritesScreen(this);
  settingsScreen = new SettingsScreen(this);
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
}
