package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): a point of interest on the map.
 */
public class MapPoi {
}
