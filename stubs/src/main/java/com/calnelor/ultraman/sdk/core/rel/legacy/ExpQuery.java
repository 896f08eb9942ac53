// Stand-in for the host SDK: the legacy query (paging and filters).
package com.calnelor.ultraman.sdk.core.rel.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Legacy query: page (from 1) and page size, and conditions that must all hold.
 */
@Getter
public class ExpQuery {

    private int page;

    private int size;

    private List<ExpCondition> filters = new ArrayList<>();

    public ExpQuery range(int page, int size) {
        this.page = page;
        this.size = size;
        return this;
    }

    public ExpQuery filters(ExpCondition... conditions) {
        this.filters = new ArrayList<>(Arrays.asList(conditions));
        return this;
    }
}
