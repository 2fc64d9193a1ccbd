/*
 * Robolectric tests of adding an account through the real screens against the stub server. Each
 * test launches the home screen, waits until user "1"'s three server accounts reach the local
 * store, and opens AddAcc from the add button. choose picks a messenger in the picker dialog:
 * typed-id messengers stay in AddAcc, while WhatsApp leads to AddAccNum. Results are checked in
 * the local store, in the result intent and on the server.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddAccTest extends LocalServer {
    ApiDatabase db;
    AddAcc addAcc;

    @Before
    public void setUp() throws Exception {
        ProfileEdit home = (ProfileEdit) launch();
        db = new ApiDatabase(home);
        // refreshAccounts is asynchronous, so the later duplicate checks and counts depend on
        // waiting for it here.
        assertTrue(waitFor(() -> db.getAccountsByUser("1").size() == 3));
        home.findViewById(R.id.butAdd).performClick();
        // Builds the AddAcc that the add button's intent asked for.
        addAcc = next(home, AddAcc.class);
    }

    private void choose(String messenger) throws Exception {
        addAcc.findViewById(R.id.but_more).performClick();
        // The picker dialog is added under the tag "dialog" and may only appear after the main
        // looper has run.
        assertTrue(waitFor(() -> addAcc.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        ChooseAccountFragment dialog = (ChooseAccountFragment) addAcc.getSupportFragmentManager().findFragmentByTag("dialog");
        // A row's index in dialog.names is its position in the list, so clicking that position
        // selects the messenger. No row view is needed.
        dialog.accountList.performItemClick(null, dialog.names.indexOf(messenger), 0);
    }

    /**
     * Returns null when the id is not stored, so a caller that dereferences the result fails with
     * an exception.
     */
    private Account stored(String accountId) {
        for (Account a : db.getAccountsByUser("1")) {
            if (a.getAccountId().equals(accountId)) return a;
        }
        return null;
    }

    @Test
    public void savesATypedIdOnTheServerAndLocally() throws Exception {
        choose("Facebook");
        assertEquals("Facebook", ((TextView) addAcc.findViewById(R.id.etAccName)).getText().toString());
        assertEquals("Enter Facebook id", ((TextInputLayout) addAcc.findViewById(R.id.inputLayoutid)).getHint().toString());

        ((EditText) addAcc.findViewById(R.id.etid)).setText("ada.second");
        addAcc.findViewById(R.id.butSave).performClick();
        assertTrue(waitFor(addAcc::isFinishing));

        Account account = stored("ada.second");
        assertEquals("9", account.getId());
        assertEquals("Facebook", account.getName());
        Intent result = shadowOf(addAcc).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(addAcc).getResultCode());
        assertTrue(result.getBooleanExtra("newAdded", false));
        assertTrue(result.getLongExtra("rowId", -1) > 0);
        // Read back with user "1"'s key as a separate client, proving the server kept the account
        // and not just the local store.
        assertTrue(call("GET", ServerConfig.accountsUrl + "1", server.user("1").key, null).contains("ada.second"));
    }

    @Test
    public void anEmptyIdOrTheSameAccountTwiceKeepsTheScreenOpen() throws Exception {
        choose("Facebook");
        addAcc.findViewById(R.id.butSave).performClick();
        // With an empty id the field shows an error and the activity stays open.
        assertEquals("Enter account id", ((TextInputLayout) addAcc.findViewById(R.id.inputLayoutid)).getError().toString());

        ((EditText) addAcc.findViewById(R.id.etid)).setText("ada.lovelace");
        addAcc.findViewById(R.id.butSave).performClick();
        assertTrue(waitFor(() -> "Account already added".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(addAcc.isFinishing());
        assertEquals(3, db.getAccountsByUser("1").size());
    }

    @Test
    public void whatsAppVerifiesAValidNumberAndStoresIt() throws Exception {
        choose("WhatsApp");
        AddAccNum addNum = next(addAcc, AddAccNum.class);
        EditText phone = (EditText) addNum.findViewById(R.id.phone_input);

        // Too short to be a number, so it is rejected with a toast and the screen stays open.
        phone.setText("123");
        addNum.findViewById(R.id.butSave).performClick();
        assertEquals("Number Not Valid", ShadowToast.getTextOfLatestToast());
        assertFalse(addNum.isFinishing());

        phone.setText("+49 151 23456789");
        addNum.findViewById(R.id.butSave).performClick();
        assertTrue(waitFor(addNum::isFinishing));
        // The typed spaces are gone: "+49 151 23456789" is stored as "+4915123456789".
        assertEquals("WhatsApp", stored("+4915123456789").getName());
        assertEquals(4, db.getAccountsByUser("1").size());
    }

    @Test
    public void anotherNumberAfterAServerErrorIsVerifiedAgain() throws Exception {
        // Adds the number directly on the server, so the app's local store does not yet know about
        // it. %2B is the form-encoded "+".
        call("POST", ServerConfig.updateUrl, server.user("1").key, "account_name=WhatsApp&account_id=%2B4915123456789");
        choose("WhatsApp");
        AddAccNum addNum = next(addAcc, AddAccNum.class);
        EditText phone = (EditText) addNum.findViewById(R.id.phone_input);
        phone.setText("+49 151 23456789");
        addNum.findViewById(R.id.butSave).performClick();
        assertTrue(waitFor(() -> "Account already added".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(addNum.isFinishing());

        phone.setText("+49 151 23456780");
        addNum.findViewById(R.id.butSave).performClick();
        // A different number has to pass verification again, shown by the progress dialog's
        // message.
        assertEquals("Verifying Number ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(waitFor(addNum::isFinishing));
        assertEquals("WhatsApp", stored("+4915123456780").getName());
    }

    @Test
    public void cancelClosesTheNumberScreen() throws Exception {
        choose("WhatsApp");
        AddAccNum addNum = next(addAcc, AddAccNum.class);
        addNum.findViewById(R.id.but_cancel).performClick();
        assertTrue(addNum.isFinishing());
    }
}
