/*
 * Drives the favorites screens through the Phone helper and checks two things after each step: the
 * names the favorites list shows and the raw records of the "favorites" store, each kept as name
 * and URL joined by a bar. Nearly every test starts with Phone(false), so stores left by earlier
 * tests are dropped. The last test starts a second time with Phone(true) to read the records back.
 * A refused entry is checked by its alert title and text, after which the form it came from must
 * be shown again.
 */
package com.obdavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** Favorites: viewed, added, edited and deleted, kept across starts. */
public class FavoritesTest {

    /**
     * Starts with empty record stores and adds each name and URL pair with New; addFavorites waits
     * for the list after each pair, so the favorites list is shown on return.
     */
    private Phone favorites(String... namesAndUrls) throws Exception {
        Phone phone = new Phone(false);
        phone.addFavorites(namesAndUrls);
        return phone;
    }

    /**
     * Edit acts on the list's selection, so the entry is selected by index first; the form is
     * returned once it is the shown screen.
     */
    private EditFavoriteForm edit(Phone phone, int index) throws Exception {
        phone.app.favoritesList.setSelectedIndex(index, true);
        phone.press(phone.app.favoritesList, "Edit");
        return (EditFavoriteForm) phone.await(EditFavoriteForm.class);
    }

    @Test
    public void newFavoriteIsStoredAndListed() throws Exception {
        Phone phone = favorites("Home", "http://home.example/cam.jpg");
        // The list shows only the name, while the record keeps both name and URL.
        assertEquals(Arrays.asList("Home"), Phone.entries(phone.app.favoritesList));
        assertEquals(Arrays.asList("Home|http://home.example/cam.jpg"), Phone.records("favorites"));
    }

    @Test
    public void newFavoriteRefusesEmptyFieldsAndDuplicates() throws Exception {
        Phone phone = favorites("Home", "http://home.example/cam.jpg");
        String[][] refused = { { "", "http://a.example/a.png", "Empty Name" }, { "A", "http://", "Empty Name" },
                { "A", "", "Empty Name" }, { "Home", "http://b.example/b.png", "Duplicate Name" } };
        for (String[] r : refused) {
            phone.newFavorite(r[0], r[1]);
            phone.alert(r[2]);
            // After each refusal the add form is back on screen, and Cancel leaves it so the next
            // round can press New again.
            phone.press((AddFavoriteForm) phone.await(AddFavoriteForm.class), "Cancel");
        }
        // No refused entry reached the store: only the first record is there.
        assertEquals(Arrays.asList("Home|http://home.example/cam.jpg"), Phone.records("favorites"));
    }

    @Test
    public void viewOpensTheWebcamAndBackReturnsToFavorites() throws Exception {
        Phone phone = new Phone(false);
        // No access code, JPG and server type 1, the direct connection, so the viewer fetches the
        // webcam URL itself.
        phone.settings("", 0, 1);
        phone.addFavorites("Home", "http://home.example/cam.jpg");
        phone.pick(phone.app.favoritesList, "Home");
        phone.loaded("Home");
        assertEquals("home.example/cam.jpg", phone.app.viewer.address);
        phone.press(phone.app.viewer, "Back");
        phone.await(phone.app.favoritesList);
    }

    @Test
    public void viewWithoutHttpIsABadUrl() throws Exception {
        Phone phone = favorites("Ftp", "ftp://files.example/cam.jpg");
        phone.press(phone.app.favoritesList, "View");
        // An ftp URL is accepted as a favorite, but View refuses it and the list comes back.
        assertEquals("URL must start with http://", phone.alert("Bad URL"));
        phone.await(phone.app.favoritesList);
    }

    @Test
    public void editRewritesTheRecordAndTheEntry() throws Exception {
        Phone phone = favorites("Home", "http://home.example/cam.jpg", "Work", "http://work.example/cam.png");
        // Index 1 is Work, the second entry, and the form opens filled with its current values.
        EditFavoriteForm form = edit(phone, 1);
        assertEquals("Work", form.nameField.getString());
        form.nameField.setString("Office");
        form.urlField.setString("http://office.example/cam.png");
        phone.press(form, "OK");
        phone.await(phone.app.favoritesList);
        // The entry keeps its place and its record is rewritten in place, not appended.
        assertEquals(Arrays.asList("Home", "Office"), Phone.entries(phone.app.favoritesList));
        assertEquals(Arrays.asList("Home|http://home.example/cam.jpg", "Office|http://office.example/cam.png"),
                Phone.records("favorites"));
    }

    @Test
    public void editRefusesAnEmptyFieldOrAnotherFavoritesName() throws Exception {
        Phone phone = favorites("Home", "http://home.example/cam.jpg", "Work", "http://work.example/cam.png");
        EditFavoriteForm form = edit(phone, 1);
        form.urlField.setString("http://");
        phone.press(form, "OK");
        assertEquals("Enter Name & URL", phone.alert("Empty Name"));
        assertSame(form, phone.await(form));
        // Home belongs to the other favorite, so the name is refused even with a new URL.
        form.nameField.setString("Home");
        form.urlField.setString("http://work.example/new.png");
        phone.press(form, "OK");
        assertEquals("Name must be unique", phone.alert("Duplicate Name"));
        assertSame(form, phone.await(form));
        // Neither refusal changed a record.
        assertEquals(Arrays.asList("Home|http://home.example/cam.jpg", "Work|http://work.example/cam.png"),
                Phone.records("favorites"));
        // its own name is no duplicate: only the URL changes
        form.nameField.setString("Work");
        phone.press(form, "OK");
        phone.await(phone.app.favoritesList);
        assertEquals(Arrays.asList("Home|http://home.example/cam.jpg", "Work|http://work.example/new.png"),
                Phone.records("favorites"));
    }

    @Test
    public void editAndDeleteTouchOnlyTheirOwnRecord() throws Exception {
        // each record's text is found, case folded, inside the other one's
        Phone phone = favorites("home", "http://cam.example/a.png", "Home", "http://cam.example/a.png",
                "MyHome", "http://cam.example/a.png");
        // Index 1 is Home, the second record; after its edit, index 0, home, is deleted, and the
        // expected records show that only the selected favorite changed each time.
        EditFavoriteForm form = edit(phone, 1);
        form.urlField.setString("http://cam.example/b.png");
        phone.press(form, "OK");
        phone.await(phone.app.favoritesList);
        phone.app.favoritesList.setSelectedIndex(0, true);
        phone.press(phone.app.favoritesList, "Delete");
        assertEquals(Arrays.asList("Home", "MyHome"), Phone.entries(phone.app.favoritesList));
        assertEquals(Arrays.asList("Home|http://cam.example/b.png", "MyHome|http://cam.example/a.png"),
                Phone.records("favorites"));
    }

    @Test
    public void renamedFavoriteFreesItsOldName() throws Exception {
        Phone phone = favorites("A", "http://a.example/a.png");
        EditFavoriteForm form = edit(phone, 0);
        form.nameField.setString("B");
        phone.press(form, "OK");
        // Renaming A to B frees the name A, so a new A is accepted and listed after B.
        phone.newFavorite("A", "http://a2.example/a.png");
        phone.await(phone.app.favoritesList);
        assertEquals(Arrays.asList("B", "A"), Phone.entries(phone.app.favoritesList));
    }

    @Test
    public void deleteRemovesTheEntryAndItsRecord() throws Exception {
        Phone phone = favorites("Home", "http://home.example/cam.jpg", "Work", "http://work.example/cam.png");
        // Deleting index 0 removes Home; Work's record stays unchanged.
        phone.app.favoritesList.setSelectedIndex(0, true);
        phone.press(phone.app.favoritesList, "Delete");
        assertEquals(Arrays.asList("Work"), Phone.entries(phone.app.favoritesList));
        assertEquals(Arrays.asList("Work|http://work.example/cam.png"), Phone.records("favorites"));
    }

    @Test
    public void favoritesAreKeptForTheNextStart() throws Exception {
        favorites("Home", "http://home.example/cam.jpg", "Work", "http://work.example/cam.png");
        // The second start keeps the stores of the first; the names are sorted because only which
        // ones are listed is checked, not their order.
        Phone phone = new Phone(true);
        java.util.List<String> listed = Phone.entries(phone.app.favoritesList);
        java.util.Collections.sort(listed);
        assertEquals(Arrays.asList("Home", "Work"), listed);
    }
}
