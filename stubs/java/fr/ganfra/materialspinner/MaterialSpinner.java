// Stand-in for the material spinner view; not the real library. Position 0 is a hint row whose
// text is the layout's android:prompt; the adapter's items follow from position 1.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Unlike the library's view, this stub reads no ms_ attributes from the layout and draws no
 * underline, floating label or error text; its hint row shows android:prompt instead.
 */
public class MaterialSpinner extends Spinner {
    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(final SpinnerAdapter items) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.getCount() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? getPrompt() : items.getItem(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? hintRow(parent) : items.getView(position - 1, null, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? hintRow(parent) : items.getDropDownView(position - 1, null, parent);
            }
        });
    }

    private View hintRow(ViewGroup parent) {
        TextView row = (TextView) LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        row.setText(getPrompt());
        return row;
    }
}
