/*
 * Names dialog animation styles. fromName needs the exact, case-sensitive constant name, or
 * valueOf throws.
 */
package com.fenlavo.emoba.widgets.modals.enums;

public enum EMDialogAnimType {
    Glide,
    GlideAndGrow,
    Grow,
    Bounce,
    Fade,
    None;

    public static EMDialogAnimType fromName(String name) {
        return EMDialogAnimType.valueOf(name);
    }
}
