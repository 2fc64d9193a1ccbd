/*
 * The home screen keeps one list of the signed-in user's accounts, shared with the RecyclerView
 * adapter. showAccounts refills that list from ApiDatabase, and refreshAccounts first overwrites
 * the database with the server's list. Status changes and deletes go through send, and only a
 * response that successfulAnswer accepts updates the database, the list and the adapter. session
 * and accountDb are created in onCreate before anything reads them, and every request carries the
 * session key as its Authorization header.
 */
package com.alpha.addme;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the signed-in user's accounts from the local store, refreshed from the server.
 * Each row's popup menu shows or hides an account, or deletes it.
 */
public class ProfileEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * This list is cleared and refilled but never reassigned, so the adapter built in onCreate
     * always holds the list that is shown.
     */
    ArrayList<Account> accounts = new ArrayList<Account>();
    AccountListAdapter adapter;
    ApiDatabase accountDb;
    private LoginPrefs session;

    /**
     * Only the server sets a status other than 1 (shown) or 0 (hidden); such an account can't be
     * changed here.
     */
    boolean isAccountDisabled(int pos) {
        // Worked example: a status of 1 or 0 returns false, and a status of 2 returns true.
        int status = accounts.get(pos).getStatus();
        return status != 1 && status != 0;
    }

    void onAccountClicked(int pos) {
        Account acc = accounts.get(pos);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied value is the messenger id from getAccountId, not the server row id from
        // getId.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", acc.getAccountId()));
        Toast.makeText(this, acc.getName() + " id copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    void onAccountMenuItemClicked(View row, int itemId, int pos) {
        Account acc = accounts.get(pos);
        switch (itemId) {
            case R.id.hide:
                // Toggles the status: 1 becomes 0, and any other value, 0 included, becomes 1.
                changeStatus(acc, pos, acc.getStatus() == 1 ? 0 : 1);
                break;
            case R.id.delete:
                // pos is not passed on, because deleteAccount removes the same object from the
                // list when the reply arrives.
                deleteAccount(acc);
                break;
        }
    }

    /**
     * Reads the user's accounts from the local store again.
     */
    void showAccounts() {
        // Clearing and refilling in place keeps the adapter's reference valid. An empty result
        // from the store leaves an empty list.
        accounts.clear();
        accounts.addAll(accountDb.getAccountsByUser(session.getUserId()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the server's answer when it says error false. Otherwise shows the server's message,
     * or a toast for a JSON error, and returns null.
     */
    private JSONObject successfulAnswer(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            // A missing or non-boolean "error" field throws, and the catch below handles it like
            // any other bad JSON.
            if (!jObj.getBoolean("error")) {
                return jObj;
            }
            Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Callers treat null as "do not touch local state".
        return null;
    }

    /**
     * All account requests share this builder. params is returned as the form body, and callers
     * that put the id in the URL pass an empty map.
     */
    private void send(int method, String url, final Map<String, String> params, Response.Listener<String> listener) {
        StringRequest strReq = new StringRequest(method, url, listener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ProfileEdit", "Connection Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The key is read when Volley asks for headers, so each request uses the session's
                // current key.
                headers.put("Authorization", session.getKey());
                return headers;
            }

        };

        // 15 s timeout, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both listeners on the main thread, so they may touch views and the
        // adapter directly.
        App.getInstance().addToRequestQueue(strReq);
    }

    void changeStatus(final Account acc, final int pos, final int status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", acc.getId());
        params.put("status", String.valueOf(status));
        // PUT request
        send(Request.Method.PUT, ServerConfig.updateUrl, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("changeStatus", "Response: " + response);
                if (successfulAnswer(response) != null) {
                    // The Account object is updated before the store is written, because
                    // updateAccount saves the object it is given.
                    acc.setStatus(status);
                    accountDb.updateAccount(acc);
                    // Redraws only the row at the position captured when the menu item was
                    // clicked.
                    adapter.notifyItemChanged(pos);
                }
            }
        });
    }

    void deleteAccount(final Account acc) {
        // DELETE request
        send(Request.Method.DELETE, ServerConfig.updateUrl + acc.getId(), new HashMap<String, String>(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("deleteAccount", "Response: " + response);
                if (successfulAnswer(response) != null) {
                    accountDb.deleteAccount(acc);
                    // acc is the element taken from this list, so remove finds that same object.
                    accounts.remove(acc);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Replaces the stored accounts with the server's list of the user's accounts.
     */
    void refreshAccounts() {
        // Offline, nothing is requested and the stored accounts shown by onResume stay as they
        // are.
        if (!AppUtil.checkNetworkAvailable(this)) {
            return;
        }

        // GET request
        send(Request.Method.GET, ServerConfig.accountsUrl + session.getUserId(), new HashMap<String, String>(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("refreshAccounts", "Acc Response: " + response);
                JSONObject jObj = successfulAnswer(response);
                if (jObj == null) {
                    return;
                }
                try {
                    JSONArray array = jObj.getJSONArray("accounts");
                    // The store is emptied before parsing. If a later entry fails to parse, only
                    // the entries read before it remain stored.
                    accountDb.clearAccounts();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject cAcc = array.getJSONObject(i);
                        // Each account is stamped with the session's user id, which is the key
                        // getAccountsByUser filters on.
                        accountDb.insertAccount(new Account(cAcc.getString("id"), cAcc.getString("account_name"),
                                cAcc.getString("account_id"), cAcc.getInt("status"), session.getUserId()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs after a JSON error as well, so the list always matches whatever the store
                // now holds.
                showAccounts();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.butAdd:
                Intent intent = new Intent(this, AddAcc.class);
                // An empty "default" extra is passed when the add screen is opened from here.
                intent.putExtra("default", "");
                startActivity(intent);
                break;
            case R.id.butSearch:
                startActivity(new Intent(this, Search.class));
                break;
            case R.id.butChat:
                startActivity(new Intent(this, Chat.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new LoginPrefs(getApplicationContext());
        // Both must exist before refreshAccounts below and before onResume calls showAccounts.
        accountDb = new ApiDatabase(getApplicationContext());
        setContentView(R.layout.profile_edit);
        setTitle(session.getName());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView accountList = (RecyclerView) findViewById(R.id.rvAccounts);
        accountList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the shared list while it is still empty; onResume fills it.
        adapter = new AccountListAdapter(accounts, this);
        accountList.setAdapter(adapter);

        findViewById(R.id.butAdd).setOnClickListener(this);
        findViewById(R.id.butSearch).setOnClickListener(this);
        findViewById(R.id.butChat).setOnClickListener(this);

        // The stored accounts are shown by onResume, then the server's list replaces them.
        refreshAccounts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reloads when returning from AddAcc, so accounts it stored appear without a server
        // round trip.
        showAccounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Consumes the menu event so it does not go on to the superclass.
                refreshAccounts();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
