package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): transit routes (never searched by the app).
 */
public class TransitRouteResult extends SearchResult {
}
