/*
 * Holds the app's settings and wires them up once initialize runs. Each fragment entry takes its
 * name from its map key and gets a full package path. A route-to-fragment map is built from the
 * same entries. The dialog and indicator styles push their values into EMDialog and
 * ActivityIndicatorFragment. Later lookups such as getRootFragmentPath and findTabPosForRoute read
 * the rewritten fragments map.
 */
package com.fenlavo.emoba.services.models;

import android.content.Context;
import android.graphics.Color;

import com.fenlavo.emoba.fragments.ActivityIndicatorFragment;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.widgets.modals.EMDialog;
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMAppConfig {
    public String modalFragmentContainerId;
    public String rootFragmentContainerId;
    public String preferencesKey;
    public String serviceURLProd;
    public String serviceURLDev;
    public String basePackagePath;
    public String dbName;
    public String rootFragment;
    public String rootOverrideFragment;
    /**
     * Needs initialize to have set fragmentName and packagePath; if rootFragment is not a key of
     * fragments, get returns null and this throws NullPointerException.
     */
    public String getRootFragmentPath(){
        return fragments.get(rootFragment).getFragmentPath();
    }
    public EMAppFragmentConfig getRootFragment(){
        return fragments.get(rootFragment);
    }
    public EMTabBarStyle tabBarStyle;
    public EMDialogStyle dialogStyle;
    public EMActivityIndicatorStyle activityIndicatorStyle;
    /**
     * fragments is keyed by fragment name; routes is rebuilt by initialize, keyed by route, and
     * points at the same config objects.
     */
    public Map<String, EMAppFragmentConfig> routes, fragments;

    public enum ControllerType{
        Default, Tab, List, Hamburger
    }

    /**
     * Non-static inner class, so each instance belongs to an EMAppConfig; subFragments lists
     * fragment keys per controller type, and its Tab list sets the tab order findTabPosForRoute
     * searches.
     */
    public class EMAppFragmentConfig{
        public String route, containerId, packagePath, fragmentName, pushTransitionType, popTransitionType, transitionType;
        public EMTabData tabData;
        public Map<ControllerType, List<String>> subFragments;

        public String getFragmentPath(){
            return packagePath + "." + fragmentName;
        }
    }

    public class EMTabBarStyle{
        public String tabbarBackgroundColor, tabSelectedColor, tabUnselectedColor;

        public void setupTabBarStyle(){

        }
    }

    public class EMDialogStyle{
        public String animationType, leftButtonBackgroundColor, leftButtonTextColor, rightButtonBackgroundColor, rightButtonTextColor, titleBackgroundColor, titleTextColor;
        public Boolean showBtnBorders;
        public Integer borderRadius;

        /**
         * Only non-null fields reach the builder; colour strings go through Color.parseColor,
         * which throws IllegalArgumentException on text it cannot parse.
         */
        public void setupDialogStyle() {
            EMDialog.EMDialogStyleBuilder builder = new EMDialog.EMDialogStyleBuilder();
            if (animationType != null) {
                builder.setAnimType(EMDialogAnimType.fromName(animationType));
            }
            if (borderRadius != null) {
                builder.setBorderRadius(borderRadius);
            }
            // With both colours of a button the combined setter is used, otherwise whichever
            // single one is set.
            if (leftButtonBackgroundColor != null && leftButtonTextColor != null) {
                builder.setLeftButtonColors(Color.parseColor(leftButtonBackgroundColor), Color.parseColor(leftButtonTextColor));
            } else if (leftButtonBackgroundColor != null) {
                builder.setLeftBtnBgColor(Color.parseColor(leftButtonBackgroundColor));
            } else if (leftButtonTextColor != null) {
                builder.setLeftBtnTxtColor(Color.parseColor(leftButtonTextColor));
            }
            if (rightButtonBackgroundColor != null && rightButtonTextColor != null) {
                builder.setRightButtonColors(Color.parseColor(rightButtonBackgroundColor), Color.parseColor(rightButtonTextColor));
            } else if (rightButtonBackgroundColor != null) {
                builder.setRightBtnBgColor(Color.parseColor(rightButtonBackgroundColor));
            } else if (rightButtonTextColor != null) {
                builder.setRightBtnTxtColor(Color.parseColor(rightButtonTextColor));
            }
            // Title colours are applied only as a pair; a lone title colour is ignored.
            if (titleBackgroundColor != null && titleTextColor != null) {
                builder.setTitleColors(Color.parseColor(titleBackgroundColor), Color.parseColor(titleTextColor));
            }
            if (showBtnBorders != null) {
                builder.setShowBtnBorders(showBtnBorders);
            }
            builder.build();
        }
    }

    public class EMActivityIndicatorStyle {
        public String activityIndicatorType, spinnerColor, indicatorBackgroundColor, veilBackgroundColor;
        public Integer indicatorBackgroundRadius;

        /**
         * Feeds each non-null field to static setters on ActivityIndicatorFragment, so the style
         * reaches every indicator rather than one instance.
         */
        public void setupActivityIndicatorStyle(){
            if(activityIndicatorType != null) {
                ActivityIndicatorFragment.setActivityIndicatorType(ActivityIndicatorFragment.ActivityIndicatorType.fromName(activityIndicatorType));
            }
            if(spinnerColor != null){
                ActivityIndicatorFragment.setSpinnerColor(Color.parseColor(spinnerColor));
            }
            if(indicatorBackgroundColor != null){
                ActivityIndicatorFragment.setIndicatorBackgroundColor(Color.parseColor(indicatorBackgroundColor));
            }
            if(indicatorBackgroundRadius != null){
                ActivityIndicatorFragment.setIndicatorBackgroundRadius(indicatorBackgroundRadius);
            }
            if(veilBackgroundColor != null){
                ActivityIndicatorFragment.setVeilBackgroundColor(Color.parseColor(veilBackgroundColor));
            }
        }
    }

    public class EMTabData{
        public String tabName, tabResId;
        /**
         * Looks up tabResId as a drawable name in the app's own package; getIdentifier gives 0
         * when no such drawable exists, and a caught exception also leaves 0, so callers should
         * treat 0 as no icon.
         */
        public int getTabResId(Context context){
            Integer resId = 0;
            try {
                resId = context.getResources().getIdentifier(tabResId, "drawable", context.getPackageName());
            }catch (Exception e){
                e.printStackTrace();
            }
            return resId;
        }
    }

    /**
     * fragments, dialogStyle and activityIndicatorStyle must all be non-null; running this a
     * second time prefixes basePackagePath onto packagePath again.
     */
    public void initialize(){
        setupFragmentsMap();
        setupRouterMap();
        dialogStyle.setupDialogStyle();
        activityIndicatorStyle.setupActivityIndicatorStyle();
    }

    private void setupFragmentsMap() {
        for (Map.Entry<String, EMAppFragmentConfig> entry : this.fragments.entrySet()) {
            // Example: key HomeFragment, basePackagePath com.app and packagePath screens give
            // com.app.screens, so getFragmentPath returns com.app.screens.HomeFragment; a null
            // packagePath gives com.app.HomeFragment.
            entry.getValue().fragmentName = entry.getKey();
            if(entry.getValue().packagePath != null){
                entry.getValue().packagePath = basePackagePath + "." + entry.getValue().packagePath;
            } else {
                entry.getValue().packagePath = basePackagePath;
            }
        }
    }

    private void setupRouterMap() {
        // Entries without a route are left out; if two share a route the one iterated last wins,
        // and HashMap order is unspecified.
        routes = new HashMap<>();
        for (Map.Entry<String, EMAppFragmentConfig> entry : this.fragments.entrySet()) {
            if(entry.getValue().route != null){
                routes.put(entry.getValue().route, entry.getValue());
            }
        }
    }

    /**
     * Finds the caller's config by class simple name and returns the index, in its Tab list, of
     * the first sub-fragment whose route equals route: tabs [Home, Settings] with Settings routed
     * as settings give 1. Returns 0 when fragments is null or nothing matches, the same as the
     * first tab.
     */
    public int findTabPosForRoute(EMBaseFragment fragment, String route){
        if(fragments == null){
           return 0;
        }
        List<String> tabs = fragments.get(fragment.getClass().getSimpleName()).subFragments.get(ControllerType.Tab);
        int size = tabs.size();
        for(int i=0; i<size; i++){
            if(route.equals(fragments.get(tabs.get(i)).route)){
                return i;
            }
        }
        return 0;
    }
}
