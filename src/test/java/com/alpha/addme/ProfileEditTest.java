/*
 * Robolectric tests of the ProfileEdit screen against the seeded server that LocalServer's helpers
 * reach. setUp opens the first screen and waits for the three account rows. Each test then drives
 * rows by clicks or popup-menu choices and checks the status icons, the local ApiDatabase and the
 * server's own copy. The helpers read row children by index, so they assume the three rows fit on
 * screen at once.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends LocalServer {
    ProfileEdit screen;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The result of launch() is cast to ProfileEdit, so these tests only hold while that
        // activity is the one launched.
        screen = (ProfileEdit) launch();
        list = (RecyclerView) screen.findViewById(R.id.rvAccounts);
        // Waiting for exactly three children syncs the test with the list load. It also fixes the
        // row count that the indices 0 to 2 below rely on.
        assertTrue(waitFor(() -> list.getChildCount() == 3));
    }

    private int icon(int row) {
        ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.ivStatus);
        // Icons are compared by the resource id the shadow records, not by Drawable objects.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    private void chooseFromMenu(int row, int item) {
        list.getChildAt(row).findViewById(R.id.Menu).performClick();
        // The menu listener is called directly through the shadow, with the item picked by its
        // menu id rather than by clicking inside the popup.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void listsTheServersAccountsWithTheirStatus() {
        assertEquals("Ada", screen.getTitle().toString());
        assertEquals(R.drawable.status_visible, icon(0));
        assertEquals(R.drawable.status_invisible, icon(1));
        assertEquals(R.drawable.status_disable, icon(2));
        // Row 2 is the disabled account: it shows the disabled icon, and its menu button is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.Menu).getVisibility());

        list.getChildAt(0).findViewById(R.id.cv).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ada.lovelace", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRowReusedForAnEnabledAccountShowsItsMenu() throws Exception {
        // Enabling account 3 on the server and then refreshing rebinds the row that showed the
        // disabled account. The loop checks that the rebind makes its menu visible again instead
        // of leaving it GONE.
        call("PUT", ServerConfig.updateUrl, server.user("1").key, "id=3&status=1");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(waitFor(() -> icon(2) == R.drawable.status_visible));
        for (int row = 0; row < 3; row++) {
            assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.Menu).getVisibility());
        }
    }

    @Test
    public void hideChangesTheIconAndTheServersStatus() throws Exception {
        chooseFromMenu(0, R.id.hide);
        assertTrue(waitFor(() -> icon(0) == R.drawable.status_invisible));
        // Status 0 is the hidden state both in the local database and in the server's JSON,
        // matching the invisible icon above.
        assertEquals(0, new ApiDatabase(screen).getAccountsByUser("1").get(0).getStatus());
        String onServer = call("GET", ServerConfig.accountsUrl + "1", server.user("1").key, null);
        assertTrue(onServer, onServer.contains("\"account_id\":\"ada.lovelace\",\"status\":0"));
    }

    @Test
    public void deleteRemovesTheRowAndTheLocalRow() throws Exception {
        chooseFromMenu(1, R.id.delete);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals(2, new ApiDatabase(screen).getAccountsByUser("1").size());
        // Deleting row 1 shifts the list, so the former third row is now at index 1.
        assertEquals("Twitter", screen.accounts.get(1).getName());
    }
}
