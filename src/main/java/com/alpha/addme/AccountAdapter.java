/*
 * Adapts the Account list it is given into two-line rows, messenger name on top and account id
 * below. Rows are built from getItem, which reads the same list passed to the super constructor,
 * so whoever owns that list only has to change it in place and call notifyDataSetChanged.
 */
package com.alpha.addme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists another user's accounts in ViewProfile: each row shows the messenger name and the id.
 * The list is ViewProfile's own, so notifyDataSetChanged shows what loadAccounts put in it.
 */
public class AccountAdapter extends ArrayAdapter<Account> {

    /**
     * Kept only to look up the layout inflater service when each row is built.
     */
    private final Context context;

    public AccountAdapter(Context context, ArrayList<Account> accounts) {
        super(context, android.R.layout.simple_list_item_2, accounts);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The position indexes the list held by ArrayAdapter, which is the caller's list, not a
        // copy taken here.
        Account account = getItem(position);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the passed-in view is not reused; parent
        // supplies layout parameters, and attachToRoot is false because the list view attaches the
        // returned row itself.
        View rowView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

        ((TextView) rowView.findViewById(android.R.id.text1)).setText(account.getName());
        ((TextView) rowView.findViewById(android.R.id.text2)).setText(account.getAccountId());
        return rowView;
    }
}
