/*
 * Lets the user pick a category and a language from two spinners. They are filled from the
 * "categories" and "languages" char sequence arrays in the arguments. Each spinner's listener
 * keeps the current pick in a field. The filter button passes both fields to the target fragment,
 * cast to SharedFragment, and closes the dialog. So the caller must set both arguments and a
 * target fragment before showing it.
 */
package com.cyroza.icommerce;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class ResourcesDialogFragment extends DialogFragment {

    /**
     * Last picks reported by the spinners; null until a selection arrives.
     */
    String language, category;

    /**
     * Empty constructor the framework uses to re-create the fragment; all data comes through the
     * arguments.
     */
    public ResourcesDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories_dialog, container, false);

        final Bundle bundle = getArguments();

        final CharSequence[] categories = bundle.getCharSequenceArray("categories");

        Spinner categoriesSpinner = (Spinner) view.findViewById(R.id.categoriesSpinner);
        ArrayAdapter<CharSequence> categoriesAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, categories);
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoriesSpinner.setAdapter(categoriesAdapter);

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index maps straight into the array given to the adapter, so the order in the
                // arguments is the order shown.
                category = categories[i].toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final CharSequence[] languages = bundle.getCharSequenceArray("languages");

        Spinner languagesSpinner = (Spinner) view.findViewById(R.id.languagesSpinner);
        ArrayAdapter<CharSequence> languagesAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, languages);
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languagesSpinner.setAdapter(languagesAdapter);

        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                language = languages[i].toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button filterButton = (Button)view.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever the fields hold at the tap; if a listener has not fired yet, that
                // value is null.
                setFilter(category, language);
                dismiss();
            }
        });

        return view;
    }

    /**
     * Hands the picks to the target fragment. CategoriesDialogFragment sends them to a
     * LibraryFragment instead.
     */
    void setFilter(String category, String language) {
        ((SharedFragment)getTargetFragment()).setFilter(category, language);
    }
}
