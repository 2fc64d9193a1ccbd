/*
 * Shows another user's profile, loaded from the local ApiDatabase by the USER_ID extra, with that
 * user's accounts fetched from the server. onCreate fills the header views, attaches an
 * AccountAdapter over the accounts list, and starts the account request and two avatar loads.
 * Every finished account request ends in refreshAccounts. Tapping an account copies its id, or,
 * for ids that look like phone numbers, offers adding a contact or copying. The options menu
 * refreshes the list, opens SendMessage for this user, or closes the screen.
 */
package com.alpha.addme;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfile extends AppCompatActivity implements AdapterView.OnItemClickListener{
    /**
     * Handed to the AccountAdapter in setupList; loadAccounts clears and refills this same list
     * rather than replacing it.
     */
    public ArrayList<Account> accounts = new ArrayList<>();
    String userId = null;
    UserInfo user = null;
    ListView accountsList;
    private LoginPrefs session;
    ProgressBar progressBar;
    ImageView avatar;
    private TextView emptyView;

    /**
     * Null or empty text is never treated as a phone number; otherwise the whole string must match
     * Patterns.PHONE.
     */
    private boolean isPhoneNumber(CharSequence target) {
        if (!TextUtils.isEmpty(target)) {
            return Patterns.PHONE.matcher(target).matches();
        } else {
            return false;
        }

    }

    private void copyToClipboard(String data){
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", data);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Opens the system contact-insert screen, prefilled with the profile owner's name and the
     * account id as the phone number.
     */
    void addToContacts(Account acc){
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, user.getName());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, acc.getAccountId());

        startActivity(intent);

    }

    void loadAccounts(final String ownerUid) {

        // Without a network, no request is made; the error text goes into the empty view and the
        // progress bar is hidden.
        if (!AppUtil.checkNetworkAvailable(this)) {
            emptyView.setText("Network Error!");
            showProgress(false);
            return;
        }

        // The owner uid is appended directly to accountsUrl, e.g. uid "42" gives accountsUrl +
        // "42".
        StringRequest strReq = new StringRequest(Request.Method.GET, ServerConfig.accountsUrl + ownerUid, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("ViewProfile ", "Acc Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // checking for error node in json
                    if (!error) {
                        JSONArray array = jObj.getJSONArray("accounts");
                        // Cleared only after a reply with error false, so an error reply or a
                        // failed request keeps the previous rows; a JSON failure partway through
                        // the loop keeps the rows added so far.
                        accounts.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject cAcc = array.getJSONObject(i);

                            // The owner id comes from the requested uid, not from the response.
                            Account row = new Account(cAcc.getString("id"), cAcc.getString("account_name"), cAcc.getString("account_id"), cAcc.getInt("status"), ownerUid);
                            accounts.add(row);
                            Log.i("ViewProfile ", row.toString());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Called after success, error flag or JSON failure alike, and again in the error
                // listener, so each finished request updates the list and hides the progress bar.
                refreshAccounts();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ViewProfile ", "Login Error: " + error.getMessage());
                refreshAccounts();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // No parameters are sent; the URL alone identifies the owner.
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", session.getKey());
                return headers;
            }

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * The click handler compares labels, so any choice other than "Add To Contacts" copies the id.
     */
    void showAccountOptions(final Account acc) {
        final String[] options = {"Add To Contacts", "Copy"};
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (options[which].equals("Add To Contacts")) {
                    addToContacts(acc);
                } else {
                    copyAccountId(acc);
                }
            }
        });


        AlertDialog dialog = ab.create();
        dialog.show();
    }

    void openSendMessage(){
        Intent i = new Intent(this, SendMessage.class);
        i.putExtra("USER_ID",userId);
        startActivity(i);
    }

    /**
     * Downloads the image at profileUrl + userId off the main thread and, if it decodes, sets it
     * on the same ImageView Glide loads into. A failed download or decode leaves the view as it
     * was.
     */
    private class LoadAvatarTask extends AsyncTask<String, Void, Void> {
        Bitmap bitmap;

        @Override
        protected Void doInBackground(String... urls) {
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            }
        }
    }

    void refreshAccounts(){
        ((AccountAdapter)accountsList.getAdapter()).notifyDataSetChanged();
        updateEmptyView();
        if(accounts.isEmpty())
            emptyView.setText("No Accounts Found !");
        showProgress(false);
    }

    void copyAccountId(Account acc){
        copyToClipboard(acc.getAccountId());
        Toast.makeText(this, acc.getName() + " id copied to clipboard", Toast.LENGTH_SHORT).show();
        Log.i("onItemClick", "" + acc.getName());
    }

    void setupList(){
        accountsList.setAdapter(new AccountAdapter(this,accounts));
        updateEmptyView();
    }

    /**
     * Exactly one of the list and the empty view is visible after this runs.
     */
    void updateEmptyView(){
        if (accounts.isEmpty()) {
            accountsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            accountsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public void showProgress(boolean state){
        // INVISIBLE rather than GONE keeps the bar's layout space, so the screen doesn't shift.
        if(state)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        // finish does not stop onCreate, so without the extra userId stays null and is still
        // passed to getUser.
        if(extra!=null && extra.containsKey("USER_ID")){
            userId =  extra.getString("USER_ID");
        }else this.finish();

        user = new ApiDatabase(getApplicationContext()).getUser(userId);
        // Returning before setContentView means no view fields are set, and the activity just
        // closes.
        if(user == null){
            Log.i("ViewProfile ","user failed to load from db");
            this.finish();
            return;
        }

        setContentView(R.layout.view_profile);
        // The title falls back to "unknown" when the name is null.
        setTitle(user.getName() == null ? "unknown" : user.getName());
        session = new LoginPrefs(getApplicationContext());

        if(!TextUtils.isEmpty(user.getStatus()))
            ((TextView)findViewById(R.id.tvStatusMsg)).setText(user.getStatus());

        ((TextView)findViewById(R.id.tvName)).setText(user.getName());
        ((TextView)findViewById(R.id.tvGender)).setText(user.getGenderLabel()  + "  ");
        ((TextView)findViewById(R.id.tvCountry)).setText(user.getCountry());
        // Any user for whom isMale is false gets the female icon.
        int icon = user.isMale() ? R.drawable.male_small : R.drawable.female_small;
        ((TextView)findViewById(R.id.tvGender)).setCompoundDrawablesWithIntrinsicBounds(0,0,icon,0);

        emptyView = (TextView) findViewById(R.id.empty_view);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        accountsList = (ListView) findViewById(R.id.lvAccounts);
        accountsList.setOnItemClickListener(this);
        accountsList.setDividerHeight(2);

        // Attached before loading starts, so refreshAccounts always finds an AccountAdapter to
        // cast.
        setupList();

        avatar = (ImageView) findViewById(R.id.ivAvatar);
        // The placeholder shows until the image from avatarUrl + userId loads.
        Glide.with(this)
                .load(ServerConfig.avatarUrl + userId)
                .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar))
                .into(avatar);

        showProgress(true);
        // Accounts are requested by the user's uid, while the avatar, the profile image and the
        // message recipient use userId from the extra.
        loadAccounts(user.getUid());
        new LoadAvatarTask().execute(ServerConfig.profileUrl + userId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the accounts list directly.
        Account acc = accounts.get(position);

        if(isPhoneNumber(acc.getAccountId())){
            showAccountOptions(acc);
        }else {
            copyAccountId(acc);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            // Shows the progress bar again; loadAccounts hides it when the request finishes or
            // when there is no network.
            case R.id.refresh:
                showProgress(true);
                loadAccounts(user.getUid());
                return true;

            case R.id.send_message:
                openSendMessage();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }
}
