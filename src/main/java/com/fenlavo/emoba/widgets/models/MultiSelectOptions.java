/*
 * Pairs the labels of a multi-choice control with the positions that start out selected. Both
 * lists are stored as given, not copied.
 */
package com.fenlavo.emoba.widgets.models;

import java.util.List;

public class MultiSelectOptions {

    public List<String> selectOptions;
    public List<Integer> initialSelectedPositions;

    public MultiSelectOptions(List<String> selectOptions, List<Integer> initialSelectedPositions) {
        this.selectOptions = selectOptions;
        this.initialSelectedPositions = initialSelectedPositions;
    }
}
