package com.syvavex.base.model;

import java.util.List;

/**
 * Generic interface for getting lists of any kind of tables
 */
public interface TableListDataSource {
    /**
     * Version of table list (must be incremented every time when list content changes)
     */
    int getTablesListVersion();

    /**
     * Returns current list of tables
     */
    List<BaseTable> getTables();
}
