/*
 * Tests LoginPrefs on the Robolectric application context, checking which preference keys each
 * setter writes, keeps or removes. The checks read the underlying SharedPreferences through
 * getPrefs(). JUnit builds a new test instance for each test method, so the prefs field is created
 * fresh every time.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginPrefsTest {
    LoginPrefs prefs = new LoginPrefs(RuntimeEnvironment.getApplication());

    @Test
    public void loggingOutDropsOnlyThePassword() {
        prefs.saveCredentials("Ada", "ada@example.com", "secret");
        prefs.setLoggedIn(true);
        // Setting the flag to true and then false is the logout path. The assertions below need
        // the "pw" key to be gone while name and email are kept.
        prefs.setLoggedIn(false);
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getPrefs().getString("pw", null));
        assertEquals("Ada", prefs.getName());
        assertEquals("ada@example.com", prefs.getPrefs().getString("email", null));
    }

    @Test
    public void thePasswordIsNotKeptInPlainText() {
        prefs.saveCredentials("Ada", "ada@example.com", "secret");
        String stored = prefs.getPrefs().getString("pw", null);
        // The stored value is the failure message, so a failing run shows what was written. A
        // missing value also fails.
        assertFalse(stored, stored == null || stored.contains("secret"));
    }

    @Test
    public void aNullCountryRemovesTheSavedOne() {
        prefs.saveFilters("F", false, true, "France");
        // Null for the country must remove the saved key, not store null. The gender from the same
        // call must still take effect.
        prefs.saveFilters("F", false, true, null);
        assertNull(prefs.getFilterCtry());
        assertEquals("F", prefs.getFilterGender());
        assertFalse(prefs.hasPic());
    }

    @Test
    public void onlyANewPmDateRaisesTheUnreadFlagAndNothingLowersIt() {
        prefs.savePmDate("2026-12-01");
        prefs.checkPmDate("2026-12-01");
        assertFalse(prefs.isUnreadPchat());
        prefs.checkPmDate("2026-12-02");
        assertTrue(prefs.isUnreadPchat());
        // Trace: the same date as saved leaves the flag false, and a later date sets it. Saving
        // that later date and checking it again still leaves it true, so checkPmDate never clears
        // it.
        prefs.savePmDate("2026-12-02");
        prefs.checkPmDate("2026-12-02");
        assertTrue(prefs.isUnreadPchat());
    }
}
