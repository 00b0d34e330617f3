package com.baidu.mapapi.search.core;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): the outcome of a search.
 */
public class SearchResult {
	public ERRORNO error = ERRORNO.NO_ERROR;

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
	}
}
