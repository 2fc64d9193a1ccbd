/*
 * Lets the user type a message to one recipient, whose id comes from the USER_ID extra, and sends
 * it to the server with a Volley request carrying the session name and authorization key. Tapping
 * send shows a cancelable progress dialog and disables the button. A response whose error field is
 * false shows a toast and closes the activity. An error flag, unparseable JSON or a network
 * failure re-enables the button and hides the dialog so the user can retry.
 */
package com.alpha.addme;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessage extends AppCompatActivity implements View.OnClickListener {

    String recipientId = null;
    Button sendButton;
    ProgressDialog progressDialog;
    private LoginPrefs session;



    public void sendMessage(String msg) {
        // Disabling first stops a second tap from queuing another request while this one is
        // pending.
        sendButton.setEnabled(false);

        // Sent as a PUT to sendMessageUrl with form fields from getParams; the reply must be a
        // JSON object with a boolean error field, or the catch branch runs.
        StringRequest req = new StringRequest(Request.Method.PUT, ServerConfig.sendMessageUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("sendMessage","chat send Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // checking for error node in json
                    if (!error) {
                        Toast.makeText(getApplicationContext(),"Message Sent",Toast.LENGTH_LONG).show();
                        dismissDialog();
                        finish();
                    } else {
                        // let the user try again
                        sendButton.setEnabled(true);
                        dismissDialog();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                    sendButton.setEnabled(true);
                    dismissDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("sendMessage","Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "Error!", Toast.LENGTH_LONG).show();
                // Network failures show only a generic toast; the Volley message goes to the log.
                sendButton.setEnabled(true);
                dismissDialog();

            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to send message url
                Map<String, String> params = new HashMap<>();
                params.put("name", session.getName());
                params.put("message", msg);
                params.put("to", recipientId);
                return params;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The stored session key is sent unchanged as the Authorization header value.
                headers.put("Authorization", session.getKey());
                return headers;
            }

        };

        // Each attempt may take up to 15000 ms, with Volley's default retry count and backoff
        // multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(
                15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on the app-wide queue, and its callbacks come back on the main thread.
        App.getInstance().addToRequestQueue(req);
    }

    void showSendingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending ...");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void onSendClicked() {
        String msg = ((EditText) findViewById(R.id.textMsg)).getText().toString();
        // Empty text returns at once, so no dialog is shown and nothing is sent.
        if (msg == null || msg.length() < 1) return;
        showSendingDialog();
        sendMessage(msg);
    }

    /**
     * A null dialog is skipped, and any exception from dismiss is ignored, so every response path
     * can call this unconditionally.
     */
    void dismissDialog() {
        // dismiss the progress dialog
        try{
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }catch (Exception e){}

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ButtonSend) {
            onSendClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        // finish only schedules the close, so the rest of onCreate still runs, with recipientId
        // left null when there are no extras.
        if (extra != null) {
            recipientId = extra.getString("USER_ID");
        } else {
            this.finish();
        }

        setContentView(R.layout.send_message);
        setTitle("Send Message");

        // Must be set before any send, since getParams and getHeaders both read it.
        session = new LoginPrefs(getApplicationContext());
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(myToolbar);

        sendButton = (Button) findViewById(R.id.ButtonSend);
        sendButton.setOnClickListener(this);
    }

}
