/*
 * Fills each row of a user search list with a UserInfo's name, status, an avatar fetched by Glide,
 * and a gender icon. The adapter reads from its own users list instead of ArrayAdapter's storage,
 * and overrides getCount so that list's size decides how many rows are shown.
 */
package com.alpha.addme;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
* Used to inflate user items in a ListView.
*/
public class UserAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Held by reference, so changes the caller makes to the list show once notifyDataSetChanged is
     * called.
     */
    ArrayList<UserInfo> users;

    public UserAdapter(Context context, ArrayList<UserInfo> users) {
        super(context, R.layout.user_search_item);

        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        UserInfo user = users.get(position);
        
        // A fresh row is inflated on every call; the view argument is not reused.
        LayoutInflater inflater =
              (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // get rowView from inflater
      View rowView = inflater.inflate(R.layout.user_search_item, parent, false);

        TextView tvName = (TextView) rowView.findViewById(R.id.name);
        tvName.setText(user.getName());

        // An empty or null status leaves the status view with whatever text the layout defines.
        if (!TextUtils.isEmpty(user.getStatus()))
        {
            TextView tvStatus = (TextView) rowView.findViewById(R.id.status);
            tvStatus.setText(user.getStatus());
        }
        
        ImageView ivAvatar = (ImageView) rowView.findViewById(R.id.ivAvatar);
        // The avatar address is the configured prefix followed directly by the uid, with
        // empty_avatar shown while the image loads.
        String avatarUrl = ServerConfig.avatarUrl + user.getUid();
        
        Glide.with(context).load(avatarUrl)
                .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar))
                .into(ivAvatar);

        ImageView ivGender = (ImageView) rowView.findViewById(R.id.ivGender);
        ivGender.setImageResource(user.getAvatarResId());
        
        return rowView;
    }

}
