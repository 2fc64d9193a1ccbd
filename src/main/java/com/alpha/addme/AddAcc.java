/*
 * Collects a messenger name and an account id for a new non-WhatsApp account, registers it with
 * the server and stores it locally. The name lives in a text view filled by the public
 * selectMessenger, which runs at startup when a non-empty "default" extra is given. Saving checks
 * the network, then the name, then the id. It then POSTs both to ServerConfig.updateUrl with the
 * session key as the Authorization header. Only a JSON reply whose "error" is false inserts an
 * Account row and returns RESULT_OK with "newAdded" and "rowId"; any other outcome leaves the
 * screen open and shows a toast.
 */
package com.alpha.addme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

public class AddAcc extends AppCompatActivity implements View.OnClickListener {

    AppCompatEditText idInput;
    ApiDatabase accountDb;
    /**
     * Messenger labels offered for new accounts; selectMessenger sends "WhatsApp" to a separate
     * phone-number screen instead of using the id field.
     */
    public static final String[] MESSENGER_NAMES = new String[]{
            "WhatsApp","Facebook",
            "TikTok","Twitter",
            "Instagram","WeChat",
            "Snapchat","Skype",
            "Line","Viber",
            "Pinterest"};
    private AppCompatTextView accountNameView;
    private TextInputLayout idInputLayout;
    private ProgressDialog progressDialog;
    private LoginPrefs session;

    /**
     * The keyboard is forced visible only when the view actually took focus, and the
     * ALWAYS_VISIBLE mode stays set on the window afterwards.
     */
    private void requestFocusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The isShowing guards make showProgress and hideProgress idempotent, so callers need not
     * track the dialog's state across one request.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The value is trimmed, so whitespace-only input counts as empty in validateId and is sent
     * without surrounding spaces.
     */
    private String getIdText() {
        return idInput.getText().toString().trim();
    }

    private String getAccountName() {
        return accountNameView.getText().toString().trim();
    }

    /**
     * Unlike validateId this shows no error, so pressing Save with no messenger chosen simply
     * returns without feedback.
     */
    private boolean hasAccountName() {
        if (getAccountName().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * A blank id sets an error on the layout and refocuses the field, while any text clears the
     * error; this runs from the text watcher on every edit and again before saving.
     */
    private boolean validateId() {
        if (getIdText().isEmpty()) {
            idInputLayout.setError("Enter account id");
            requestFocusAndShowKeyboard(idInput);
            return false;
        } else {
            idInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * "WhatsApp" starts AddAccNum, which verifies a phone number, and finishes this activity; the
     * lines after the branch still run on the finishing instance. Any other name becomes the hint,
     * e.g. "Skype" gives "Enter Skype id". Setting the name text also fires the name field's
     * watcher.
     */
    public void selectMessenger(String chosen){
        if(chosen.equals("WhatsApp")){
            Intent intent = new Intent(this,AddAccNum.class);
            startActivityForResult(intent,0);
            finish();
        }else {
            idInput.setHint("Enter " + chosen + " id");
            idInputLayout.setHint("Enter " + chosen + " id");
        }
        accountNameView.setText(chosen);
        idInputLayout.setErrorEnabled(false);
        requestFocusAndShowKeyboard(idInput);
    }

    /**
     * Each watcher is bound to one view and dispatches on that view's id after every change, so
     * one class serves both fields.
     */
    private class FieldTextWatcher implements TextWatcher {

        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.etAccName:
                    hasAccountName();
                    break;
                case R.id.etid:
                    validateId();
                    break;

            }
        }
    }

    /**
     * The name and id are captured as final locals before queuing, so the request body and the
     * saved Account use the values present at the click, even if the fields change while the
     * request is in flight.
     */
    void saveAccount() {
        if (!AppUtil.checkNetworkAvailable(this)) {
            return;
        }

        if (!hasAccountName()) {
            return;
        }

        if (!validateId()) {
            return;
        }

        final String accountName = getAccountName();
        final String id = getIdText();

        Log.i("AddAccActivity", "name " + accountName + " , id " + id);

        progressDialog.setMessage("Saving ...");
        showProgress();

        // POST request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ServerConfig.updateUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("AddAccActivity", "Login Response: " + response.toString());

                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {
                        // The local record pairs the server's "account_id" with the chosen name,
                        // the typed id and the session user; the rowId from the insert goes back
                        // to the caller.
                        String account_id = jObj.getString("account_id");
                        Account account = new Account(
                                account_id,
                                accountName,
                                id,
                                1,
                                session.getUserId());
                        long rowId = accountDb.insertAccount(account);

                        String message = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                        // These extras tell the caller that an account was added and which local
                        // row holds it.
                        Intent intent = new Intent();
                        intent.putExtra("newAdded",true);
                        intent.putExtra("rowId",rowId);
                        setResult(RESULT_OK,intent);

                        AddAcc.this.finish();


                    } else {
                        // Error in service request. Get the error
                        // message
                        String errorMsg = jObj.getString("message");
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks "error" or "message" ends here; the dialog
                    // is already hidden, so the user can press Save again.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this once the retry policy is exhausted; because the dialog is
                // non-cancelable, hiding it here is what gives control back to the user.
                Log.e("AddAccActivity", "Connection Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            // StringRequest form-encodes these pairs as the POST body.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("account_name", accountName);
                params.put("account_id", id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", session.getKey());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each attempt times out after 10000 ms, with Volley's default retry count and backoff;
        // the "req_add_new_acc" tag groups this request for cancelAll.
        App.getInstance().addToRequestQueueWithTag(strReq, "req_add_new_acc");


    }

    /**
     * Save runs the checks and the request; the more button opens ChooseAccountFragment as a
     * dialog tagged "dialog".
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.butSave){
            saveAccount();
        }else if(v.getId() == R.id.but_more){
            ChooseAccountFragment choose = new ChooseAccountFragment();
            choose.show(getSupportFragmentManager(),"dialog");
        }
    }

    /**
     * The progress dialog is made non-cancelable, so Back cannot dismiss it mid-request.
     * selectMessenger runs last because it needs idInput, idInputLayout and accountNameView
     * already bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new LoginPrefs(getApplicationContext());
        accountDb = new ApiDatabase(getApplicationContext());
        setContentView(R.layout.add_acc);
        setTitle("New Account");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        AppCompatButton but = (AppCompatButton) findViewById(R.id.butSave);
        but.setOnClickListener(this);
        AppCompatImageButton moreBut = (AppCompatImageButton) findViewById(R.id.but_more);
        moreBut.setOnClickListener(this);

        accountNameView = (AppCompatTextView) findViewById(R.id.etAccName);
        idInputLayout = (TextInputLayout) findViewById(R.id.inputLayoutid);
        idInput = (AppCompatEditText) findViewById(R.id.etid);

        accountNameView.addTextChangedListener(new FieldTextWatcher(accountNameView));
        idInput.addTextChangedListener(new FieldTextWatcher(idInput));
        requestFocusAndShowKeyboard(idInput);

        String def = getIntent().getExtras().getString("default", null);
        if(!TextUtils.isEmpty(def)){
            selectMessenger(def);
        }
    }
}
