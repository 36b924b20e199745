/*
 * Base for snap controllers holding an optional service ID and a map from a key to a map of named
 * rules; getRulesMap returns that live map itself, and reset does nothing here.
 */
package com.belberel.ce.app;

import com.belberel.ce.app.rule.IRule;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSnapController implements ISnapController 
{
	protected String serviceID="";
	public AbstractSnapController() {
		
	}
	
	public AbstractSnapController(String serviceID) {
		super();
		this.serviceID=serviceID;
	}

	/**	spi rules-product set */
	protected final Map<String,HashMap<String,IRule>> rulesMap=new HashMap<String,HashMap<String,IRule>>();
	
	public Map<String, HashMap<String, IRule>> getRulesMap() {
				
			return rulesMap;
		}

	public abstract int control(String productID);
	
	public void reset(){
		
	}

	
}
