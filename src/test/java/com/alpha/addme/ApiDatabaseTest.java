/*
 * Tests ApiDatabase directly on the Robolectric application with no server: accounts are keyed by
 * id and filtered by owner, users come back in the position given at insert, and clearAll empties
 * both tables.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiDatabaseTest {
    ApiDatabase db = new ApiDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void accountsAreKeptByOwnerAndById() {
        assertTrue(db.insertAccount(new Account("1", "Facebook", "ada.fb", 1, "1")) > 0);
        db.insertAccount(new Account("2", "Skype", "ada.skype", 1, "1"));
        db.insertAccount(new Account("3", "Line", "bob.line", 1, "2"));
        // A second insert with id "1" returns -1, and user "1" keeps only its two accounts because
        // the Line account belongs to user "2".
        assertEquals(-1, db.insertAccount(new Account("1", "Viber", "other", 1, "1")));
        assertEquals(2, db.getAccountsByUser("1").size());

        assertEquals(1, db.updateAccount(new Account("2", "Skype", "ada.skype", 0, "1")));
        // Index 1 is Skype, the second of user "1"'s accounts, now carrying status 0.
        assertEquals(0, db.getAccountsByUser("1").get(1).getStatus());
        // An unknown id updates no rows and returns 0.
        assertEquals(0, db.updateAccount(new Account("9", "Skype", "none", 0, "1")));

        // Deleting needs only the id; the null name and account id do not matter.
        db.deleteAccount(new Account("1", null, null, 1, "1"));
        assertEquals("2", db.getAccountsByUser("1").get(0).getId());
        assertEquals(1, db.getAccountsByUser("1").size());
    }

    @Test
    public void usersComeBackInTheGivenOrderAndClearAllEmptiesBoth() {
        // The second argument is the position. Dana is inserted second with position 0, yet
        // getAllUsers returns her first.
        db.insertUser(new UserInfo("France", "M", "Bob", "Hi", "2"), 1);
        db.insertUser(new UserInfo("Germany", "F", "Dana", "Hallo", "4"), 0);
        assertEquals("Dana", db.getAllUsers().get(0).getName());
        assertEquals("Bob", db.getUser("2").getName());
        // An unknown uid gives null rather than an empty user.
        assertNull(db.getUser("7"));

        db.insertAccount(new Account("1", "Facebook", "ada.fb", 1, "1"));
        db.clearAll();
        assertTrue(db.getAllUsers().isEmpty());
        assertTrue(db.getAccountsByUser("1").isEmpty());
    }
}
