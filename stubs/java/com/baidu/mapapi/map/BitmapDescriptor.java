package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a renderer no registry serves): a marker icon.
 */
public class BitmapDescriptor {
}
