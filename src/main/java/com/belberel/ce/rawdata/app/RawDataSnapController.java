/*
 * Decides, for the message whose time and category the handler set just before, whether to
 * publish, discard or hold it. The rules are checked in a fixed order: time filter, category
 * filter, time delay, then speed, and any rule left null is skipped. A result of 0 from any of the
 * first three means PERMIT_DISCARD, while the speed rule's own result is returned as it is.
 * reset() prepares the rules for a new day.
 */
package com.belberel.ce.rawdata.app;

import com.belberel.ce.app.AbstractSnapController;
import com.belberel.ce.app.rule.ContentFilterRule;
import com.belberel.ce.app.rule.SpeedRule;
import com.belberel.ce.app.rule.TimeDelayedRule;
import com.belberel.ce.app.rule.TimeFilterRule;

/**
 * RawData服务的PIPE的控制类，负责发布规则的控制。
 * 
 */
public class RawDataSnapController extends AbstractSnapController {
	private SpeedRule speedRule = null;
	private TimeFilterRule timefilterRule = null;
	private ContentFilterRule categoryFileterRule = null;

	/**
	 * Both values must be set before each control() call; the handler sets them for every message.
	 */
	private long dateCurtime;
	private String categoryID;
	private TimeDelayedRule timeDelayedRule = null;

	public RawDataSnapController() {
	}

	public void setTimeDelayedRule(TimeDelayedRule timeDelayedRule) {
		this.timeDelayedRule = timeDelayedRule;
	}

	public void setSpeedRule(SpeedRule speedRule) {
		this.speedRule = speedRule;
	}

	public void setTimefilterRule(TimeFilterRule timefilterRule) {
		this.timefilterRule = timefilterRule;
	}

	public void setCategoryFileterRule(ContentFilterRule categoryFileterRule) {
		this.categoryFileterRule = categoryFileterRule;
	}

	public void setDateCurtime(long dateCurtime) {
		this.dateCurtime = dateCurtime;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	/**
	 * For example, with only a time filter configured, a message whose time the filter rejects
	 * yields PERMIT_DISCARD, and one it accepts falls through to PERMIT.
	 */
	@Override
	public int control(String keyName) {
		if (timefilterRule != null) {
			timefilterRule.setDateCurTime(dateCurtime);
			if (timefilterRule.rule() == 0) {
				return PERMIT_DISCARD;
			}
		}

		if (categoryFileterRule != null) {
			categoryFileterRule.setContent(categoryID);
			if (categoryFileterRule.rule() == 0) {
				return PERMIT_DISCARD;
			}
		}

		if (timeDelayedRule != null) {
			timeDelayedRule.setDateCurTime(dateCurtime);
			if (timeDelayedRule.rule() == 0) {
				return PERMIT_DISCARD;
			}
		}

		if (speedRule != null) {
			speedRule.setDataCurTime(dateCurtime);
			// Returning the speed rule's value lets it hold messages; the handler stops draining
			// on anything other than PERMIT or PERMIT_DISCARD.
			return speedRule.rule();
		}

		return PERMIT;
	}

	@Override
	public void reset() {
		if (timefilterRule != null) {
			// Date 0 tells the handler to take the date and rule anchors from the next message it
			// sees.
			timefilterRule.setDate(0);
		}

		if (speedRule != null) {
			// The speed rule treats its next message as the first again, so pacing restarts with
			// the new day.
			speedRule.setIsFirst(true);
		}
	}
}
