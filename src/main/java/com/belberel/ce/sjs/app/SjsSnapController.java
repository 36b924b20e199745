/*
 * Decides whether queued data may be released by keeping one flow rule per key, created on first
 * use with the current threshold. SjsPIPE sets the item size, then calls control("__ALL__") and
 * treats 1 as permission.
 */
package com.belberel.ce.sjs.app;

import com.belberel.ce.app.AbstractSnapController;
import com.belberel.ce.app.rule.FlowRule;
import com.belberel.ce.app.rule.IRule;

import java.util.HashMap;

public class SjsSnapController extends AbstractSnapController {

	private int flowSize;
	private int thresholdSize;
	
	@Override
	public int control(String keyName) {
		
		FlowRule flowRule = null;
		if(!rulesMap.containsKey(keyName)) {
			HashMap<String, IRule> rules = new HashMap<String, IRule>();
			flowRule = new FlowRule();
			// The threshold is read only when the rule is created, so a later setThresholdSize()
			// does not change existing rules.
			flowRule.setThresholdValue(thresholdSize);
			rules.put("FLOW", flowRule);
			rulesMap.put(keyName, rules);
			
		} else if(!rulesMap.get(keyName).containsKey("FLOW")) {
			flowRule = new FlowRule();
			flowRule.setThresholdValue(thresholdSize);
			rulesMap.get(keyName).put("FLOW", flowRule);
		} else {
			flowRule = (FlowRule)rulesMap.get(keyName).get("FLOW");
		}
		// The same last-set flow size is applied to whichever key is being checked.
		flowRule.setFlowSize(flowSize);
		return flowRule.rule();
	}

	public void setFlowSize(int flowSize) {
		this.flowSize = flowSize;
	}
	
	public int getThresholdSize() {
		return thresholdSize;
	}

	public void setThresholdSize(int thresholdSize) {
		this.thresholdSize = thresholdSize;
	}

}
