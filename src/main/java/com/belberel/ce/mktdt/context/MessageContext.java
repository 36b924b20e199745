/*
 * Keeps attributes in a lazily created map and links to a parent context, forming a chain that
 * next() and take() shorten. Lookups read only this context's own map, never a parent's. A
 * separate atomic flag starts true and is read and written through its getter and setter.
 */
package com.belberel.ce.mktdt.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageContext implements Context {

	/**
	 * Stays null until the first setAttribute call, so every reader checks for null.
	 */
	protected Map map = null;

	protected MessageContext parentContext = null;

	public MessageContext() {
		this(null);
	}

	public MessageContext(MessageContext parentContext) {
		this.parentContext = parentContext;
	}

	// Replaces this context's attributes and parent with those of the parent; clears both when there is no parent.
	public void next() {
		if (hasNext()) {
			// Assigns the parent's map object itself, so later changes through either context
			// reach the same entries.
			this.map = parentContext.map;
			this.parentContext = parentContext.parentContext;

		} else {
			this.map = null;
			this.parentContext = null;
		}

	}

	// Drops the direct parent from the chain, keeping this context's own attributes.
	public void take() {
		if (hasNext()) {
			this.parentContext = parentContext.parentContext;
		}
	}

	public boolean isEmpty() {
		// Only both-null counts as empty, so an existing map with no entries still makes this
		// non-empty.
		if (this.map == null && this.parentContext == null) {
			return true;
		}

		return false;
	}

	public boolean hasNext() {
		if (this.parentContext != null) {
			return true;
		}
		return false;
	}

	public MessageContext getParent() {

		return this.parentContext;
	}
	
	public void setParent(MessageContext parentContext){
		this.parentContext = parentContext;
	}

	protected AtomicBoolean isFirstMessage = new AtomicBoolean(true);

	public boolean getIsFirstMessage() {
		return isFirstMessage.get();
	}

	public void setIsFirstMessage(boolean isFirstMessage) {
      this.isFirstMessage.set(isFirstMessage);
    }

	@Override
	public Object getAttribute(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Id may not be null");
		}

		// Returns null both for an absent key and when nothing was ever set; the parent chain is
		// not consulted.
		if (map != null) {
			return this.map.get(id);
		} else {
			return null;
		}
	}

	@Override
	public void setAttribute(String id, Object attr) {
		if (id == null) {
			throw new IllegalArgumentException("Id may not be null");
		}
		if (this.map == null) {
			this.map = new HashMap();
		}
		this.map.put(id, attr);

	}

	@Override
	public Object removeAttribute(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Id may not be null");
		}

		if (map != null) {
			return this.map.remove(id);
		}

		return null;
	}
}
