/*
 * Every rule class here implements this and reads its inputs from setters called before rule().
 */
package com.belberel.ce.app.rule;

/**
 * 
 * 路由规则的处理结果为整型，如果为0则表示不处理该消息，
 * 否则处理
 */

public interface IRule {

	public int rule();
}
