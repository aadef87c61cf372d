/*
 * Stands in for the host platform's ORM: reads an entity's fields, named by their ORM paths
 * (e.g. "entryentity.qty"), as an algo DataSet. ORMImpl does it over JDBC.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public interface ORM {

    ORMOptimization optimization();

    ORMHint hint();

    /** top 0 or less: no limit. */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                         int top);

    /** Rows from..from+length-1; length 0 or less: no limit. */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                         int from, int length);

    /** As the top overload; with distinct set, rows repeated by multi-select values come once. */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                         int top, WithEntityEntryDistinctable distinct);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                         int from, int length, WithEntityEntryDistinctable distinct);
}
