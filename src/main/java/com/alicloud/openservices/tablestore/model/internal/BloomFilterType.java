package com.alicloud.openservices.tablestore.model.internal;

/**
 * The bloom filter a table keeps: none, one over each cell, or one over each row. TableOptionsEx
 * writes it into its JSON by name.
 */
public enum BloomFilterType {
    NONE, CELL, ROW
}
