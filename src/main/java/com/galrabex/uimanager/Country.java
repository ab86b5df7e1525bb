/*
 * Holds a country's code, name and flag URL; toString returns the name, which the ArrayAdapter in
 * GalrabexCountriesDropdown shows as each row's text.
 */
package com.galrabex.uimanager;

/**
 * A country of the banks; the dropdown shows its name.
 */
class Country {
    private final String countryCode;
    private final String name;
    private final String flagUrl;

    Country(String countryCode, String name, String flagUrl) {
        this.countryCode = countryCode;
        this.name = name;
        this.flagUrl = flagUrl;
    }

    String getCountryCode() {
        return countryCode;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
