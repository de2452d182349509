/*
 * Chooses between the cloud and the server-hosted behaviour in the servlets, filters and
 * ContextBuilder.
 */
package com.pelroza.reports.servlet;

public enum PlatformTypeEnum {
    CLOUD, HOSTED
}
