/*
 * Fills the base model factory's table-creation hook so that every table it creates is a gin rummy
 * Table.
 */
package com.syvavex.ginrummy.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

/**
 * Model factory that creates gin rummy tables.
 */

public class ModelFactory extends AbstractModelFactory {

  @Override
  public BaseTable createTable(int id, int type, TableOptions opt) {
    // Each call builds a new Table, passing id, type and options through unchanged.
    return new Table(id, type, opt);
  }
}
