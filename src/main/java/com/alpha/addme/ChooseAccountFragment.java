/*
 * Dialog that lists every name in AddAcc.MESSENGER_NAMES and, when one is tapped, closes itself
 * and hands the chosen name to the hosting AddAcc activity. The host is captured in onAttach, the
 * names are filled in onCreateView, and the adapter is attached in onActivityCreated, once both
 * the list view and the names exist.
 */
package com.alpha.addme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ChooseAccountFragment extends AppCompatDialogFragment implements AdapterView.OnItemClickListener{

    ArrayList<String> names = new ArrayList<>();
    ListView accountList;
    AddAcc host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment, null, false);
        accountList = (ListView)view.findViewById(R.id.list);
        getDialog().setTitle("Choose Account");
        loadNames();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than AddAcc throws ClassCastException here.
        host = (AddAcc) activity;
    }

    /**
     * Appends to names without clearing it first.
     */
    void loadNames(){
        for( String name : AddAcc.MESSENGER_NAMES){
            names.add(name);
        }
    }

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,names);

        accountList.setAdapter(adapter);
        accountList.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the host is told, and the name is looked up by the tapped
        // row's position.
        dismiss();
        host.selectMessenger(names.get(position));
    }
}
