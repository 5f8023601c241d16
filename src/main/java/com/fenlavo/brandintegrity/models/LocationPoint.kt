/*
 * Holds a mutable latitude and longitude pair, set directly or copied from an Android Location.
 */
package com.fenlavo.brandintegrity.models

import android.location.Location

class LocationPoint (
    var lat:Double,
    var lng:Double) {

    constructor(location: Location) : this(location.latitude, location.longitude)
}
