/*
 * Join row linking one legacy report to one user it is shared with; both sides' ManyToMany getters
 * read through these rows.
 */
package com.pelroza.reports.persistence.legacy.hosted;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface SharedReport extends Entity {

    public User getUser();

    public void setUser(User aioUser);

    public Report getReport();

    public void setReport(Report aioReport);
}
