/*
 * Picks which side layout setupTBToolItem inflates for a tool.
 */
package com.fenlavo.brandintegrity.models.toolbar;

public enum TBLocation {
    Right,
    Left
}
