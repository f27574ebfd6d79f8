package com.obdavia;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the VservManager class of the ad SDK (not rebuilt here). It shows no ad: at start
 * it lets the app run its own set-up at once, at end it destroys the MIDlet.
 */
public class VservManager {

    static boolean startMainApp;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((WorldCam) midlet).constructorMainApp();
        ((WorldCam) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
