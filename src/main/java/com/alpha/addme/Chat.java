/*
 * Shows a shared chat room. The chat JSON cached in LoginPrefs is parsed first, so the list fills
 * at once. refreshMessages then GETs ServerConfig.chatUrl, stores the raw reply back in LoginPrefs
 * and parses it again. The messages list is the one state: ChatAdapter sizes and fills its rows
 * from it, not from ArrayAdapter's own array. Sending PUTs the name and text, and on a success
 * reply appends the message locally without refetching. Pull-to-refresh and the refresh menu item
 * both go through refreshMessages, which needs a network. A banner ad loads at the end of
 * onCreate.
 */
package com.alpha.addme;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AppCompatActivity implements
        View.OnClickListener, SwipyRefreshLayout.OnRefreshListener {
    AdView adView;
    ListView messageList;
    /**
     * parseMessages, sendMessage and ChatAdapter all use this list; Volley delivers responses on
     * the main thread, so it is not touched from other threads.
     */
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Null until the first successful parse; sendMessage and the JSON error path check for this
     * before notifying.
     */
    ChatAdapter adapter;
    private LoginPrefs session;

    private SwipyRefreshLayout swipeRefresh;

    /**
     * Builds an ad request that marks the listed devices as test devices, then loads it into the
     * banner.
     */
    void loadAd(){
        adView = (AdView) findViewById(R.id.adChat);
        AdRequest req = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .addTestDevice(getString(R.string.test_device1))
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        adView.loadAd(req);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        refreshMessages();
    }

    /**
     * name decides which row layout is used and the avatar text prefix; id is appended to the
     * avatar URL.
     */
    class ChatMessage {
        String name;
        String id;
        String message;
    }

    /**
     * Empty input is ignored. The field is cleared as soon as the request is queued, not when the
     * server confirms.
     */
    public void sendTypedMessage(){
        EditText editMsg = (EditText) findViewById(R.id.textMsg);
        final String message = editMsg.getText().toString();

        if(message != null){
            if(message.length() < 1){
                return;
            }
            sendMessage(message);
            editMsg.setText("");
        }
    }

    /**
     * A reply whose "error" is true shows nothing. On success, if no adapter exists yet, the
     * message is only stored, and the next parse replaces the list.
     */
    public void sendMessage(final String message) {

        // PUT request
        StringRequest strReq = new StringRequest(Request.Method.PUT,
                ServerConfig.chatUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("sendMessage","chat send Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.name = session.getName();
                        chatMessage.id = session.getUserId();
                        chatMessage.message = message;
                        messages.add(chatMessage);
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                            // The appended message is always the last item, so selecting count - 1
                            // scrolls to it.
                            messageList.setSelection(messageList.getCount()-1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("sendMessage","Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", session.getName());
                params.put("message", message);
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
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Replaces the whole list. Inserting each entry at index 0 reverses the server order: "chat"
     * [c, b, a] becomes [a, b, c], so the first server entry is shown last. If an entry lacks a
     * field, the list keeps only what was parsed before it and the adapter is not rebuilt, only
     * notified.
     */
    void parseMessages(final String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            boolean error = jObj.getBoolean("error");

            // Check for error node in json
            if (!error) {
                JSONArray jsonMsgs = jObj.getJSONArray("chat");
                messages.clear();
                for(int i = 0; i < jsonMsgs.length(); i++){
                    JSONObject jMsg = jsonMsgs.getJSONObject(i);
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.name = jMsg.getString("name");
                    chatMessage.id = jMsg.getString("id");
                    chatMessage.message = jMsg.getString("message");
                    messages.add(0,chatMessage);
                }
                updateAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A new adapter is set for each parse instead of notifying the old one. getCount reads
     * messages.size(), so the new adapter reflects the refilled list and the view jumps to its
     * last row.
     */
    void updateAdapter(){
        adapter = new ChatAdapter(this);
        messageList.setAdapter(adapter);
        messageList.setSelection(messageList.getCount()-1);
    }

    /**
     * The raw reply is cached before parsing, so the next onCreate starts from this text even when
     * it reports an error. The spinner is stopped in both callbacks.
     */
    void loadMessages(){

        // GET request
        StringRequest strReq = new StringRequest(Request.Method.GET,
                ServerConfig.chatUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("loadMessages","chat Response: " + response.toString());
                Chat.this.swipeRefresh.setRefreshing(false);
                Chat.this.session.saveChat(response);
                parseMessages(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Chat.this.swipeRefresh.setRefreshing(false);
                Log.i("loadMessages","Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", session.getKey());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * When offline this returns without showing the spinner; otherwise the spinner stays on until
     * a loadMessages callback turns it off.
     */
    void refreshMessages(){
        if (!AppUtil.checkNetworkAvailable(this)) {
            return;
        }
        swipeRefresh.setRefreshing(true);
        loadMessages();
    }

    /**
     * The base class is given only a layout and no items; the getCount and getView overrides are
     * what make rows appear.
     */
    public class ChatAdapter extends ArrayAdapter<String> {
        private Context context = null;

        public ChatAdapter(Context context) {
            super(context, R.layout.chat_chat);
            this.context = context;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row uses chat_me when its sender name equals the session's name, and chat_chat
            // otherwise.
            ChatMessage message = messages.get(position);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
            int res;
            if(message.name.equals(session.getName())){
                res = R.layout.chat_me;
            }else{
                res = R.layout.chat_chat;
            }
            View itemView = vi.inflate(res, parent, false);

            // Now we can fill the layout with the right values
            TextView chatText = (TextView) itemView.findViewById(R.id.tvChatContent);
            chatText.setText(message.name + ": " + message.message);
            ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
            // The avatar URL is ServerConfig.avatarUrl with the sender id appended, and
            // empty_avatar shows while it loads.
            Glide.with(context)
                    .load(ServerConfig.avatarUrl + message.id)
                    .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar))
                    .into(avatar);
            return itemView;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ButtonSend){
            sendTypedMessage();
        }
    }

    /**
     * The cached chat is parsed before the network refresh, so the last fetched list appears even
     * offline; refreshMessages then replaces it when a reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new LoginPrefs(getApplicationContext());
        setContentView(R.layout.chat);
        setTitle("Chat");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);

        messageList = (ListView) findViewById(R.id.lvUsers);
        Button sendButton = (Button) findViewById(R.id.ButtonSend);
        sendButton.setOnClickListener(this);

        swipeRefresh = (SwipyRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setDistanceToTriggerSync(20);

        final String chat = session.getChat();
        if(chat != null){
            parseMessages(chat);
        }
        refreshMessages();
        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the refresh item is handled here; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshMessages();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the spinner when leaving the screen; a request still in flight calls
     * setRefreshing(false) again when it completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(adView != null){
            adView.pause();
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
