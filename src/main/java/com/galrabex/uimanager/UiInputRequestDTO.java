/*
 * Holds one posted form field as a name and value pair, both fixed by the constructor.
 */
package com.galrabex.uimanager;

/**
 * A form input as it is posted: its name and value.
 */
class UiInputRequestDTO {
    private final String name;
    private final String value;

    UiInputRequestDTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
