// Stand-in for com.firebaseui:firebase-ui-auth (PhoneNumberUtils), which no registry here serves.
// formatUsingCurrentCountry gives the number in E.164, read with the device's country (SIM, then
// network, then the default locale) through libphonenumber; a number it cannot read is returned
// unchanged.
package com.firebase.ui.auth.util.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    public static String formatUsingCurrentCountry(String phoneNumber, Context context) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phoneNumber, currentCountry(context)),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return phoneNumber;
        }
    }

    private static String currentCountry(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (TextUtils.isEmpty(country)) country = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        return country.toUpperCase(Locale.ROOT);
    }
}
