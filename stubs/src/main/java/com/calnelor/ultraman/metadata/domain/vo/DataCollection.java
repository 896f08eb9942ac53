// Stand-in for the host SDK: one page of query result rows.
package com.calnelor.ultraman.metadata.domain.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The rows of one query result page.
 */
@Getter
@AllArgsConstructor
public class DataCollection<T> {

    private final List<T> rows;
}
