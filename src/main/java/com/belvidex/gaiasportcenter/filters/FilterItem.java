package com.belvidex.gaiasportcenter.filters;

import java.io.Serializable;

/**
 * An option of a filter. selectedOriginal keeps the selection that the server sent.
 */
public class FilterItem implements Serializable {

    public Integer id;
    public String desc;
    public boolean selected;
    public boolean selectedOriginal;

    public FilterItem(Integer id, String desc, boolean selected) {
        this.id = id;
        this.desc = desc;
        this.selected = selected;
        this.selectedOriginal = selected;
    }
}
