/*
 * Holds a filter's id, text, type, options and display order; sorting a list of filters puts them
 * in ascending order.
 */
package com.belvidex.gaiasportcenter.filters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A filter with its options, sorted by order.
 */
public class Filter implements Serializable, Comparable<Filter> {

    public int id;
    public String desc;
    public int type;
    public ArrayList<FilterItem> filterItems;
    public int order;

    public Filter(int id, String desc, int type, ArrayList<FilterItem> filterItems, int order) {
        this.id = id;
        this.desc = desc;
        this.type = type;
        this.filterItems = filterItems;
        this.order = order;
    }

    @Override
    public int compareTo(Filter other) {
        // Integer.compare avoids the overflow that subtracting two far-apart orders could give.
        return Integer.compare(order, other.order);
    }
}
