package com.fenlavo.emoba.utils;

import java.util.ArrayList;
import java.util.List;

public class EMUtil {

    /**
     * Returns list of strings from a range of ints by step 1
     * @param begin
     * @param end
     * @return
     */
    public static String[] getRangeList(int begin, int end) {
        return getRangeList(begin, end, 1);
    }

    /**
     * Returns list of strings from a range of ints by step
     * @param begin
     * @param end
     * @param step
     * @return
     */
    public static String[] getRangeList(int begin, int end, int step) {
        List<String> list = new ArrayList<>();
        while(begin <= end) {
            list.add(String.valueOf(begin));
            begin += step;
        }

        String[] retVal = new String[list.size()];
        list.toArray(retVal);

        return retVal;
    }

}
