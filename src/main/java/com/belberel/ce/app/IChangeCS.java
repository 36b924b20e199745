/*
 * Declares a single no-argument changeCS action, which AbstractHandler leaves abstract.
 */
package com.belberel.ce.app;

public interface IChangeCS {
	abstract void changeCS();
}
