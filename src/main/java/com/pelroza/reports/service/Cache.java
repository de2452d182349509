/*
 * Holds one static, process-wide map nested three levels deep with string keys.
 */
package com.pelroza.reports.service;

import com.google.common.collect.Maps;

import java.util.Map;

public class Cache {

    public static Map<String, Map<String, Map<String, String>>> sprint = Maps.newHashMap();
}
