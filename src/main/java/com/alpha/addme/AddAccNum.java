/*
 * Adds a WhatsApp account identified by a phone number, posting it only after Firebase phone
 * verification completes for that number. A successful save calls saveAccount twice. The first
 * call records verifiedNumber and starts verifyPhoneNumber. onVerificationCompleted then sets
 * verified and calls it again, which POSTs "WhatsApp" and the number to ServerConfig.updateUrl and
 * inserts an Account locally. A failed verification or an auto-retrieval timeout ends the activity
 * through cancelAndFinish, while a server success returns "newAdded" and "rowId" like AddAcc does.
 */
package com.alpha.addme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccNum extends AppCompatActivity implements
        View.OnClickListener {

    IntlPhoneInput phoneInput;
    ApiDatabase accountDb;
    /**
     * This fixed value is sent as account_name; nothing on this screen changes it.
     */
    String accountType = "WhatsApp";
    private ProgressDialog progressDialog;
    private LoginPrefs session;

    /**
     * requestVerification passes this object, so it must exist before any Save click; onCreate
     * assigns it before the user can press anything.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;

    private void requestFocusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The dialog stays up for the whole verification and is hidden only by cancelAndFinish or by
     * the save request's callbacks that follow. Verification waits up to 40 seconds, and passing
     * the activity ties the callbacks to it.
     */
    private void requestVerification(String number){
        progressDialog.setMessage("Verifying Number ...");
        showProgress();

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,             // Phone number to verify
                40,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                AddAccNum.this,               // Activity (for callback binding)
                verificationCallbacks);        // OnVerificationStateChangedCallbacks
    }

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
     * Returns null for an invalid number; saveAccount checks isValid first, so the id it uses is
     * non-null.
     */
    private String getPhoneNumber(){
        String phone = null;
        if(phoneInput.isValid()){
            phone =  phoneInput.getNumber();
        }
        return phone;
    }

    /**
     * Set by onVerificationCompleted for verifiedNumber, the number last sent to verification.
     * Saving another number resets it and starts a new verification.
     */
    boolean verified = false;
    String verifiedNumber;

    /**
     * The result is RESULT_OK with an intent carrying no "newAdded" or "rowId", which sets it
     * apart from a successful save.
     */
    void cancelAndFinish(){
        hideProgress();
        setResult(RESULT_OK,new Intent());
        finish();
    }

    /**
     * For example, if number A was verified and the field is then edited to B, B differs from
     * verifiedNumber, so B goes through verification before anything is posted.
     */
    void saveAccount() {
        if (!AppUtil.checkNetworkAvailable(this)) {
            return;
        }

        if (!phoneInput.isValid()) {
            Toast.makeText(this,"Number Not Valid",Toast.LENGTH_SHORT).show();
            return;
        }

        final String name = accountType;
        final String id = getPhoneNumber();

        Log.i("AddAccNActivity", "name " + name + " , id " + id);

        // On the first click verified is false, so this branch always runs. The POST below is
        // reached only on the re-entry from onVerificationCompleted, or on a later click with the
        // same number after a failed save.
        if(!verified || !id.equals(verifiedNumber)){
            verified = false;
            verifiedNumber = id;
            requestVerification(id);
            return;
        }

        // On re-entry the dialog is already showing from verification, so only its text changes
        // and showProgress skips show().
        progressDialog.setMessage("Saving ...");
        showProgress();

        // POST request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ServerConfig.updateUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("AddAccNActivity", "Login Response: " + response.toString());

                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {
                        // The local record pairs the server's "account_id" with "WhatsApp", the
                        // verified number and the session user; the insert's rowId goes back to
                        // the caller.
                        String account_id = jObj.getString("account_id");
                        Account account = new Account(
                                account_id,
                                name,
                                id,
                                1,
                                session.getUserId());
                        long rowId = accountDb.insertAccount(account);
                        String message = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        intent.putExtra("newAdded",true);
                        intent.putExtra("rowId",rowId);
                        setResult(RESULT_OK,intent);

                        // Closes only on success. On a server or JSON error the user can press
                        // Save again, and for the same number no new verification is started.
                        AddAccNum.this.finish();


                    } else {
                        // Error in service request. Get the error
                        // message
                        String errorMsg = jObj.getString("message");
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A connection failure after all retries leaves the activity open with verified
                // still true, so pressing Save again with the same number posts at once.
                Log.e("AddAccNActivity", "Connection Error: " + error.getMessage());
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
                params.put("account_name", name);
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
        strReq.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each attempt times out after 10000 ms, with Volley's default retry count and backoff,
        // under the same tag AddAcc uses.
        App.getInstance().addToRequestQueueWithTag(strReq, "req_add_new_acc");
    }

    /**
     * Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.butSave){
            saveAccount();
        }else if(v.getId() == R.id.but_cancel){
            finish();
        }
    }

    /**
     * The dialog is made non-cancelable, so only the callbacks close it. The verification
     * callbacks are built at the end of onCreate, which is still before any click can reach
     * saveAccount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new LoginPrefs(getApplicationContext());
        accountDb = new ApiDatabase(getApplicationContext());
        setContentView(R.layout.add_acc_num);
        setTitle("New Account");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        AppCompatButton but = (AppCompatButton) findViewById(R.id.butSave);
        but.setOnClickListener(this);
        AppCompatButton butCancel = (AppCompatButton) findViewById(R.id.but_cancel);
        butCancel.setOnClickListener(this);

        phoneInput = (IntlPhoneInput) findViewById(R.id.phone_input);
        requestFocusAndShowKeyboard(phoneInput);

        verificationCallbacks =

                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    // Only the flag is used, not the credential. The re-entered saveAccount checks
                    // the network and the number's validity again and compares the current input
                    // with verifiedNumber.
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        Log.d("AddAccNActivity", "onVerificationCompleted:" + credential);
                        verified = true;
                        saveAccount();
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Log.w("AddAccNActivity", "onVerificationFailed", e);
                        Toast.makeText(AddAccNum.this,"Number verification failed!",Toast.LENGTH_LONG).show();
                        cancelAndFinish();

                    }

                    // No manual code entry exists here, so when auto-retrieval runs out after the
                    // 40-second window this is handled the same as a failure.
                    @Override
                    public void onCodeAutoRetrievalTimeOut(String verificationId) {
                        super.onCodeAutoRetrievalTimeOut(verificationId);
                        Toast.makeText(AddAccNum.this,"Number verification failed!",Toast.LENGTH_LONG).show();
                        cancelAndFinish();
                    }

                    // Only logs; the verification id and the resend token are not kept.
                    @Override
                    public void onCodeSent(String verificationId,
                                      PhoneAuthProvider.ForceResendingToken token) {
                        Log.d("AddAccNActivity", "onCodeSent:" + verificationId);
                    }
                };

    }
}
