/*
 * Mutable holder for one visitor's fields, as parsed and written by VisitorInfo.
 */
package com.garvabex.push.tracker;

class VisitorInfoRecord {
    public int isNewVisitor;
	public String uid;
	public String createTs;
	public int visitCount;
	public String currentVisitTs;
	public String lastVisitTs;
    public String lastEcommerceOrderTs;
}
