/*
 * Shows one webcam image on a canvas. The image is downloaded on a background thread, either
 * through a resizing servlet (source mode 0) or straight from the camera host. load, Refresh and
 * QuickStream each start an ImageLoader whose run loop opens the HTTP connection, reads the body
 * into imageData, decodes it into image and repaints, with progress shown in a one-line status
 * bar. The UI thread and the loader share image, imageData, progress, statusText, loading and the
 * loadThread reference. A loader that finds loadThread no longer points to it ends its loop
 * without touching loading or the deferred save. From the command menu the shown image can also be
 * saved to a record store or added to the favorites.
 */
package com.obdavia;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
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
import javax.microedition.rms.RecordStoreFullException;

public class WebcamCanvas extends Canvas implements CommandListener {

    String address;
    boolean firstRun = true;
    /**
     * Set true at the start of every pass and cleared only by the loader that is still current;
     * commandAction reads it to decide whether Save must wait.
     */
    boolean loading = false;
    /**
     * Set by Save while a download runs; the current loader calls saveImage and clears it when its
     * pass ends.
     */
    boolean saveWhenLoaded=false;
    boolean fromFavorites;
    WorldCam app;
    /**
     * Mode 0 fetches through the resizing servlet with the URL encoded; any other value fetches
     * directly, and only mode 1 also scales the decoded image on the device.
     */
    int sourceMode;
    int fontHeight;
    Display display;

    long startTime = 0;
    /**
     * Screen that Back returns to; the loader's error alerts are also shown in front of it.
     */
    Displayable returnScreen;
    /**
     * Format name sent to the resizing servlet as its type parameter; setImageType changes it.
     */
    String imageType = "png";
    String cameraName;
    String accessCode;
    /**
     * Left-hand status bar text: "Connecting..." and "Loading..." during a pass, then the camera
     * name once an image has decoded.
     */
    String statusText = "Connecting...";
    /**
     * Raw bytes of the last download, which saveImage stores as they are; null from the start of
     * each pass until the body has been read.
     */
    byte[] imageData;
    Image image;
    /**
     * When true, the next paint blanks the image area with a wait message and then clears the
     * flag, so the blanking happens once per request.
     */
    boolean showWaiting = true;
    Thread loader;
    /**
     * The loader whose results count; once this reference is replaced, the old loader leaves its
     * loop after its current pass.
     */
    ImageLoader loadThread;
    Command refreshCommand;
    Command backCommand;
    Command saveCommand;
    Command addFavoriteCommand;
    Command quickStreamCommand;
    /**
     * Percentage drawn at the right of the status bar: 5 per chunk when the length is known, 1 per
     * 512-byte read otherwise, and set to 100 at the end.
     */
    int progress;
    int canvasWidth;
    /**
     * Canvas height minus one text line kept for the status bar; it is sent to the servlet as the
     * target height and used to centre the image.
     */
    int imageAreaHeight;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private AlertDisplayer alertDisplayer;
    /**
     * Measures the canvas once, so every later request and paint uses the same sizes. For example,
     * a 176 by 208 canvas with a 14-pixel font gives an image area of 176 by 194. All commands
     * share priority 2 and are handled by commandAction on this canvas.
     */
    public WebcamCanvas(final WorldCam app) {

        fontHeight = font.getHeight(); 
        canvasWidth = this.getWidth();
        imageAreaHeight = this.getHeight() - fontHeight;
        this.app = app;

        
        
        // Display.getDisplay takes the MIDlet, so app is the running MIDlet; all alerts and screen
        // switches go through this display.
        display = Display.getDisplay(this.app);
        alertDisplayer = new AlertDisplayer(display);
        refreshCommand = new Command("Refresh", Command.ITEM, 2);
        quickStreamCommand = new Command("QuickStream", Command.ITEM, 2);
        saveCommand = new Command("Save Image", Command.ITEM, 2);
        addFavoriteCommand = new Command("Add to Favorites", Command.ITEM, 2);
        backCommand = new Command("Back", Command.BACK, 2);

        this.addCommand(backCommand);
        this.addCommand(refreshCommand);
        this.addCommand(quickStreamCommand);
        this.addCommand(saveCommand);
        this.addCommand(addFavoriteCommand);
        this.setCommandListener(this);

    }

    public void setCameraName(String displayName) {
        this.cameraName = displayName;
    }

    /**
     * Maps 0 to png and 1 to jpg; any other value leaves the previous type, which is png by
     * default.
     */
    public void setImageType(int type) {
        System.out.println(type);
        switch (type) {
            case 0:
                this.imageType = "png";
                break;
            case 1:
                this.imageType = "jpg";
                break;
        }
        System.out.println(imageType);
    }

    public void setSourceMode(int sourceMode) {
        this.sourceMode = sourceMode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
    
    
    /**
     * Remembers the screen to go back to, builds address, shows the wait screen and starts a
     * one-pass loader. An earlier loader is not cancelled here; it finishes its current pass, then
     * sees loadThread replaced and stops.
     */
    public void load(final String requestUrl,Displayable parent){
        this.returnScreen = parent;
        final String imageUrl;
        // Camera URLs go through the resizer service and are encoded first
         if(this.sourceMode==0)
        {
            imageUrl = UrlEncoder.encode(requestUrl);
        }
        else
        {
            imageUrl = requestUrl;
        }
        image = null;
        showWaiting = true;
        this.repaint();
        // serviceRepaints makes the cleared image and the wait screen paint before the thread
        // starts, so the previous camera's picture is covered first.
        this.serviceRepaints();
        
        address = imageUrl;
        // With retries at 1 the do-while runs once, because the decrement at the end of the pass
        // brings it to zero.
        loadThread = new ImageLoader(1) 
        {
            public void run() 
            {

                int index;

                System.out.println("running " + running);
                if (running) {
                    do {
                        System.out.println("abort " + cancelled);
                        // Sets the display backlight (light 0) to full level at the start of each
                        // pass.
                        DeviceControl.setLights(0, 100);
                        statusText = "Connecting...";
                        progress = 0;
                        index = 0;
                        repaint();
                        serviceRepaints();
                        loading = true;
                        // Old picture and bytes are dropped before the request, so paint has no
                        // image to draw while this pass runs.
                        image = null;
                        imageData = null;
                        // Resets the cancel flag for the new pass; cancel checks further down read
                        // only what is set after this point.
                        cancelled = false;

                        try 
                        {
                            if (sourceMode == 0) {
                                // The servlet receives the encoded URL plus the canvas width,
                                // image area height, image type and access code as query
                                // parameters, so the image it returns is already sized for this
                                // screen.
                                c = (HttpConnection) Connector.open("http://images.camservice.example/servlet/ImageResizer?url=" + address + "&width=" + canvasWidth + "&height=" + imageAreaHeight + "&type=" + imageType + "&regcode=" + accessCode);
                            }
                            else 
                            {
                                c = (HttpConnection) Connector.open("http://" + address);
                            }
                           // A cancel that arrived while the connection was opening takes effect
                           // before any request is sent; the bare Exception lands in the last
                           // catch, which ends the loop without an alert.
                           if (cancelled) {
                                throw new Exception();
                            }
                            // Asks the server to close the connection after this one response.
                            c.setRequestProperty("Connection", "close");
                            // getResponseCode sends the request and blocks until the status line
                            // arrives.
                            int r = c.getResponseCode();
                            System.out.println("response:" + r);

                            // Any status other than 200 shows an alert in front of returnScreen,
                            // with its own message for 401. Nothing is thrown, so the loop still
                            // counts the pass and a multi-pass loader tries again.
                            if (r != c.HTTP_OK) 
                            {
                                System.out.println("problem");
                                Alert alert = new Alert("Error", "Webcam not available", null, AlertType.ERROR);
                                if(r==HttpConnection.HTTP_UNAUTHORIZED)
                                {
                                   alert.setTitle("Unauthorized");
                                   alert.setString("Check Access Code");
                                }
                                alertDisplayer.show(alert,returnScreen);
                            }
                            else 
                            {
                                statusText = "Loading...";
                                // getLength returns -1 when the server sends no Content-Length;
                                // the else branch below then reads until the end of the stream.
                                int len = (int) ((ContentConnection) c).getLength();
                                System.out.println("Length: " + ((ContentConnection) c).getLength());

                                if (len != -1) {
                                    // Read in 20 equal chunks so the progress rises by 5% per chunk
                                    byte[] buf = new byte[len / 20];
                                    dis = new DataInputStream(((InputConnection) c).openInputStream());
                                    imageData = new byte[len];
                                    // The body is read as len/20-byte chunks plus the len%20 bytes
                                    // left over. For len 1005 that is 50-byte chunks and a
                                    // remainder of 5: the loop reads bytes 0 to 999 in 20 chunks,
                                    // and progress reaches 100 before the last 5 bytes go into
                                    // positions 1000 to 1004.
                                    int chunks = len % 20;
                                    len = len - chunks;
                                    for (int n = 0; n < len; n += buf.length) {
                                        // Checked before every chunk, so Refresh, QuickStream or
                                        // Back stop a download within one chunk.
                                        if (cancelled) {
                                            throw new Exception();
                                        }
                                        // readFully blocks until the whole chunk has arrived, or
                                        // throws EOFException, an IOException, if the stream ends
                                        // first; the pass then ends with the error alert.
                                        dis.readFully(buf);
                                        System.arraycopy(buf, 0, imageData, n, buf.length);
                                        progress += 5;
                                        repaint();
                                        serviceRepaints();
                                    }
                                    if (chunks > 0) {
                                        byte[] endBuf = new byte[chunks];
                                        dis.readFully(endBuf);
                                        System.arraycopy(endBuf, 0, imageData, len, endBuf.length);
                                    }
                                    progress = 100;
                                } else {
                                    // Without a known length the body grows in a
                                    // ByteArrayOutputStream 512 bytes at a time, until read
                                    // returns -1 at the end of the stream.
                                    dis = new DataInputStream(((InputConnection) c).openInputStream());
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                                    byte[] buf = new byte[512];
                                    int bytesRead = dis.read(buf, 0, buf.length);
                                    while (bytesRead >= 0) {
                                        if (cancelled) {
                                            throw new Exception();
                                        }
                                        baos.write(buf, 0, bytesRead);
                                        // Counts reads, not bytes, because the total is unknown.
                                        progress++;
                                        repaint();
                                        serviceRepaints();
                                        bytesRead = dis.read(buf, 0, buf.length);
                                    }
                                    progress = 100;
                                    // toByteArray gives an array of exactly the bytes received,
                                    // which createImage and saveImage then use in full.
                                    imageData = baos.toByteArray();
                                    baos = null;
                                }

                                if (imageData != null) {
                                    try
                                    {
                                        // createImage throws IllegalArgumentException for data it
                                        // cannot decode. That exception, and an OutOfMemoryError,
                                        // are logged and rethrown to the outer handlers, which
                                        // stop the loop and show an alert.
                                        image = Image.createImage(imageData, 0, imageData.length);
                                        if(sourceMode==1)
                                        {
                                           // A direct fetch arrives at the camera's own size and
                                           // is scaled here to the image area; a servlet image
                                           // already has the requested size.
                                           image = ImageScaler.scale(image, canvasWidth, imageAreaHeight);
                                        }                                            
                                    }
                                    catch(IllegalArgumentException ea)
                                    {
                                        System.out.println(ea);
                                        throw ea;                                       
                                    }
                                    catch(OutOfMemoryError ao)
                                    {
                                        System.out.println(ao);
                                        throw ao;
                                    }
                                    // The camera name replaces the status text only after a
                                    // successful decode, so a failed pass leaves "Loading..."
                                    // showing.
                                    statusText = cameraName;
                                    repaint();
                                    serviceRepaints();

                                }
                            }
                        } catch (IllegalArgumentException e2) {
                            // A failed decode sets retries to zero, so even a QuickStream loader
                            // makes no further passes.
                            System.out.println(e2);
                            retries = 0;
                            loader = null;
                            Alert alert = new Alert("Bad Format", "Format not supported", null, AlertType.ERROR);
                            alertDisplayer.show(alert,returnScreen);
                        } catch (InterruptedIOException e1) {
                            // InterruptedIOException is a subclass of IOException, so it must be
                            // caught first to get the Canceled alert instead of the generic one.
                            System.out.println(e1);
                            retries = 0;
                            Alert alert = new Alert("Canceled", "Canceled", null, AlertType.ERROR);
                            alertDisplayer.show(alert,returnScreen);
                        } catch (IOException e1) {
                            System.out.println("shit: " + e1);
                            // Any other I/O failure ends the loop and shows the exception's
                            // message as the alert text.
                            retries = 0;
                            loader = null;
                            Alert alert = new Alert("Error", e1.getMessage(), null, AlertType.ERROR);
                            alertDisplayer.show(alert,returnScreen);
                        } catch (OutOfMemoryError e) {
                            System.out.println("ome2:" + e);
                            retries = 0;
                            loader = null;
                            try 
                            {
                               // Stream and connection are closed here, before the alert is built,
                               // to release their buffers; the finally block then closes them
                               // again and clears the fields.
                               if (dis != null) 
                                {
                                    dis.close();
                                }
                                if (c != null) {
                                    c.close();
                                }
                            } catch (IOException ex) {
                                System.out.println("Can't Close Connection");
                            }
                            Alert alert = new Alert("Error", "Not Enough Memory", null, AlertType.ERROR);
                            // Makes the next paint blank the image area.
                            showWaiting = true;
                            alertDisplayer.show(alert,returnScreen);
                        } catch (Exception e) {
                            // Reached through the bare Exception thrown by the cancel checks, and
                            // by any other runtime failure; the loop ends without an alert of its
                            // own.
                            System.out.println(e);
                            retries = 0;
                            loader = null;

                        } // catch all
                        finally {
                            // Runs after every outcome, success included, and closes and clears
                            // the stream and connection so the next pass opens a fresh one.
                            System.out.println("finally");
                            cancelled = false;
                            try {
                                if (dis != null) {
                                    dis.close();
                                    dis = null;
                                }
                                if (c != null) {
                                    c.close();
                                    c = null;
                                }
                            } catch (IOException ex) {
                                System.out.println("Can't Close");
                            }
                        }
                        cancelled = false;
                        // a loader that Refresh or QuickStream has replaced leaves the rest to the new one
                        if (loadThread != this)
                            break;
                        // Only the current loader clears loading, so a replaced loader cannot mark
                        // a newer download as finished.
                        loading = false;
                        if(saveWhenLoaded==true)
                        {
                            // A Save pressed during the download is carried out here, after the
                            // pass has ended.
                            saveImage();
                            saveWhenLoaded=false;
                        }
                        // load's loader stops here after its single pass; QuickStream's loader
                        // starts at 3 and runs up to three passes unless a handler sets retries to
                        // zero.
                        retries--;
                    } while (retries > 0);

                }

            }

        };

        loadThread.start();
    }
    

    /**
     * Keeps exactly one saved image. It deletes the "image" store, creates it again and adds three
     * records in order: camera name, save time as a decimal millisecond string, and the raw image
     * bytes. Because the store is new, these records get IDs 1, 2 and 3. All result alerts use
     * setCurrent without a next screen, so the display returns to this canvas afterwards.
     */
    public void saveImage() 
    {
        // Nothing is stored before a download has produced bytes.
        if (imageData == null)
        {
            return;
        }
        byte[] name = cameraName.getBytes();
        String time = Long.toString(new Date().getTime());
        System.out.println(time);
        byte[] byteTime = time.getBytes();
        
        RecordStore rs = null;

        try 
        {            
            // When no image has been saved yet, deleteRecordStore throws
            // RecordStoreNotFoundException, a RecordStoreException, which is only logged.
            RecordStore.deleteRecordStore("image");                                   
        } 
        catch (RecordStoreException e) 
        {
            System.out.println("no record store to delete");
        }
        try 
        {
           
            System.out.println(imageData.length);
            // The second argument creates the store, since it was just deleted.
            rs = RecordStore.openRecordStore("image", true);
                    
            rs.getSizeAvailable();
            
            rs.addRecord(name, 0, name.length);
            rs.addRecord(byteTime, 0, byteTime.length);
            rs.addRecord(imageData, 0, imageData.length);
            Alert alert = new Alert("Success", "Image Saved", null, AlertType.CONFIRMATION);
            display.setCurrent(alert);
            
        } 
        catch (RecordStoreFullException e3) 
        {
            // RecordStoreFullException is caught before its superclass so that a lack of space
            // gets its own message.
            Alert alert = new Alert("Error", "Not enough storage available.", null, AlertType.ERROR);
            display.setCurrent(alert);
        }        
        catch (RecordStoreException e) 
        {
            System.out.println("shit: " + e);
            Alert alert = new Alert("Error", "Image Not Saved", null, AlertType.ERROR);
            display.setCurrent(alert);
        } 
        finally 
        {
            System.out.println("finally");
            try 
            {
                // Closed in finally, so the store is released even after a failed addRecord.
                if (rs != null) 
                {
                    rs.closeRecordStore();
                }
            } 
            catch (RecordStoreException e1) 
            {
                System.out.println("can't close");
            }
        }
    
    }

    /**
     * Draws three layers in order: the optional wait screen, the image centred below the status
     * bar, and the status bar itself. The loader triggers it through repaint and serviceRepaints,
     * and the system may call it at any time.
     */
    public void paint(Graphics g) 
    {
        if (showWaiting) 
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, fontHeight, canvasWidth, imageAreaHeight);
            g.setColor(255, 255, 255);
            g.drawString("Please Wait", (canvasWidth) / 2, (imageAreaHeight) / 2, Graphics.TOP|Graphics.HCENTER );
            showWaiting = false;
        }
        if (image != null) 
        {
            // The centre is pushed down by fontHeight so the image sits in the middle of the area
            // under the status bar; for a 194-pixel area and a 14-pixel font it is centred at y
            // 111.
            g.drawImage(image, (canvasWidth) / 2, (imageAreaHeight) / 2 + fontHeight, Graphics.VCENTER | Graphics.HCENTER);                       
        }

        // From here on the clip limits drawing to the top fontHeight rows, so status text cannot
        // spill into the image.
        g.setClip(0, 0, canvasWidth, fontHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, fontHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        g.drawString(statusText, 1, 1, Graphics.TOP | Graphics.LEFT);
        // Right-anchored one pixel from the edge, so the percentage stays aligned as its digit
        // count changes.
        g.drawString(progress + "%", canvasWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
        
    }
    public void addFavorite()
    {
         try 
            {
                RecordStore fav = RecordStore.openRecordStore("favorites", true);
                byte[] newFav = (cameraName + "|" + "http://" + app.getUrl(cameraName)).getBytes();
                fav.addRecord(newFav, 0, newFav.length);
                // The store is closed before the in-memory list and the alert are updated.
                fav.closeRecordStore();
                app.favoritesList.addFavorite(cameraName, "http://" + app.getUrl(cameraName));
                Alert alert = new Alert("Successful", "Favorite Added", null, AlertType.CONFIRMATION);
                display.setCurrent(alert);
                
            } 
            catch (RecordStoreException e) 
            {
                System.out.println("shit: " + e);
                Alert alert = new Alert("Error", "Favorite Not Added", null, AlertType.ERROR);
                display.setCurrent(alert);
            }        
    
    
    }

    /**
     * Acts only on commands from this canvas. Refresh and QuickStream replace loadThread with a
     * new loader whose body matches load's; the old loader is flagged and stops at its next check.
     * Save and Add to Favorites run on the UI thread.
     */
    public void commandAction(Command c, Displayable d) 
    {
        if (d == this) 
        {
            if (c == backCommand) 
            {
                System.out.println("back/stop");
                // Only a live loader is cancelled, but retries is zeroed in any case so that a
                // loader between passes starts no new one.
                if (loadThread.isAlive()) {

                    loadThread.cancel();
                }
                loadThread.retries = 0;
                // Drops picture and bytes and sets showWaiting, so the canvas starts with the wait
                // screen the next time it is shown.
                image = null;
                imageData = null;
                showWaiting = true;
                display.setCurrent(returnScreen);
            } 
            else if (c == refreshCommand) 
            {
                System.out.println("refresh");
                // the running loader stops at its next check and makes no more passes
                loadThread.cancelled = true;
                loadThread.retries = 0;

                // One-pass loader; it reuses address, sourceMode, accessCode and returnScreen from
                // the last load call, so it fetches the same camera again.
                loadThread = new ImageLoader(1) 
                {
                    public void run() 
                    {

                        int index;

                        System.out.println("running " + running);
                        if (running) {
                            do {
                                System.out.println("abort " + cancelled);
                                // Each refresh pass also raises the backlight to full.
                                DeviceControl.setLights(0, 100);
                                statusText = "Connecting...";
                                progress = 0;
                                index = 0;
                                repaint();
                                serviceRepaints();
                                loading = true;
                                image = null;
                                imageData = null;
                                // Cleared at the start of the pass; a Refresh pressed again after
                                // this point is seen at the next check.
                                cancelled = false;

                                try {
                                    if (sourceMode == 0) {
                                        // Same resizer request as load's, built from the current
                                        // imageType and canvas sizes.
                                        c = (HttpConnection) Connector.open("http://images.camservice.example/servlet/ImageResizer?url=" + address + "&width=" + canvasWidth + "&height=" + imageAreaHeight + "&type=" + imageType + "&regcode=" + accessCode);
                                    } else {
                                        c = (HttpConnection) Connector.open("http://" + address);
                                    }

                                    // A cancel while the connection was opening is honoured here
                                    // and ends the pass through the final catch, without an alert.
                                    if (cancelled) {
                                        throw new Exception();
                                    }
                                    c.setRequestProperty("Connection", "close");
                                    int r = c.getResponseCode();
                                    System.out.println("response:" + r);

                                    // A non-200 answer shows an alert in front of returnScreen,
                                    // and 401 asks for the access code.
                                    if (r != c.HTTP_OK) {
                                        System.out.println("problem");
                                        Alert alert = new Alert("Error", "Webcam not available", null, AlertType.ERROR);
                                        if(r==HttpConnection.HTTP_UNAUTHORIZED)
                                        {
                                           alert.setTitle("Unauthorized");
                                           alert.setString("Check Access Code");
                                        }
                                        alertDisplayer.show(alert,returnScreen);
                                    } else {
                                        statusText = "Loading...";
                                        // Length is -1 when the response has no Content-Length
                                        // header.
                                        int len = (int) ((ContentConnection) c).getLength();
                                        System.out.println("Length: " + ((ContentConnection) c).getLength());

                                        if (len != -1) {
                                            // Read in 20 equal chunks so the progress rises by 5% per chunk
                                            byte[] buf = new byte[len / 20];
                                            dis = new DataInputStream(((InputConnection) c).openInputStream());
                                            imageData = new byte[len];
                                            // Bytes left over after 20 equal chunks; for len 47
                                            // the chunks hold 2 bytes each, 40 bytes come from the
                                            // loop, and the last 7 are read separately.
                                            int chunks = len % 20;
                                            len = len - chunks;
                                            for (int n = 0; n < len; n += buf.length) {
                                                // Cancel check before each chunk read.
                                                if (cancelled) {
                                                    throw new Exception();
                                                }
                                                dis.readFully(buf);
                                                System.arraycopy(buf, 0, imageData, n, buf.length);
                                                progress += 5;
                                                repaint();
                                                serviceRepaints();
                                            }
                                            if (chunks > 0) {
                                                byte[] endBuf = new byte[chunks];
                                                dis.readFully(endBuf);
                                                System.arraycopy(endBuf, 0, imageData, len, endBuf.length);
                                            }
                                            progress = 100;
                                        } else {
                                            dis = new DataInputStream(((InputConnection) c).openInputStream());
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                                            byte[] buf = new byte[512];
                                            int bytesRead = dis.read(buf, 0, buf.length);
                                            // Reads until end of stream, one progress point per
                                            // read.
                                            while (bytesRead >= 0) {
                                                if (cancelled) {
                                                    throw new Exception();
                                                }
                                                baos.write(buf, 0, bytesRead);
                                                progress++;
                                                repaint();
                                                serviceRepaints();
                                                bytesRead = dis.read(buf, 0, buf.length);
                                            }
                                            progress = 100;
                                            imageData = baos.toByteArray();
                                            baos = null;
                                        }

                                        if (imageData != null) {

                                            try {
                                                // A decode failure becomes the Bad Format alert
                                                // through the rethrow below.
                                                image = Image.createImage(imageData, 0, imageData.length);
                                                if(sourceMode==1){
                                                 // Scaled on the device only in mode 1.
                                                 image = ImageScaler.scale(image, canvasWidth, imageAreaHeight);
                                                }
                                            }
                                            catch(IllegalArgumentException ea)
                                            {
                                                System.out.println(ea);
                                                throw ea;
                                            }
                                            catch(OutOfMemoryError ao)
                                            {
                                                System.out.println(ao);
                                                throw ao;
                                            }
                                            statusText = cameraName;
                                            repaint();
                                            serviceRepaints();

                                        }
                                    }
                                } catch (IllegalArgumentException e2) {
                                    System.out.println(e2);
                                    // Decode errors end the loop.
                                    retries = 0;
                                    loader = null;
                                    Alert alert = new Alert("Bad Format", "Format not supported", null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (InterruptedIOException e1) {
                                    System.out.println(e1);
                                    // Canceled reads end the loop with their own alert; the
                                    // IOException catch below handles the rest.
                                    retries = 0;
                                    Alert alert = new Alert("Canceled", "Canceled", null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (IOException e1) {
                                    System.out.println("shit: " + e1);
                                    retries = 0;
                                    loader = null;
                                    Alert alert = new Alert("Error", e1.getMessage(), null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (OutOfMemoryError e) {
                                    System.out.println("ome2:" + e);
                                    // Out of memory: closes the stream and connection early, then
                                    // shows the alert.
                                    retries = 0;
                                    loader = null;
                                    try {
                                        if (dis != null) {
                                            dis.close();
                                        }
                                        if (c != null) {
                                            c.close();
                                        }
                                    } catch (IOException ex) {
                                        System.out.println("Can't Close Connection");
                                    }
                                    Alert alert = new Alert("Error", "Not Enough Memory", null, AlertType.ERROR);
                                    showWaiting = true;
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (Exception e) {
                                    System.out.println(e);
                                    retries = 0;
                                    loader = null;

                                } // catch all
                                finally {
                                    System.out.println("finally");
                                    // Clears the cancel flag and closes the stream and connection
                                    // after every outcome.
                                    cancelled = false;
                                    try {
                                        if (dis != null) {
                                            dis.close();
                                            dis = null;
                                        }
                                        if (c != null) {
                                            c.close();
                                            c = null;
                                        }
                                    } catch (IOException ex) {
                                        System.out.println("Can't Close");
                                    }
                                }
                                cancelled = false;
                                if (loadThread != this)
                                    break;
                                // Reached only while this loader is still loadThread.
                                loading = false;
                                if(saveWhenLoaded==true)
                                {
                                    // Carries out a Save pressed during this refresh.
                                    saveImage();
                                    saveWhenLoaded = false;
                                }
                                // retries started at 1, so the refresh ends after one pass.
                                retries--;
                            } while (retries > 0);

                        }

                    }

                };

                loadThread.start();
            } else if (c == quickStreamCommand) {
                System.out.println("quick Stream");
                loadThread.cancelled = true;
                loadThread.retries = 0;

                // Three-pass loader: each pass downloads and shows a fresh image, so the picture
                // updates up to three times. Passes follow each other with no delay, and any error
                // handler ends them by setting retries to zero.
                loadThread = new ImageLoader(3) 
                {
                    public void run() 
                    {

                        int index;

                        System.out.println("running " + running);
                        if (running) {
                            do {
                                System.out.println("abort " + cancelled);
                                // Light 0 is set to level 100 before each pass.
                                DeviceControl.setLights(0, 100);
                                statusText = "Connecting...";
                                progress = 0;
                                index = 0;
                                repaint();
                                serviceRepaints();
                                loading = true;
                                image = null;
                                imageData = null;
                                // Each pass clears the flag; a cancel from a later command is seen
                                // by the checks below.
                                cancelled = false;

                                try 
                                {
                                    if (sourceMode == 0) {
                                        // Each QuickStream pass sends the same resizer request,
                                        // and the server is asked for a new image every time.
                                        c = (HttpConnection) Connector.open("http://images.camservice.example/servlet/ImageResizer?url=" + address + "&width=" + canvasWidth + "&height=" + imageAreaHeight + "&type=" + imageType + "&regcode=" + accessCode);
                                    } else {
                                        c = (HttpConnection) Connector.open("http://" + address);
                                    }

                                    // A cancel during connection setup skips the request.
                                    if (cancelled) {
                                        throw new Exception();
                                    }
                                    c.setRequestProperty("Connection", "close");
                                    int r = c.getResponseCode();
                                    System.out.println("response:" + r);

                                    // A non-200 answer shows the alert but does not touch retries,
                                    // so the remaining passes still run.
                                    if (r != c.HTTP_OK) 
                                    {
                                        System.out.println("problem");
                                        Alert alert = new Alert("Error", "Webcam not available", null, AlertType.ERROR);
                                        if(r==HttpConnection.HTTP_UNAUTHORIZED)
                                        {
                                            alert.setTitle("Unauthorized");
                                            alert.setString("Check Access Code");
                                        }
                                        alertDisplayer.show(alert,returnScreen);
                                    } 
                                    else 
                                    {
                                        statusText = "Loading...";
                                        // The stream is read to its end when this length is -1.
                                        int len = (int) ((ContentConnection) c).getLength();
                                        System.out.println("Length: " + ((ContentConnection) c).getLength());

                                        if (len != -1) {
                                            // Read in 20 equal chunks so the progress rises by 5% per chunk
                                            byte[] buf = new byte[len / 20];
                                            dis = new DataInputStream(((InputConnection) c).openInputStream());
                                            imageData = new byte[len];
                                            // For len 20 the chunks are 1 byte and there is no
                                            // remainder; the loop does 20 reads.
                                            int chunks = len % 20;
                                            len = len - chunks;
                                            for (int n = 0; n < len; n += buf.length) {
                                                // Between chunks the loader stops when cancelled is
                                                // set.
                                                if (cancelled) {
                                                    throw new Exception();
                                                }
                                                dis.readFully(buf);
                                                System.arraycopy(buf, 0, imageData, n, buf.length);
                                                progress += 5;
                                                repaint();
                                                serviceRepaints();
                                            }
                                            if (chunks > 0) {
                                                byte[] endBuf = new byte[chunks];
                                                dis.readFully(endBuf);
                                                System.arraycopy(endBuf, 0, imageData, len, endBuf.length);
                                            }
                                            progress = 100;
                                        } 
                                        else 
                                        {
                                            dis = new DataInputStream(((InputConnection) c).openInputStream());
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                                            byte[] buf = new byte[512];
                                            int bytesRead = dis.read(buf, 0, buf.length);
                                            // Unknown length: read 512 bytes at a time until -1.
                                            while (bytesRead >= 0) 
                                            {
                                                if (cancelled) {
                                                    throw new Exception();
                                                }
                                                baos.write(buf, 0, bytesRead);
                                                progress++;
                                                repaint();
                                                serviceRepaints();
                                                bytesRead = dis.read(buf, 0, buf.length);
                                            }
                                            progress = 100;
                                            imageData = baos.toByteArray();
                                            baos = null;
                                        }

                                        if (imageData != null) 
                                        {

                                            try 
                                            {
                                                // Invalid data throws IllegalArgumentException,
                                                // which leads to the Bad Format alert.
                                                image = Image.createImage(imageData, 0, imageData.length);
                                                if(sourceMode==1){
                                                 // Direct images are scaled to the image area.
                                                 image = ImageScaler.scale(image, canvasWidth, imageAreaHeight);
                                                }
                                            }
                                            catch(IllegalArgumentException ea)
                                            {
                                                System.out.println(ea);
                                                throw ea;
                                            }
                                            catch(OutOfMemoryError ao)
                                            {
                                                System.out.println(ao);
                                                throw ao;
                                            }
                                            // Each successful pass shows the camera name again
                                            // after the "Connecting..." and "Loading..." states.
                                            statusText = cameraName;
                                            repaint();
                                            serviceRepaints();

                                        }
                                    }
                                } catch (IllegalArgumentException e2) {
                                    System.out.println(e2);
                                    // A decode error stops all remaining passes.
                                    retries = 0;
                                    loader = null;
                                    Alert alert = new Alert("Bad Format", "Format not supported", null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (InterruptedIOException e1) {
                                    System.out.println(e1);
                                    // Canceled: no further passes.
                                    retries = 0;
                                    Alert alert = new Alert("Canceled", "Canceled", null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (IOException e1) {
                                    System.out.println("shit: " + e1);
                                    retries = 0;
                                    // Any other I/O error also stops the remaining passes.
                                    loader = null;
                                    Alert alert = new Alert("Error", e1.getMessage(), null, AlertType.ERROR);
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (OutOfMemoryError e) {
                                    System.out.println("ome2:" + e);
                                    retries = 0;
                                    // Memory errors stop the passes after closing the stream and
                                    // connection.
                                    loader = null;
                                    try {
                                        if (dis != null) {
                                            dis.close();
                                        }
                                        if (c != null) {
                                            c.close();
                                        }
                                    } catch (IOException ex) {
                                        System.out.println("Can't Close Connection");
                                    }
                                    Alert alert = new Alert("Error", "Not Enough Memory", null, AlertType.ERROR);
                                    showWaiting = true;
                                    alertDisplayer.show(alert,returnScreen);
                                } catch (Exception e) {
                                    System.out.println(e);
                                    // Cancel exits and other runtime failures stop the passes
                                    // silently.
                                    retries = 0;
                                    loader = null;

                                } // catch all
                                finally {
                                    System.out.println("finally");
                                    // Cleanup runs for every outcome of a pass.
                                    cancelled = false;
                                    try {
                                        if (dis != null) {
                                            dis.close();
                                            dis = null;
                                        }
                                        if (c != null) {
                                            c.close();
                                            c = null;
                                        }
                                    } catch (IOException ex) {
                                        System.out.println("Can't Close");
                                    }
                                }
                                cancelled = false;
                                if (loadThread != this)
                                    break;
                                // Only the current loader marks loading as finished.
                                loading = false;
                                if(saveWhenLoaded==true)
                                {
                                    // A save requested during QuickStream runs after the pass in
                                    // which it was pressed, and saves that pass's image.
                                    saveImage();
                                    saveWhenLoaded = false;
                                }
                                // Counts down from 3, one pass at a time.
                                retries--;
                            } while (retries > 0);

                        }

                    }

                };
                loadThread.start();
            }else if (c == saveCommand) 
            {
                System.out.println("save command");
                // loading is written by the loader thread; while it is true the save is deferred
                // to the end of the pass, otherwise the current imageData is saved at once.
                if(loading)
                {
                    saveWhenLoaded = true;
                }
                else
                {
                    saveImage();
                }
            }
            else if (c == addFavoriteCommand) 
            {
                System.out.println("addfav command");
               
                // Duplicates are matched by camera name only.
                if(app.favoritesList.hasFavorite(cameraName))
                {
                    Alert alert = new Alert("Duplicate Name", "Favorite already exists", null, AlertType.ERROR);
                    display.setCurrent(alert);
                }
                else
                {
                    addFavorite();
                }
            }
        }
    }

    // Download thread state; cancel() stops the current read, retries counts the passes left
    class ImageLoader extends Thread
    {
        boolean running = true;
        /**
         * Each loader holds its own connection and stream, so cancel() closes only this loader's
         * stream.
         */
        HttpConnection c = null;
        DataInputStream dis = null;
        /**
         * Passes left; run decrements it after each pass, and the error handlers and commandAction
         * set it to zero.
         */
        int retries;
        /**
         * Set from the UI thread and read by run between chunks; run clears it at the start of
         * each pass and in finally.
         */
        boolean cancelled = false;

        ImageLoader(int retries)
        {
            this.retries = retries;
        }

        /**
         * Sets the flag, then closes the stream the loader reads from; the loader also sees the
         * flag at its next check.
         */
        public void cancel() 
        {
            try 
            {
                cancelled = true;
                if (dis != null) 
                {
                    dis.close();
                }
                dis = null;

            } 
            catch (IOException ce) 
            {
                System.out.println("canceled");
                Alert alert = new Alert("Canceled", "User Canceled", null, AlertType.ERROR);
                // Uses the one-argument show, unlike the loader's alerts, which also pass
                // returnScreen.
                alertDisplayer.show(alert);
            }

        }
    }
}
