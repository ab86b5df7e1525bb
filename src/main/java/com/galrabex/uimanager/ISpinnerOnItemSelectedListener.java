/*
 * Receives the selection as Object; GalrabexCountriesDropdown passes the Country at the chosen
 * position.
 */
package com.galrabex.uimanager;

/**
 * Gets the {@link Country} chosen in a {@link GalrabexCountriesDropdown}.
 */
interface ISpinnerOnItemSelectedListener {
    void onItemSelected(Object item);
}
