/*
 * Decides whether a message's content value is one whole entry of a pipe-separated filter list,
 * returning 1 on a match and 0 otherwise; both setters must run before rule().
 */
package com.belberel.ce.app.rule;

/**
 * 内容过滤规则
 */
public class ContentFilterRule implements IRule {

	/**
	 * 过滤内容
	 */
	private String filterString;
	/**
	 * 消息中内容字段
	 */
	private String content;

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String filterString) {
		// Wrapping in "|" forces whole-entry matches: filter "a|bc" becomes "|a|bc|", so content
		// "b" ("|b|") is not found and gives 0, while "bc" gives 1.
		this.filterString = "|"+filterString+"|";
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = "|"+content+"|";
	}

	@Override
	public int rule() {

		if (filterString.indexOf(this.content) != -1) {
			return 1;
		} else {
			return 0;
		}
	}

}
