/*
 * Shows saved camera favorites as an implicit list of titles, with a title-to-URL table kept
 * beside it. The table is filled at construction from the "favorites" record store, where each
 * record holds "title|url". Each add, update and successful delete changes both the list and the
 * table, so titles act as keys: a duplicate title overwrites the earlier URL in the table but
 * still adds a second list row. Commands open the viewer or the add and edit forms, or delete the
 * selected entry; deletion is the only code here that writes to the record store.
 */
package com.obdavia;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FavoritesScreen extends List implements CommandListener  {

   WorldCam app;
   private Image icon;
   private Command backCommand;
   private Command viewCommand;
   private Command deleteCommand;
   private Command editCommand;
   private Command newCommand;
   private Display display;
   /**
    * Maps each list title to its URL string; getString(index) on the list gives the key, so every
    * lookup by index goes through the title.
    */
   private Hashtable urls;

   public FavoritesScreen(WorldCam app, Image icon) {
      super("Favorites", List.IMPLICIT);
      this.app = app;
      this.display = Display.getDisplay(this.app);
	
      this.icon = icon;
      this.viewCommand = new Command("View", Command.OK, 1);
      this.backCommand = new Command("Back", Command.BACK, 2);
      this.newCommand = new Command("New", Command.ITEM, 2);
      this.editCommand = new Command("Edit", Command.ITEM, 2);
      this.deleteCommand = new Command("Delete", Command.ITEM, 2);
	
      this.addCommand(viewCommand);
      this.addCommand(backCommand);
      this.addCommand(newCommand);
      this.addCommand(editCommand);
      this.addCommand(deleteCommand);
      this.setCommandListener(this);
	
      urls = new Hashtable();
	
      // A store failure here is only printed, so the screen is built with an empty list instead of
      // failing construction.
      try {
         loadFavorites();
      } catch (RecordStoreException e) {
         System.out.println(e);
      }
   }
	
   public void loadFavorites() throws RecordStoreException {
      RecordStore rs = null;
      RecordEnumeration re = null;
		
      try {
         // Created when absent (true), so a first run yields an empty list rather than an
         // exception.
         rs = RecordStore.openRecordStore("favorites", true);
		
         re = rs.enumerateRecords(null, null, false);
		
         // each record is stored as "title|url"
         while (re.hasNextElement()) {
            byte[] bytes = re.nextRecord();
            String s = new String(bytes);
            int sep  = s.indexOf('|');
            String title = s.substring(0, sep);
            this.append(title, icon);
            urls.put(title, s.substring(sep + 1));
         }
      } finally {
         // Enumeration and store are released in finally even when a read throws; the exception
         // still propagates to the caller.
         if (re != null) {
            re.destroy();
         }
         if (rs != null) {
            rs.closeRecordStore();
         }
      } 
   }
	
   /**
    * Changes only the list and the table; nothing is written to the record store here.
    */
   public void addFavorite(String title, String url) {
      this.append(title, icon);
      urls.put(title, url);
   }
   
   public void updateFavorite(String title, String url, int index) {
      // The old key is removed first so a renamed entry leaves no stale title behind; if the title
      // is unchanged, the put below restores it.
      urls.remove(this.getString(index));
      this.set(index, title, null);
      urls.put(title, url);
   }
   
   public boolean hasFavorite(String title) {
      return urls.containsKey(title);
   }
  
   public String getUrl(String title) {
      return (String)urls.get(title);
   }
	
   
   public void deleteFavorite(int index) throws RecordStoreException {
      RecordStore rs = null;
      RecordEnumeration re = null;
      FavoriteFilter filter = null;
      String title = this.getString(index);
      String url = (String)urls.get(title);
      // Rebuilds the record text in the same "title|url" form that loadFavorites splits, so the
      // filter can be matched against stored records.
      filter = new FavoriteFilter(title + "|" + url);
		
      try {
         // Opened without create, so a missing store raises an exception, which is caught and
         // printed below.
         rs = RecordStore.openRecordStore("favorites", false);
		
         re = rs.enumerateRecords(filter, null, false);
		
         // Only the first matching record is deleted, and the list and table change only when a
         // record is found, which keeps all three in step.
         if (re.numRecords() > 0) {
            rs.deleteRecord(re.nextRecordId());
            urls.remove(title);
            this.delete(index);
         }
      } catch (RecordStoreException e) {
         System.out.println("shit: " +e );
      } finally {
         if (re != null) {
            re.destroy();
         }
         if (rs != null) {
            rs.closeRecordStore();
         }
      } 
   }

   public void commandAction(Command c, Displayable d) {
      if (d == this) {
         // SELECT_COMMAND arrives when an item in this implicit list is chosen directly, so it is
         // handled the same as View.
         if (c == viewCommand | c == List.SELECT_COMMAND) {
            int index = this.getSelectedIndex();
            if (index != -1) {
               System.out.println(this.getString(index));
               String title = this.getString(index);
               String url = (String)(urls.get(title));
               int n = url.indexOf("http://");
               System.out.println(n);
               if (n != -1) {
                  // The viewer is given its name and flag and made current before load starts,
                  // with this screen passed as the second argument.
                  app.viewer.setCameraName(title);
                  app.viewer.fromFavorites = true;
                  display.setCurrent(app.viewer);
                  app.viewer.load(url.substring(n+7), this);
               } else {
                  Alert a = new Alert ("Bad URL", "URL must start with http://",
                     null, AlertType.ERROR);
                  display.setCurrent(a);
               }
            }
         } else if (c == backCommand) {
            display.setCurrent(app.mainMenu);
         } else if (c == newCommand) {
            AddFavoriteForm ff = new AddFavoriteForm(app, this);
            display.setCurrent(ff);
         } else if (c == editCommand) {
            int index = this.getSelectedIndex();
            // Edit and delete act only when an item is selected; -1 means no selection.
            if (index != -1) {
               EditFavoriteForm ff = new EditFavoriteForm(app, this);
               display.setCurrent(ff);
            }
         } else if (c == deleteCommand) {
            int index = this.getSelectedIndex();
            if (index != -1) {
               try {
                  deleteFavorite(index);
               } catch (RecordStoreException rse) {
                  System.out.println(rse);
               }
            }
         }
      }
   }

   
}
