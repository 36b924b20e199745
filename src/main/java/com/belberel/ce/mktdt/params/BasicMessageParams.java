/*
 * Holds named values of any type in one map. Typed getters read the stored object back through a
 * cast, and typed setters box the primitive and go through setParameter, so every write follows
 * its null-removes rule. A name holds one value, so a later set of any type replaces it.
 */
package com.belberel.ce.mktdt.params;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MessageParams kept in a concurrent map, as the handler, parser and encoder threads share one.
 * Setting null removes the name; a typed getter gives its default when the name is missing.
 */
public class BasicMessageParams implements MessageParams {
	private final Map<String, Object> params = new ConcurrentHashMap<String, Object>();

	public Object getParameter(String name) {
		return params.get(name);
	}

	/**
	 * Returns this so calls chain. A null name throws NullPointerException from ConcurrentHashMap,
	 * as it also does in get.
	 */
	public MessageParams setParameter(String name, Object value) {
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, value);
		}
		return this;
	}

	/**
	 * This is true only when a value was there, which holds because null is never stored.
	 */
	public boolean removeParamter(String name) {
		return params.remove(name) != null;
	}

	public long getLongParameter(String name, long defaultValue) {
		Object value = params.get(name);
		return value == null ? defaultValue : ((Number) value).longValue();
	}

	public MessageParams setLongParameter(String name, long value) {
		return setParameter(name, Long.valueOf(value));
	}

	public int getIntParameter(String name, int defaultValue) {
		Object value = params.get(name);
		// The stored Number is narrowed without a check: a Long of 4294967297 gives 1, and a
		// String throws ClassCastException.
		return value == null ? defaultValue : ((Number) value).intValue();
	}

	public MessageParams setIntParameter(String name, int value) {
		return setParameter(name, Integer.valueOf(value));
	}

	public double getDoubleParameter(String name, double defaultValue) {
		Object value = params.get(name);
		return value == null ? defaultValue : ((Number) value).doubleValue();
	}

	public MessageParams setDoubleParameter(String name, double value) {
		return setParameter(name, Double.valueOf(value));
	}

	public boolean getBooleanParameter(String name, boolean defaultValue) {
		Object value = params.get(name);
		return value == null ? defaultValue : ((Boolean) value).booleanValue();
	}

	public MessageParams setBooleanParameter(String name, boolean value) {
		return setParameter(name, Boolean.valueOf(value));
	}

	public boolean isParameterTrue(String name) {
		return getBooleanParameter(name, false);
	}

	public boolean isParameterFalse(String name) {
		// A missing name counts as true here, so this is false unless the name holds
		// Boolean.FALSE.
		return !getBooleanParameter(name, true);
	}

	public BigDecimal getBigDecimalParameter(String name, BigDecimal defaultValue) {
		Object value = params.get(name);
		// A number stored by setDoubleParameter or setLongParameter is not converted, so it throws
		// ClassCastException.
		return value == null ? defaultValue : (BigDecimal) value;
	}

	public MessageParams setBigDecimalParameter(String name, BigDecimal value) {
		return setParameter(name, value);
	}
}
