/*
 * Read-only description of an account: id, display name, type and name.
 */
package com.jalvatra.contacts;

public interface IAccount {
	String getId();
	String getDisplayName();
	String getType();
	String getName();
}
