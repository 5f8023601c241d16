/*
 * Turns a slash-separated route string into ordered segments with their variables and drives
 * EMFragManager to show the matching fragments. getRouteSegmentModelList parses the path,
 * navigateToRoute picks a start from the active fragment's place in that path, and
 * navigateThroughRoutePath loads each segment from there to the end. The start is the segment
 * after the fragment's own route, the segment after a matching "tab" variable, or a tab switch on
 * the parent tab controller. Failing those, the router pops back up the fragment stack and begins
 * at the first segment.
 */
package com.fenlavo.emoba.services;

import com.fenlavo.emoba.delegates.EMTabFragmentInterface;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.fragments.base.EMTabControllerFragment;
import com.fenlavo.emoba.services.models.EMAppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EMRouter {

    private EMFragManager fragManager;
    private Map<String, EMAppConfig.EMAppFragmentConfig> routes;

    public EMRouter(EMFragManager fragManager, Map<String, EMAppConfig.EMAppFragmentConfig> routes) {
        this.routes = routes;
        this.fragManager = fragManager;
    }

    /**
     * A segment containing "?", or whose name is in appConfig.routes, opens a new model; any other
     * segment becomes a variable of the most recent model. For "home?tab=news/article/a_42", with
     * article a known route, this gives home {tab=news} then article {a=42}.
     */
    private List<RouteSegmentModel> getRouteSegmentModelList(List<String> routesArray) {
        Map<String, RouteSegmentModel> routeSegmentAccumulator = new HashMap<>();
        String parentKey = null;

        for (int i = 0, len = routesArray.size(); i < len; i++) {
            String v = routesArray.get(i);
            List<RouteSegmentModel.RouteVar> variables = new ArrayList<>();
            // Scan segment for queryString variables
            if (v.contains("?")) {
                // A segment holding "?" opens a model whatever its name. Every query pair must
                // contain "=", and with a second "=" only the text between the two is kept, so
                // a=b=c gives value b.
                String routeName = v.split("\\?")[0];
                String queryString = v.split("\\?")[1];
                ArrayList<String> segmentVariables = new ArrayList<>(Arrays.asList(queryString.split("&")));
                for (String vars : segmentVariables) {
                    String name = vars.split("=")[0];
                    String value = vars.split("=")[1];
                    variables.add(new RouteSegmentModel.RouteVar(name, value));
                }
                parentKey = routeName;
                routeSegmentAccumulator.put(routeName, new RouteSegmentModel(routeName, variables, i));
            } else {

                // Associate segment variables with parent key
                if (!fragManager.appConfig.routes.containsKey(v)) {
                    // A variable segment before any model exists has no parent and is skipped.
                    RouteSegmentModel parentRoute = routeSegmentAccumulator.get(parentKey);
                    if (parentRoute == null) {
                        continue;
                    }
                    // Only the text around the first "_" is used, so a_4_2 gives name a and value
                    // 4. Without "_", the name is the empty string and the whole segment is the
                    // value.
                    String fragmentName = "";
                    String value = v;
                    // split namespace from variable value
                    if (v.contains("_")) {
                        fragmentName = v.split("_")[0];
                        value = v.split("_")[1];
                    }
                    RouteSegmentModel.RouteVar variable = new RouteSegmentModel.RouteVar(fragmentName, value);
                    parentRoute.variables.add(variable);
                    routeSegmentAccumulator.put(parentKey, parentRoute);
                } else {
                    // new parent key is a new segment in the route
                    parentKey = v;
                    // Models are keyed by route name, so a route named twice keeps only the later
                    // model and its position.
                    RouteSegmentModel aSegment = new RouteSegmentModel(v, variables, i);
                    routeSegmentAccumulator.put(v, aSegment);
                }
            }
        }

        // Sorting by each segment's position in the split path restores the order the HashMap
        // lost.
        List<RouteSegmentModel> models = new ArrayList<>(routeSegmentAccumulator.values());

        // Ordering of final routes for navigations stacks is vital
        Collections.sort(models, new Comparator<RouteSegmentModel>() {
            @Override
            public int compare(RouteSegmentModel first, RouteSegmentModel second) {
                return Integer.compare(first.orderIdx, second.orderIdx);
            }
        });
        return models;
    }

    public void navigateToRoute(EMBaseFragment fragment, String route) {

        List<String> routeSegments = new ArrayList<>(Arrays.asList(route.split("/")));
        List<RouteSegmentModel> modelList = getRouteSegmentModelList(routeSegments);
        if (modelList.isEmpty()) {
            return;
        }

        // Extract route names only
        List<String> routePaths = RouteSegmentModel.getRoutePaths(modelList);

        // determine current active fragment
        String segmentReference = fragment == null ? null : fragManager.appConfig.fragments.get(fragment.getClass().getSimpleName()).route;
        // segmentReference is the active fragment's route, looked up by class simple name; with no
        // fragment it is null and start is -1.
        int start = fragment == null ? -1 : routePaths.indexOf(segmentReference);
        // When the fragment's own route is in the path, navigation resumes from the next segment.
        // If the fragment is already at the last segment, that segment is reloaded with its
        // variables.
        if (start != -1) {
            if (modelList.size() > start + 1) {
                // start from next segment if possible
                navigateThroughRoutePath(modelList, start + 1);
            } else {
                RouteSegmentModel routeData = modelList.get(start);
                fragManager.loadFragmentWithVars(routeData.route, routeData.variables);
            }
        }
        // Find if a route with tab exists in routePath & segments
        else {
            // Every "tab" variable is examined: one naming the current route sets currentPosition,
            // any other sets tabSegmentIdx, and segment keeps the last tab value seen.
            int tabSegmentIdx = -1;
            int currentPosition = -1;
            String segment = null;
            for (int i = 0, len = modelList.size(); i < len; i++) {
                RouteSegmentModel item = modelList.get(i);
                for (RouteSegmentModel.RouteVar var : item.variables) {
                    if (Objects.equals(var.variableName, "tab")) {
                        if (var.variableValue.equals(segmentReference)) {
                            currentPosition = i;
                        } else {
                            tabSegmentIdx = i;
                        }
                        segment = var.variableValue;
                    }
                }
            }
            if (currentPosition != -1 && modelList.size() > currentPosition + 1) {
                // start from next segment if possible
                navigateThroughRoutePath(modelList, currentPosition + 1);
            } else if (tabSegmentIdx != -1 && fragment != null && fragment.parentFragmentDelegate != null && fragment.parentFragmentDelegate instanceof EMTabControllerFragment) {
                // The controller switches to the tab holding the fragment of the route named by
                // the tab value, then navigation continues from the segment after the one carrying
                // that variable.
                EMTabControllerFragment tabbedFrag = (EMTabControllerFragment) fragment.parentFragmentDelegate;
                if (segment != null) {
                    String segmentFragName = fragManager.appConfig.routes.get(segment).fragmentName;
                    int segmentsTabIdx = tabbedFrag.findTabIdxForFragmentName(segmentFragName);
                    tabbedFrag.changeActiveTab(segmentsTabIdx);
                    tabSegmentIdx++;// navigate to next config if possible
                    if (tabSegmentIdx < modelList.size()) {
                        navigateThroughRoutePath(modelList, tabSegmentIdx);
                    }
                }
            } else {
                // start navigation from route name segment level only if no tabs are present
                if (fragment != null) {
                    // Pops back toward the first segment's route before loading the whole path;
                    // with no active fragment nothing is popped.
                    tryPopToRouteSegment(routePaths.get(0), fragment);
                }
                navigateThroughRoutePath(modelList, 0);
            }
        }
    }

    /**
     * Walks up parentFragmentDelegate links, dismissing one fragment per level, the matching level
     * included, until a parent's route equals desiredRoute. A tab fragment inside an
     * EMTabControllerFragment is compared through the controller. Returns false when the chain
     * runs out.
     */
    private boolean tryPopToRouteSegment(String desiredRoute, EMBaseFragment activeFragment) {
        // Try get nearest parent fragment
        EMBaseFragment fragParent = activeFragment.parentFragmentDelegate;
        if (fragParent != null) {
            // could be parent tabbed fragment
            if (fragParent instanceof EMTabFragmentInterface) {
                // try get tab parent
                if (fragParent.parentFragmentDelegate instanceof EMTabControllerFragment) {
                    fragParent = fragParent.parentFragmentDelegate;
                }
            }
            // get route name and compare.
            String parentRoute = fragManager.appConfig.fragments.get(fragParent.getClass().getSimpleName()).route;
            // dismiss fragment
            fragManager.dismissFragment();
            if (Objects.equals(parentRoute, desiredRoute)){
                return true;
            }
            // check each parent
            else {
                return this.tryPopToRouteSegment(desiredRoute, fragParent);
            }
        }
        return false;
    }

    /**
     * Loads the segment at cursor into the container chosen for its config, then recurses to the
     * next. It stops at the first route missing from the constructor's routes map, leaving later
     * segments unloaded.
     */
    private void navigateThroughRoutePath(List<RouteSegmentModel> modelList, int cursor) {
        RouteSegmentModel routeData = modelList.get(cursor);
        String routeName = modelList.get(cursor).route;
        if (this.routes.get(routeName) != null) {
            String fragName = this.routes.get(routeName).getFragmentPath();
            EMAppConfig.EMAppFragmentConfig fragConfig = fragManager.appConfig.routes.get(routeName);
            int containerId = fragManager.getContainerIdForFragment(fragConfig);
            fragManager.loadFragmentWithVars(containerId, fragName, routeData.variables, false);

            if (modelList.size() > cursor + 1) {
                navigateThroughRoutePath(modelList, ++cursor);
            }
        }
    }

    /**
     * route is the segment name, variables is the list the parser appends to, and orderIdx is the
     * segment's position in the split path, used only for sorting.
     */
    public static class RouteSegmentModel {
        String route;
        List<RouteVar> variables;
        int orderIdx;

        public RouteSegmentModel(String route, List<RouteVar> variables, int orderIndex) {
            this.route = route;
            this.variables = variables;
            this.orderIdx = orderIndex;
        }

        public static List<String> getRoutePaths(List<RouteSegmentModel> models) {
            List<String> routePaths = new ArrayList<>();
            for (RouteSegmentModel model : models) {
                routePaths.add(model.route);
            }
            return routePaths;
        }

        public static class RouteVar {
            public String variableName;
            public String variableValue;

            public RouteVar(String variableName, String variableValue) {
                this.variableName = variableName;
                this.variableValue = variableValue;
            }
        }
    }
}
