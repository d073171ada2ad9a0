/*
 * Base thread whose subclasses report a Boolean outcome through the IResultSetter stored here. The
 * field stays null until setResultSetter is called.
 */
package com.dalromex.fonup.http;

/**
 * Thread that hands its result to an {@link IResultSetter}.
 */
public abstract class ThreadWithResult extends Thread {

	protected IResultSetter setter;

	public void setResultSetter(IResultSetter setter) {
		this.setter = setter;
	}
}
