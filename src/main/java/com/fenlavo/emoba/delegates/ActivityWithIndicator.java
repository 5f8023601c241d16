package com.fenlavo.emoba.delegates;

/**
 * An activity that can show and hide a loading indicator over its content while a web task runs.
 */
public interface ActivityWithIndicator {
    void showActivityIndicator();
    void hideActivityIndicator();
}
