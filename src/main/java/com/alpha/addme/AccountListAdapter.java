/*
 * Binds a list of Account objects to RecyclerView rows inflated from file_view, showing name,
 * account id and a status icon. It routes row taps and popup-menu choices back to the hosting
 * ProfileEdit activity. The host is asked at bind time through isAccountDisabled, which hides the
 * menu button and swaps in the disabled icon. Each view holder remembers the position it was last
 * bound to, and both click paths pass that position to the host.
 */
package com.alpha.addme;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

    public  class AccountListAdapter extends RecyclerView.Adapter {
        private List<Account> items = new ArrayList<Account>();
        ProfileEdit host;

        /**
         * The list is kept by reference, so the host's later changes to it appear once this
         * adapter is notified.
         */
        AccountListAdapter (List<Account> items, ProfileEdit act) {
            this.items = items;
            this.host = act;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createHolder(parent, type);
        }

        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder, int pos) {
            // The cast holds because createHolder is the only place holders are made, and it
            // builds only AccountViewHolder.
            bindAccount((AccountViewHolder) holder, pos);
        }

        @Override
        public void onAttachedToRecyclerView (RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public void bindAccount(AccountViewHolder holder, int pos) {
            holder.nameText.setText(items.get(pos).getName());
            holder.accountIdText.setText(items.get(pos).getAccountId());
            if(items.get(pos).getStatus() == 1)
                holder.statusIcon.setImageResource(R.drawable.status_visible);
            else
                holder.statusIcon.setImageResource(R.drawable.status_invisible);

            // This check runs after the status icon is chosen, so for a disabled row its icon
            // overrides either status icon.
            if(host.isAccountDisabled(pos)){
                holder.menuButton.setVisibility(View.GONE);
                holder.statusIcon.setImageResource(R.drawable.status_disable);
            } else {
                holder.menuButton.setVisibility(View.VISIBLE);
            }

            // The listeners are attached once in the holder's constructor, so they read this field
            // to report the row the holder currently shows after recycling.
            holder.position = pos;
        }

        public AccountViewHolder createHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_view, parent, false);
            AccountViewHolder vh = new AccountViewHolder(v, host);
            return vh;
        }

        public static class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameText, accountIdText;
            CardView card;
            ImageView statusIcon, menuButton;
            View rowView;
            ProfileEdit host;
            int position = 0;

            AccountViewHolder(View v, ProfileEdit act) {
                super(v);

                host = act;
                rowView = v;

                card = (CardView) v.findViewById(R.id.cv);

                nameText = (TextView) v.findViewById(R.id.name);
                accountIdText = (TextView) v.findViewById(R.id.size);
                statusIcon = (ImageView) v.findViewById(R.id.ivStatus);
                menuButton = (ImageView) v.findViewById(R.id.Menu);
                // The holder itself handles menu-button clicks through onClick below, while the
                // card gets its own listener for plain row taps.
                menuButton.setOnClickListener(this);

                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads position when the tap happens, not when the listener was created,
                        // so it follows rebinding.
                        host.onAccountClicked(position);
                    }
                });

            }

            @Override
            public void onClick(View v) {
                Log.i("onClick", "More clicked");
                // The popup uses the host activity as its context and is anchored to the row's
                // menu button.
                PopupMenu popupMenu = new PopupMenu(host, menuButton);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Hands over the row view, the chosen menu item id and the last bound
                        // position; returning true marks the click as handled.
                        host.onAccountMenuItemClicked(rowView, item.getItemId(), position);
                        return true;
                    }

                });

                popupMenu.show();

            }
        }
    }
