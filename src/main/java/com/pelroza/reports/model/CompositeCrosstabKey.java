/*
 * Keys one crosstab cell by pairing its row key with its column key, so a hash map holds one value
 * per cell.
 */
package com.pelroza.reports.model;

import java.util.Objects;

/**
 * A crosstab cell's key: its row key and its column key.
 */
public class CompositeCrosstabKey {
	CrosstabKey rowKey;
	CrosstabKey columnKey;

	public void setRowKey(CrosstabKey rowKey) {
		this.rowKey = rowKey;
	}

	public void setColumnKey(CrosstabKey columnKey) {
		this.columnKey = columnKey;
	}

	/**
	 * Hash and equality both rest on the two keys, and either may be null. A key must not change
	 * while it sits in a map, because its hash follows the tuples' current values.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(rowKey, columnKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CompositeCrosstabKey)) {
			return false;
		}
		CompositeCrosstabKey other = (CompositeCrosstabKey) obj;
		return Objects.equals(rowKey, other.rowKey) && Objects.equals(columnKey, other.columnKey);
	}
}
