package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Stand-in for the CountryCodePicker widget (served only outside the registries used here): shows
 * the selected country's calling code and, with libphonenumber, checks and builds the full number
 * from the phone field registered with it.
 */
public class CountryCodePicker extends TextView {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private String nameCode;
    private EditText phoneField;
    private OnCountryChangeListener countryChangeListener;

    /** Told when the selected country changes. */
    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String country = Locale.getDefault().getCountry();
        setCountryForNameCode(util.getCountryCodeForRegion(country) == 0 ? "US" : country);
    }

    public String getSelectedCountryNameCode() {
        return nameCode;
    }

    public String getSelectedCountryCode() {
        return String.valueOf(util.getCountryCodeForRegion(nameCode));
    }

    public void setCountryForNameCode(String nameCode) {
        this.nameCode = nameCode.toUpperCase(Locale.ROOT);
        setText("+" + getSelectedCountryCode());
        if (countryChangeListener != null) {
            countryChangeListener.onCountrySelected(new Country(this.nameCode, getSelectedCountryCode()));
        }
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.countryChangeListener = listener;
    }

    public void setCountryForPhoneCode(int phoneCode) {
        setCountryForNameCode(util.getRegionCodeForCountryCode(phoneCode));
    }

    public void registerPhoneNumberTextView(EditText phoneField) {
        this.phoneField = phoneField;
    }

    public void setTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }

    /** The full number: "+", the calling code and the digits of the phone field. */
    public String getNumber() {
        String digits = phoneField == null ? "" : phoneField.getText().toString().replaceAll("[^0-9]", "");
        return "+" + getSelectedCountryCode() + digits;
    }

    /** Whether the phone field holds a valid number of the selected country. */
    public boolean isValid() {
        try {
            Phonenumber.PhoneNumber number = util.parse(phoneField.getText().toString(), nameCode);
            return util.isValidNumberForRegion(number, nameCode);
        } catch (NumberParseException | NullPointerException e) {
            return false;
        }
    }
}
