/*
 * The search filters are restored from LoginPrefs in onCreate, changed by FilterFragment, and
 * saved back by runSearch before each request. The saved users are shown first, then runSearch
 * posts the filters. A successful answer replaces the users table, and the shared list is then
 * refilled from that table in the server's order. Tapping a row opens ViewProfile for that row's
 * uid.
 */
package com.alpha.addme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
 * Finds other users by the filters that FilterFragment sets. The users of the last search are
 * shown at once from the local store, then the search runs again.
 */
public class Search extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Set by FilterFragment. A null gender or country means any.
     */
    boolean haveAcc, havePic;
    String gender, country;
    /**
     * Shared with UserAdapter; refilled in place so the adapter's reference stays valid.
     */
    ArrayList<UserInfo> users = new ArrayList<UserInfo>();
    UserAdapter adapter;
    ApiDatabase db;
    private LoginPrefs session;

    /**
     * Saves the filters, then replaces the stored users with the server's answer, in its order.
     */
    void runSearch() {
        // With no network the method returns before the filters are saved, so the stored filters
        // keep their previous values.
        if (!AppUtil.checkNetworkAvailable(this)) {
            return;
        }
        session.saveFilters(gender, havePic, haveAcc, country);

        // POST request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ServerConfig.searchUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("runSearch", "search Response: " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        JSONArray jsonUsers = jObj.getJSONArray("users");
                        // The table is emptied before the loop. If parsing fails partway, the
                        // table keeps only the users before the bad entry, while the on-screen
                        // list is left unchanged.
                        db.clearUsers();
                        for (int i = 0; i < jsonUsers.length(); i++) {
                            JSONObject jUser = jsonUsers.getJSONObject(i);
                            UserInfo user = new UserInfo(jUser.getString("country"), jUser.getString("gender"),
                                    jUser.getString("name"), jUser.getString("status"), jUser.getString("uid"));
                            // i is stored as the user's position, which getAllUsers sorts by, so
                            // the server's order survives the round trip through the table.
                            db.insertUser(user, i);
                        }
                        users.clear();
                        // The list is rebuilt from the table rather than from the parsed objects,
                        // so the screen shows exactly what was stored.
                        users.addAll(db.getAllUsers());
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("runSearch", "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Filled when Volley builds the body, from the fields as they are at that moment.
                Map<String, String> params = new HashMap<String, String>();
                // Null becomes "" so that no null reaches the form. For example, gender null,
                // country "France" and havePic true give gender="", country="France" and
                // have_pic="true".
                params.put("gender", gender == null ? "" : gender);
                params.put("country", country == null ? "" : country);
                params.put("have_pic", String.valueOf(havePic));
                params.put("have_acc", String.valueOf(haveAcc));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", session.getKey());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(strReq);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, ViewProfile.class);
        // position indexes users, the same list the adapter shows, so the row and the uid match.
        i.putExtra("USER_ID", users.get(position).getUid());
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new LoginPrefs(getApplicationContext());
        db = new ApiDatabase(getApplicationContext());
        setContentView(R.layout.search);
        setTitle("Search");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);

        // The filters must be loaded before runSearch below, which saves and sends them.
        gender = session.getFilterGender();
        havePic = session.hasPic();
        haveAcc = session.hasAcc();
        country = session.getFilterCtry();

        // The users of the last search appear before any network reply.
        users.addAll(db.getAllUsers());
        adapter = new UserAdapter(this, users);
        ListView userList = (ListView) findViewById(R.id.lvUsers);
        userList.setAdapter(adapter);
        userList.setOnItemClickListener(this);

        runSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                // FilterFragment writes the chosen filters back into this activity's fields.
                FilterFragment.newInstance("Filter").show(getSupportFragmentManager(), "filter");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
