/*
 * Lists the value types a Field can have: number, text or timestamp.
 */
package com.pelroza.reports.model;

public enum FieldType {
    NUMBER, VARCHAR, TIMESTAMP
}
