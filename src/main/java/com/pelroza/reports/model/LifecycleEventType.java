/*
 * Lists the lifecycle events the application can receive.
 */
package com.pelroza.reports.model;

public enum LifecycleEventType {

    INSTALLED, UNINSTALLED, ENABLED, DISABLED
}
