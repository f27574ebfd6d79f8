/*
 * Shows a full-screen splash with a random white star field, a centered logo, a title and a
 * footer, then returns to the given screen. The constructor prepares everything and makes itself
 * current, and each showing schedules a three-second timer. A key press, a pointer press or the
 * timer all lead to dismiss, which switches back and drops the timer and logo.
 */
package com.obdavia;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {	
	private Image logoImage;
	private Display display;
	private Displayable returnScreen;
	/**
	 * Set to null by dismiss, and a null timer marks the splash as already dismissed.
	 */
	private Timer timer = new Timer();
	private int screenWidth, screenHeight;
	private Font titleFont = 
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font footerFont =
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	private int dotCount;
	private int dotX[], dotY[];
	private Random random;
	
	
	public SplashCanvas(Display display, Displayable returnScreen) {
		try {
			// On failure the logo stays null and paint skips it.
			this.logoImage = Image.createImage("/res/worldcam_sm.png");
		} catch (IOException e) {
			System.out.println(e);
		}
		this.display = display;
		this.returnScreen = returnScreen;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();

		random = new Random();

		// random star field: one dot per 1000 pixels
		this.dotCount = screenWidth * screenHeight / 1000;
		dotX = new int[dotCount];
		dotY = new int[dotCount];
		
		for (int i=0; i<dotCount; i++) {
			// Each coordinate is made non-negative and then reduced modulo the screen size, so it
			// falls inside the canvas.
			dotX[i] = random.nextInt();
			dotX[i] = Math.abs(dotX[i]);
			dotX[i] = dotX[i] % screenWidth;
			
			dotY[i] = random.nextInt();
			dotY[i] = Math.abs(dotY[i]);
			dotY[i] = dotY[i] % screenHeight;
		}
		
		// Becoming current leads to showNotify, which starts the dismiss timer.
		display.setCurrent(this);
	}
	
	protected void keyPressed(int keyCode) {
		dismiss();
	}

	protected void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		for (int i=0; i<dotCount; i++) {
			// A line with equal start and end points draws a single pixel for each star.
			graphics.drawLine(dotX[i], dotY[i], dotX[i], dotY[i]);
		}
		graphics.setFont(titleFont);
		if (logoImage != null)
			graphics.drawImage(logoImage, 
					             screenWidth/2, screenHeight/2, 
					             Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawString("WorldCam Viewer", 
				                screenWidth/2, 1, 
				                Graphics.HCENTER | Graphics.TOP);
		graphics.setFont(footerFont);
		graphics.drawString("Acme Apps \u00A9 2004", 
				                screenWidth/2, screenHeight-1, 
				                Graphics.HCENTER | Graphics.BOTTOM);

	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}
	
	protected void showNotify() {
		// The task runs on the timer's own thread, which is why dismiss is synchronized against
		// key and pointer calls.
		timer.schedule(new TimerTask() {
			public void run() {
				dismiss();
			}
		}, 3000);
	}
	
	/**
	 * Key, pointer and the three-second timer can all call this; only the first call, which finds
	 * the timer still set, acts.
	 */
	private synchronized void dismiss() {
		if (timer == null)
			return;
		timer.cancel();
		display.setCurrent(returnScreen);
		logoImage = null;
		timer = null;	
	}
}
