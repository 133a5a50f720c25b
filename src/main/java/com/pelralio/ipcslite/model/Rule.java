/*
 * Holds one rule's four public text fields: to, name, content and priority.
 */
package com.pelralio.ipcslite.model;

public class Rule {
	public String to;
	public String name;
	public String content;
	public String priority;
}
