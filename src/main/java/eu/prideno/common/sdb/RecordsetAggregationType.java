package eu.prideno.common.sdb;

/**
 * The statistic that RecordsetAggregation.get computes over a column.
 */
public enum RecordsetAggregationType {
    Average,
    Maximum,
    Minimum,
    Sum
}
