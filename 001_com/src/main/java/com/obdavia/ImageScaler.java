/*
 * Resizes an image by nearest-neighbour sampling in two passes: columns to width w, then rows of
 * that result to height h.
 */
package com.obdavia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScaler {
	  public static Image scale(Image src, int w, int h) {
	    int srcWidth = src.getWidth();
	    int srcHeight = src.getHeight();
	    Image tmp = Image.createImage(w, srcHeight);
	    Graphics g = tmp.getGraphics();
	    // Source step per output column in 16.16 fixed point, starting half a step in; shrinking
	    // width 200 to 100 gives ratio 131072, picking source columns 1, 3, 5.
	    int ratio = (srcWidth << 16) / w;
	    int pos = ratio / 2;         
	    for (int x = 0; x < w; x++) {
	      g.setClip(x, 0, 1, srcHeight);
	      g.drawImage(src, x - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);
	      pos += ratio;    
	    }  
	    Image resizedImage = Image.createImage(w, h);
	    g = resizedImage.getGraphics(); 
	    ratio = (srcHeight << 16) / h;
	    pos = ratio / 2;
	    for (int y = 0; y < h; y++) {
	      g.setClip(0, y, w, 1);
	      g.drawImage(tmp, 0, y - (pos >> 16), Graphics.LEFT | Graphics.TOP);
	      pos += ratio;
	    }   
	    return resizedImage;  
	  }

}
