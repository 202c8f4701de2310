package com.belvidex.gaiasportcenter.filters;

/**
 * A screen whose filters the filters screen changes: filter() applies them.
 */
public interface Filtrable {

    void filter();
}
