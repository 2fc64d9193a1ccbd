/*
 * Robolectric tests of ViewProfile, reached as a user would reach it: launcher, then Search, then
 * a tapped row. They check the shown profile fields, the account list and what a tap on each row
 * does, and the empty view. They also follow a private message through SendMessage until it sits
 * in the server's inbox.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewProfileTest extends LocalServer {

    /** Opens, from the launcher through Search's list, the profile of the user with the given name. */
    private ViewProfile open(String name) throws Exception {
        Activity home = launch();
        home.findViewById(R.id.butSearch).performClick();
        final Search search = next(home, Search.class);
        // Only waits until any result has arrived, so the named user must already be in that first
        // result.
        assertTrue(waitFor(() -> !search.users.isEmpty()));
        // Matches by display name. There is no break, so every row with that name gets a click.
        for (int i = 0; i < search.users.size(); i++) {
            if (search.users.get(i).getName().equals(name)) {
                ((ListView) search.findViewById(R.id.lvUsers)).performItemClick(null, i, 0);
            }
        }
        return next(search, ViewProfile.class);
    }

    private static String text(ViewProfile profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndTheAccountsShownToOthers() throws Exception {
        final ViewProfile profile = open("Bob");
        assertEquals("Bob", text(profile, R.id.tvName));
        // The two trailing spaces are part of the expected text, so any change in how tvGender is
        // filled breaks this check.
        assertEquals("Male  ", text(profile, R.id.tvGender));
        assertEquals("France", text(profile, R.id.tvCountry));
        assertEquals("Bonjour", text(profile, R.id.tvStatusMsg));
        // The accounts load after the profile fields, so they are awaited. Exactly two rows are
        // expected, the ones shown to others.
        assertTrue(waitFor(() -> profile.accountsList.getCount() == 2));
        assertEquals("bob.builder +33612345678", profile.accounts.get(0).getAccountId() + " " + profile.accounts.get(1).getAccountId());

        // Tapping row 0 copies the account id to the clipboard. Row 1, a phone number, opens an
        // options dialog instead.
        profile.accountsList.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob.builder", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        profile.accountsList.performItemClick(null, 1, 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add To Contacts", options.getListView().getItemAtPosition(0));
        // Choosing the first option must start the contacts insert action, with the user's name
        // and number as extras.
        options.getListView().performItemClick(null, 0, 0);
        Intent contact = shadowOf(profile).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Bob", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+33612345678", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aUserWithNoShownAccountGetsTheEmptyView() throws Exception {
        // Saved filters are reset to nulls and false before the search, so this user must appear
        // in the unfiltered list.
        new LoginPrefs(RuntimeEnvironment.getApplication()).saveFilters(null, false, false, null);
        final ViewProfile profile = open("Cleo");
        assertTrue(waitFor(() -> text(profile, R.id.empty_view).equals("No Accounts Found !")));
    }

    @Test
    public void sendMessageReachesTheRecipient() throws Exception {
        ViewProfile profile = open("Bob");
        shadowOf(profile).clickMenuItem(R.id.send_message);
        final SendMessage send = next(profile, SendMessage.class);

        // A click with no text must send nothing: the button stays enabled, and the server gets no
        // inbox entry for uid 2.
        send.findViewById(R.id.ButtonSend).performClick();
        assertTrue(send.sendButton.isEnabled());
        assertFalse(server.inbox.containsKey("2"));

        ((EditText) send.findViewById(R.id.textMsg)).setText("Hello Bob, it's Ada");
        send.findViewById(R.id.ButtonSend).performClick();
        // The activity finishes after a successful send, so waiting on isFinishing syncs the test
        // with the server's reply.
        assertTrue(waitFor(send::isFinishing));
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.inbox.get("2").size());
        // The whole stored JSON is compared, so the sender's uid and name must travel with the
        // text, not just the message.
        assertEquals("{\"from\":\"1\",\"name\":\"Ada\",\"message\":\"Hello Bob, it's Ada\"}", server.inbox.get("2").get(0).toString());
    }
}
