package com.belberel.ce.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of a pipe or handler, by name. Setting null removes a name, so a copied missing
 * value stays missing; the object set is the object got.
 */
public class PipeParams {
	private final Map<String, Object> params = new ConcurrentHashMap<String, Object>();

	public Object getParameter(String name) {
		return params.get(name);
	}

	public void setParameter(String name, Object value) {
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, value);
		}
	}
}
