/*
 * Plain holder for one autocomplete entry: an id used for matching, short and long display names,
 * and an image location.
 */
package com.fenlavo.brandintegrity.widgets.autocomplete;

public class AutoCompleteItem {

    public String id;
    public String shortName;
    public String longName;
    public String imageUrl;

    public AutoCompleteItem(String id, String shortName, String longName, String imageUrl) {
        this.id = id;
        this.shortName = shortName;
        this.longName = longName;
        this.imageUrl = imageUrl;
    }

}
