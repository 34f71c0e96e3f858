package com.rilixtech.widget.countrycodepicker;

/**
 * Stand-in for the picker's country (see CountryCodePicker): the region's name code and its
 * calling code.
 */
public class Country {
    private final String iso;
    private final String phoneCode;

    public Country(String iso, String phoneCode) {
        this.iso = iso;
        this.phoneCode = phoneCode;
    }

    public String getIso() {
        return iso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }
}
