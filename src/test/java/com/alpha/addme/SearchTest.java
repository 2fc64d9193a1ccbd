/*
 * End-to-end Robolectric test of Search. It opens Search from the launcher, sets a gender and a
 * country through FilterFragment, and waits for the narrowed result. A second, separately built
 * Search must then restore those filters and that result. Tapping its row must start ViewProfile
 * for the matching user.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends LocalServer {

    /**
     * Joins the names in list order with single spaces, so the whole result can be compared as one
     * string.
     */
    private static String names(Search search) {
        StringBuilder names = new StringBuilder();
        for (UserInfo user : search.users) names.append(user.getName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void filtersAreSentKeptAndARowOpensTheProfile() throws Exception {
        ProfileEdit home = (ProfileEdit) launch();
        home.findViewById(R.id.butSearch).performClick();
        final Search search = next(home, Search.class);
        assertTrue(waitFor(() -> names(search).equals("Bob Dana Emil")));

        shadowOf(search).clickMenuItem(R.id.filter);
        // The result is not asserted here. If the fragment never appears, filter is null and the
        // next line throws.
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("filter") != null);
        FilterFragment filter = (FilterFragment) search.getSupportFragmentManager().findFragmentByTag("filter");
        filter.getView().findViewById(R.id.radioFemale).performClick();
        Spinner countries = (Spinner) filter.getView().findViewById(R.id.spinnerCtry);
        assertEquals("Any", countries.getSelectedItem().toString());
        for (int i = 0; i < countries.getCount(); i++) {
            // Picks the country by its label, not its position, so the test doesn't depend on the
            // order of the list.
            if (countries.getItemAtPosition(i).equals("Germany")) countries.setSelection(i);
        }
        filter.getView().findViewById(R.id.butOk).performClick();
        assertTrue(waitFor(() -> names(search).equals("Dana")));

        // A fresh activity, built outside the first one, shows that the chosen filters outlast the
        // Search that set them.
        Search again = Robolectric.buildActivity(Search.class).setup().get();
        assertEquals("F", again.gender);
        assertEquals("Germany", again.country);
        assertEquals("Dana", names(again));

        ListView rows = (ListView) again.findViewById(R.id.lvUsers);
        // Row 0 is the only match, so the started intent must carry that user's id, 4.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(ViewProfile.class.getName(), open.getComponent().getClassName());
        assertEquals("4", open.getStringExtra("USER_ID"));
    }
}
