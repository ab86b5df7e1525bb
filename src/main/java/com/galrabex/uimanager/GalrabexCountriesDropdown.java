/*
 * Shows countries in a dropdown spinner, using each Country's toString as the row text, and
 * preselects the country whose code matches. setSpinnerOnItemSelectedListener adapts the spinner's
 * selection events into one callback that carries the chosen Country.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;
import java.util.Objects;

/**
 * A dropdown of the countries' names, with the country of the given code selected.
 */
class GalrabexCountriesDropdown extends Spinner {

    GalrabexCountriesDropdown(Context context, List<Country> countries, String countryCode) {
        super(context, MODE_DROPDOWN);
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                countries));
        // With no match the first row stays selected; with duplicate codes the last match wins,
        // because the loop never stops early.
        for (int i = 0; i < countries.size(); i++) {
            if (Objects.equals(countries.get(i).getCountryCode(), countryCode)) {
                setSelection(i);
            }
        }
    }

    void setSpinnerOnItemSelectedListener(ISpinnerOnItemSelectedListener listener) {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report their initial selection, so this may fire once after layout
                // without any tap.
                listener.onItemSelected(getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
