/*
 * Callback that receives a Boolean result; ThreadWithResult keeps one to report to.
 */
package com.dalromex.fonup.http;

public interface IResultSetter {
	void setResult(Boolean result);
}
