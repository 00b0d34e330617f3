package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map search SDK (a service no registry serves): the start and end of a driving route search.
 */
public class DrivingRoutePlanOption {
	PlanNode from, to;

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}
}
