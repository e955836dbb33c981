/*
 * Plain stand-in for the CountryCodePicker library (com.rilixtech.widget.countrycodepicker), which no
 * registry serves here. Written from its callers: a small view over a short country list that shows
 * the selected country's calling code, lets the user pick another from a list, takes a default country
 * by its ISO name code, and watches the phone number view registered with it: a number typed or set
 * there with a leading +code selects that country, and the code moves out of the number.
 */
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class CountryCodePicker extends AppCompatTextView {
    /** ISO name code, English name and calling code of each country offered, by name. */
    private static final String[][] COUNTRIES = {
            {"AU", "Australia", "61"},
            {"BD", "Bangladesh", "880"},
            {"CA", "Canada", "1"},
            {"FR", "France", "33"},
            {"DE", "Germany", "49"},
            {"IN", "India", "91"},
            {"KE", "Kenya", "254"},
            {"MY", "Malaysia", "60"},
            {"NP", "Nepal", "977"},
            {"NG", "Nigeria", "234"},
            {"PK", "Pakistan", "92"},
            {"SA", "Saudi Arabia", "966"},
            {"SG", "Singapore", "65"},
            {"ZA", "South Africa", "27"},
            {"LK", "Sri Lanka", "94"},
            {"AE", "United Arab Emirates", "971"},
            {"GB", "United Kingdom", "44"},
            {"US", "United States", "1"},
    };

    private int selected;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int local = indexOf(Locale.getDefault().getCountry());
        select(local >= 0 ? local : indexOf("US"));
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(view -> showCountryList());
    }

    /** Selects the country of this ISO name code (such as "IN"); a code not offered changes nothing. */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        int index = indexOf(nameCode);
        if (index >= 0) {
            select(index);
        }
    }

    /** The selected country's calling code with a plus, such as "+91". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + COUNTRIES[selected][2];
    }

    /** Watches the view holding the phone number (see the class comment). */
    public void registerPhoneNumberTextView(TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable number) {
                takeCountryCode(number);
            }
        });
        takeCountryCode(textView.getEditableText());
    }

    private void takeCountryCode(Editable number) {
        if (number == null || number.length() < 2 || number.charAt(0) != '+') {
            return;
        }
        String digits = number.toString().substring(1);
        // Calling codes are prefix-free, so at most one code (US and Canada share theirs) matches.
        for (int i = 0; i < COUNTRIES.length; i++) {
            String code = COUNTRIES[i][2];
            if (digits.startsWith(code)) {
                select(COUNTRIES[selected][2].equals(code) ? selected : i);
                int end = code.length() + 1;
                while (end < number.length() && number.charAt(end) == ' ') end++;
                number.delete(0, end);
                return;
            }
        }
    }

    private void showCountryList() {
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            labels[i] = COUNTRIES[i][1] + " (+" + COUNTRIES[i][2] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    select(which);
                    dialog.dismiss();
                })
                .show();
    }

    private void select(int index) {
        selected = index;
        setText(COUNTRIES[index][0] + " +" + COUNTRIES[index][2]);
    }

    private static int indexOf(String nameCode) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equalsIgnoreCase(nameCode)) {
                return i;
            }
        }
        return -1;
    }
}
