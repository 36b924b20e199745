package com.belberel.ce.mktdt.params;

import java.math.BigDecimal;

/**
 * <p>
 * 系统用来处理接收消息或使用到的信息
 */
public interface MessageParams {

	/**
	 * 数值数据存储接口
	 * @param name the parameter name.
	 * @return the value of the parameter.
	 */
	public Object getParameter(String name);

	/**
	 * 数值数据存储接口
	 * @param name  the parameter name.
	 * @param value the value of the parameter.
	 * @return the Params.
	 */
	public MessageParams setParameter(String name, Object value);
	/**
	 * 移除数值数据存储接口
	 * @param name
	 * @return
	 */
	public boolean removeParamter(String name);

	/**
	 * 长整型数值数据数据存储接口
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public long getLongParameter(String name, long defaultValue);

	/**
	 * 长整型数值数据数据存储接口
	 * @param name
	 * @param value
	 * @return
	 */
	public MessageParams setLongParameter(String name, long value);

	
	/**
	 * 整型数值数据数据存储接口
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public int getIntParameter(String name, int defaultValue);

	/**
	 * 整型数值数据数据存储接口
	 * @param name
	 * @param value
	 * @return
	 */
	public MessageParams setIntParameter(String name, int value);

	/**
	 * 浮点型数值数据数据存储接口
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public double getDoubleParameter(String name, double defaultValue);

	/**
	 * 浮点型数值数据数据存储接口
	 * @param name
	 * @param value
	 * @return
	 */
	public MessageParams setDoubleParameter(String name, double value);

	/**
	 * boolean值数据数据存储接口
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue);

	/**
	 * boolean值数据数据存储接口
	 * @param name
	 * @param value
	 * @return
	 */
	public MessageParams setBooleanParameter(String name, boolean value);
	
	/**
	 * 判断参数值是否为true
	 * @param name
	 * @return
	 */
	public boolean isParameterTrue(String name);
	
	/**
	 * 判断参数值是否为false
	 * @param name
	 * @return
	 */
	public boolean isParameterFalse(String name);
	
	/**
	 * BIGDECIMAL值数据数据存储接口
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public BigDecimal getBigDecimalParameter(String name, BigDecimal defaultValue);

	/**
	 * BIGDECIMAL值数据数据存储接口
	 * @param name
	 * @param value
	 * @return
	 */
	public MessageParams setBigDecimalParameter(String name, BigDecimal value);
}
