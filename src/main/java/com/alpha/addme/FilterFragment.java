/*
 * Dialog for editing the search filters held on the Search activity: gender, whether users have
 * accounts or a picture, and country. On creation it copies the activity's current values into
 * switches, radio buttons and a country spinner. On OK it writes them back into the same fields,
 * dismisses itself and calls runSearch. The host activity must be a Search, since both paths cast
 * getActivity to it.
 */
package com.alpha.addme;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilterFragment extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Builds a sorted list of non-blank country display names, taken from every locale the runtime
     * offers and named in the default locale's language. Locales for two languages in the same
     * country give the same name, which is added only once.
     */
    private List<String> getCountryNames(){
        Locale[] ctrys = Locale.getAvailableLocales();
        List<String> lst = new ArrayList<>();
        for(Locale ctryLocale : ctrys){
            String ctry = ctryLocale.getDisplayCountry();
            if((ctry.trim().length()>0)&&(!lst.contains(ctry)))
                lst.add(ctry);

        }

        Collections.sort(lst);

        return lst;
    }


    public FilterFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the title in the arguments bundle, where onCreateView reads it back; a fragment made
     * with the bare constructor has no arguments, and getArguments then returns null.
     */
    public static FilterFragment newInstance(String title) {
        FilterFragment frag = new FilterFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter_fragment, container, false);

        String title = getArguments().getString("title");
        getDialog().setTitle(title);
        Button okButton = (Button)rootView.findViewById(R.id.butOk);

        okButton.setOnClickListener(this);

        Search search = (Search) getActivity();

        ((Switch)rootView.findViewById(R.id.haveAcc)).setChecked(search.haveAcc);
        ((Switch)rootView.findViewById(R.id.havePic)).setChecked(search.havePic);
        ((RadioButton)rootView.findViewById(R.id.radioBoth)).setChecked(search.gender==null);
        ((RadioButton)rootView.findViewById(R.id.radioMale)).setChecked(search.gender != null && search.gender.equals("M"));
        ((RadioButton)rootView.findViewById(R.id.radioFemale)).setChecked(search.gender != null && search.gender.equals("F"));

        List<String> data = getCountryNames();
        MaterialSpinner spinner = (MaterialSpinner) rootView.findViewById(R.id.spinnerCtry);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, data);

        spinner.setAdapter(adapter);
        // The adapter index is shifted by one spinner row; a country missing from the list gives
        // -1 + 1 = 0. Any exception is swallowed, leaving the spinner's default selection.
        try{
            if(search.country != null)
                spinner.setSelection(adapter.getPosition(search.country)+1);
        }catch(Exception e){}


        return rootView;
    }

    /**
     * A selection of "Any" becomes null, the same value onCreateView treats as no preselected
     * country.
     */
    String getSelectedCountry(){
        MaterialSpinner spinner= (MaterialSpinner) getView().findViewById(R.id.spinnerCtry);
        String result = spinner.getSelectedItem().toString();
        if(result==null || result.equals("Any"))
            result = null;
        return result;
    }

    /**
     * "Both" gives null; otherwise a checked male button gives "M" and anything else "F", the
     * codes onCreateView checks.
     */
    String getSelectedGender(){
        if(((RadioButton)getView().findViewById(R.id.radioBoth)).isChecked())
            return null;
        else
            return ((RadioButton)getView().findViewById(R.id.radioMale)).isChecked() ? "M":"F";
    }

    @Override
    public void onClick(View v) {
        Search search = (Search)getActivity();
        search.gender = getSelectedGender();
        search.haveAcc = ((Switch)getView().findViewById(R.id.haveAcc)).isChecked();
        search.havePic = ((Switch)getView().findViewById(R.id.havePic)).isChecked();
        search.country = getSelectedCountry();

        Log.i("onClick", getSelectedGender() +" , " + search.haveAcc + " , " + search.havePic + " , ctry  " + search.country);
        dismiss();
        search.runSearch();
    }


}
