// Stand-in for the international phone number input view; not the real library. The user types
// the number; libphonenumber checks it and gives its E.164 form. A number without a country code
// is read in the device's country.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A plain EditText here; the real view is a layout with a country picker beside the number field.
 */
public class IntlPhoneInput extends EditText {
    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return PhoneNumberUtil.getInstance().parse(getText().toString(), Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            return null;
        }
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    public String getNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? null : PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
