/*
 * Wraps a contact string and offers static checks for mail, mobile and phone values. Each
 * validator takes several candidates and returns true as soon as one passes. It returns false when
 * none passes, including for an empty argument list.
 */
package com.ralmefen.app.entity;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ContactString {
    private String value;

    public ContactString(String value) {
        this.value = value;
    }

    public static boolean isMailValid(String... value) {
        // invalid stays true while every candidate so far fails; the first passing candidate
        // returns true at once.
        boolean invalid = true;
        for (int i = 0; i < value.length; ++i) {
            invalid = invalid && (value[i] == null || value[i].isEmpty() || !value[i].contains("@"));
            if (!invalid)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return value;
    }

    // remove non digit char and return last 8 numbers
    public static String digitsOf(String mobile) {
        // mobile must be non-null. Example: "+53 5-123-4567" splits into "", "53", "5", "123" and
        // "4567"; the empty piece is skipped, the joined digits are "5351234567" and the last
        // eight are "51234567".
        String[] str = mobile.split("\\D+");
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < str.length; ++i) {
            if (!str[i].isEmpty())
                buff.append(str[i]);
        }
        return buff.substring(Math.max(0, buff.length() - 8), buff.length());
    }

    public static boolean isMobileValid(String... value) {
        boolean invalid = true;
        for (int i = 0; i < value.length; ++i) {
            invalid = invalid && (value[i] == null || value[i].isEmpty() ||
                    !Pattern.matches("5\\d{7}", digitsOf(value[i])));
            if (!invalid)
                return true;
        }
        return false;
    }

    public static boolean isPhoneValid(String... value) {
        boolean invalid = true;
        for (int i = 0; i < value.length; ++i) {
            // Needs a non-empty string of digits only, so spaces or a leading + fail.
            invalid = invalid && (value[i] == null || value[i].isEmpty() || !TextUtils.isDigitsOnly(value[i]));
            if (!invalid)
                return true;
        }
        return false;
    }

}
