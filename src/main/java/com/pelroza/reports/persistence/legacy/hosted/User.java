/*
 * Legacy user row identified by its user key, with a stored time zone and the reports shared with
 * it through SharedReport rows.
 */
package com.pelroza.reports.persistence.legacy.hosted;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;

@Preload
public interface User extends Entity {

    public String getUserkey();

    public void setUserkey(String userkey);

    @ManyToMany(SharedReport.class)
    public Report[] getSharedReports();

    public String getTimeZone();
    public void setTimeZone(String timeZone);
}
