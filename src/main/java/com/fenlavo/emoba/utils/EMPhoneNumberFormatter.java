package com.fenlavo.emoba.utils;

public class EMPhoneNumberFormatter {

    /**
     * Formats a 10-digit (US) phone number for display: "5551234567" gives "(555) 123-4567", and
     * with a leading 1 "+1 (555) 123-4567". Anything else is returned as given; null gives "".
     */
    public static String formatPhoneNo(String phoneNo) {
        if (phoneNo == null) return "";
        String digits = phoneNo.replaceAll("[^\\d]", "");
        String prefix = "";
        if (digits.length() == 11 && digits.startsWith("1")) {
            prefix = "+1 ";
            digits = digits.substring(1);
        }
        if (digits.length() != 10) return phoneNo;
        return prefix + "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
