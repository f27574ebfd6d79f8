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
 * Shows the single image kept in the "image" record store, with its title and capture time, and
 * offers Date and Delete commands.
 */
public class SavedImageCanvas extends Canvas implements CommandListener {
  
  Image savedImage;
  String title = "Title",date = "Date",time = "Time";
  long timestamp;
  Display display;
  WorldCam app;
  Command backCommand,deleteCommand,dateCommand;
  int width,height,fontHeight,drawHeight;  
  private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  
public SavedImageCanvas(WorldCam app) {
fontHeight = font.getHeight();
width = getWidth();
height = getHeight();
// The image area sits below a one-line title bar, so the image gets the screen height minus one
// small font line.
drawHeight = height - fontHeight;   
this.app = app;
display = Display.getDisplay(this.app);
deleteCommand = new Command("Delete",Command.ITEM,2);
dateCommand = new Command("Date",Command.ITEM,2);
backCommand = new Command("Back",Command.BACK,2);
addCommand(backCommand);
addCommand(dateCommand);
addCommand(deleteCommand);
setCommandListener(this);
try {
loadImage();
}catch(RecordStoreException e) {
System.out.println(e);
} 
}

public void loadImage() throws RecordStoreException{
System.out.println("load it");
RecordStore rs = null;
  try {
      // Try open the RecordStore
    rs = RecordStore.openRecordStore("image",false);
    
    // record 1: title, record 2: timestamp in millis, record 3: image bytes
    byte[] data = rs.getRecord(1);
    byte[] data2 = rs.getRecord(2);
    byte[] img = rs.getRecord(3);
    try {
    title = new String(data);
    timestamp = Long.parseLong(new String(data2));
    Date date1 = new Date();
    date1.setTime(timestamp);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date1);
    
    int ampm = cal.get(Calendar.AM_PM);
	    String ampmString = "AM";
	    switch (ampm) {
	      case Calendar.AM: ampmString = "AM"; break;
	      case Calendar.PM: ampmString = "PM"; break;
	    }

    // MONTH is zero-based, hence the +1, and fields are not zero-padded: for example 5-3-2010.
    date = Integer.toString(cal.get(Calendar.DATE)) + "-" +
           (cal.get(Calendar.MONTH) + 1) +
           "-" + cal.get(Calendar.YEAR);
    // HOUR is the 12-hour value, so noon and midnight show as 0. Minutes and seconds are not
    // padded, for example 3:7:9 PM.
    time = Integer.toString(cal.get(Calendar.HOUR)) +
        ":" + cal.get(Calendar.MINUTE) +
        ":" + cal.get(Calendar.SECOND) + 
         " " + ampmString;
    
  
     savedImage = Image.createImage(img,0,img.length);

      // The image is scaled only when it is larger than the area in one dimension. Smaller images
      // are shown at their own size.
      if(savedImage.getWidth() > width | savedImage.getHeight() > drawHeight) {
      savedImage = ImageScaler.scale(savedImage,width,drawHeight);
      }
      repaint();
   } catch(OutOfMemoryError ome) {
     System.out.println("out of mem" + ome);
   }
      } catch(RecordStoreException e) {
        System.out.println("load Image" + e);
      } finally {
        // Close the record store
        if (rs != null)
          rs.closeRecordStore();
      }

}

public void deleteImage() throws RecordStoreException{
System.out.println("delete it");
RecordStore rs = null;
  try {
      // Deleting the whole store removes all three records together. The fields are then reset to
      // the placeholders shown before anything is loaded.
      RecordStore.deleteRecordStore("image");
      
      title = "Title";
      date = "Date";
      time = "Time";
    
     savedImage = null;
      
      repaint();
      } catch(RecordStoreException e) {
        System.out.println("del Image" + e);
        
      } finally {
        // Close the record store
        if (rs != null)
          rs.closeRecordStore();
      }
}

public void paint(Graphics g) {
g.setColor(0,0,0);
g.fillRect(0,0,width,height);
g.setColor(255,255,255);
// The placeholder text is always drawn first, and a loaded image is then drawn over the middle of
// the screen on top of it.
g.drawString("No Saved Image",width/2,height/2,Graphics.HCENTER | Graphics.BOTTOM);
if(savedImage != null) {
     g.setColor(0,0,0);
     g.fillRect(0,0,width,fontHeight);
     g.setColor(255,255,255);
     
    g.setFont(font);
     g.drawString(title,1,1,g.LEFT  | g.TOP);
     
     // The image is centred in the area below the title bar: for a 240x320 screen with a 15 px
     // font, that is point (120, 167).
     g.drawImage(savedImage,width/2,drawHeight/2 + fontHeight, Graphics.VCENTER | Graphics.HCENTER);
     
     }
}


public void commandAction(Command c,Displayable s) {
if(s == this) {
  if(c == backCommand) {
  display.setCurrent(app.mainMenu);
  // The image reference is dropped on Back to free its memory. WorldCam builds a new canvas, which
  // reloads the image, each time Saved Image is chosen.
  savedImage = null;
  } else if(c == dateCommand) {
  Alert alert = new Alert(title,date + " " + time,null,AlertType.INFO);
  alert.setTimeout(Alert.FOREVER);
  display.setCurrent(alert);
  } else if(c == deleteCommand) {
  try {
  deleteImage();
  } catch(RecordStoreException e) {
  System.out.println(e);
  }
  }
}
}

}
