/*
 * Builds a Phone with false and checks that the app's main menu holds exactly six entries, each
 * matching the expected label at the same position.
 */
package com.obdavia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class WorldCamTest {

    @Test
    public void startsOnTheSplashThenShowsTheMainMenu() throws Exception {
        Phone phone = new Phone(false);
        List menu = phone.app.mainMenu;
        assertEquals(6, menu.size());
        String[] entries = { "WorldCams", "Update", "Favorites", "Saved Image", "Settings", "Help" };
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }
}
