/*
 * Keeps per-channel message-sequence statistics in a MessageParams store. Each received MSN goes
 * through setRecvMessageNumber, which also pins the first MSN seen and counts receipts; the lost
 * count and loss ratio are derived from those three values. Zero in the first-MSN slot means none
 * has been seen yet, and reset restores that state.
 */
package com.belberel.ce.mktdt.params;

import com.sseinfo.lddsidc.logger.LogQ;

import java.text.NumberFormat;

/**
 * 对行情消息统计的Params进行设置
 */
public class QuotStatParams implements StatisticsProtocolNames {

	/**
	 * Only static helpers are offered, so no instances are made.
	 */
	private QuotStatParams() {

	}

	/**
	 * 获得通道开启时收到消息的MSN号码
	 * 
	 * @param params
	 *            消息的params
	 * @return initMSNNumber
	 */
	public static long getInitMessageNumber(MessageParams params) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return params.getLongParameter(INIT_MESSAGE_NUMBER, 0);
	}

	/**
	 * 设置 初始通道开启时接收到的消息的MSN码，仅在尚未设置时生效
	 * 
	 * @param params
	 *            消息的params
	 * @param number
	 */
	public static void setInitMessageNumber(MessageParams params, long number) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Zero doubles as "unset", so a first MSN of 0 is not kept and the next nonzero MSN
		// becomes the first instead.
		if (0 == getInitMessageNumber(params)) {
			params.setLongParameter(INIT_MESSAGE_NUMBER, number);
		}
	}

	/**
	 * 计算丢失消息的个数
	 * 
	 * @param params
	 * @return
	 */
	public static long getLostMessageAmount(MessageParams params) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// With no first MSN recorded, nothing can be counted as lost.
		if (0 == getInitMessageNumber(params)) {
			return 0;
		}
		// The expected count is latest minus first plus one, less what actually arrived; e.g.
		// first 100, latest 109, 7 received gives 109-100-7+1 = 3 lost.
		long lostAmount = getRecvMessageNumber(params)
				- getInitMessageNumber(params) - getRecvMessageAmount(params)
				+ 1;
		// Duplicate or repeated MSNs can push the received count above the span and make the
		// difference negative, so it is clamped to zero.
		if (lostAmount > 0) {
			return lostAmount;
		}
		return 0;
	}

	/**
	 * 获取接收消息的最新的MSN号码
	 * 
	 * @param params
	 *            消息的params
	 * @return 接收消息的最新的MSN号码
	 */
	public static long getRecvMessageNumber(MessageParams params) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return params.getLongParameter(RECV_MESSAGE_NUMBER, 0);
	}

	/**
	 * 设置接收消息的最后一个MSN号码
	 * 
	 * @param params
	 *            消息的params
	 * @param number
	 *            最后一个接收消息的MSN号码
	 */
	public static void setRecvMessageNumber(MessageParams params, long number) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		params.setLongParameter(RECV_MESSAGE_NUMBER, number);
		// Latest is stored before the first-MSN check, so on the first call both equal the same
		// MSN and the amount becomes 1, giving zero lost.
		setInitMessageNumber(params, number);
		incrRecvMessageAmount(params);
		LogQ.debug("InitMessageNumber=" + getInitMessageNumber(params)
				+ ",RecvMessageNumber=" + getRecvMessageNumber(params)
				+ ",RecvMessageAmount=" + getRecvMessageAmount(params));
	}

	/**
	 * 获取接收到的消息的总数
	 * 
	 * @param params
	 *            消息的params
	 * @return 接收到的消息的总数
	 */
	public static long getRecvMessageAmount(MessageParams params) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return params.getLongParameter(RECV_MESSAGE_AMOUNT, 0);
	}

	/**
	 * 设置接收到的消息的总数
	 * 
	 * @param params
	 *            消息的params
	 * @param number
	 *            接收到的消息的总数
	 */
	public static void setRecvMessageAmount(MessageParams params, long number) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		params.setLongParameter(RECV_MESSAGE_AMOUNT, number);
	}

	/**
	 * 递增接收到的消息的总数
	 * 
	 * @param params
	 *            消息的params
	 */
	private static void incrRecvMessageAmount(MessageParams params) {
		if (null == params) {
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		setRecvMessageAmount(params, (getRecvMessageAmount(params) + 1));
	}

	/**
	 * 获得丢失的消息比例
	 * 
	 * @param params
	 *            消息的params
	 * @return 丢失的消息比例
	 */
	public static String getRecvMessageRatio(MessageParams params) {
		if (null == params) {
			return "0%";
		}
		// A lone first MSN, or a latest below the first, yields 0% without computing a ratio.
		if ((getRecvMessageNumber(params) - getInitMessageNumber(params)) <= 0) {
			return "0%";
		}
		double ratio = (double) getLostMessageAmount(params)
				/ (double) (getRecvMessageNumber(params) - getInitMessageNumber(params) + 1) * 100;
		// Default-locale formatting with at most two decimals, so 3 lost of the 10 MSNs 100 to 109
		// prints as 30%.
		NumberFormat df = NumberFormat.getNumberInstance();
		df.setMaximumFractionDigits(2);
		return (df.format(ratio)) + "%";
	}

	/**
	 * 重置行情消息统计属性
	 * 
	 * @param params
	 *            消息的params
	 */
	public static void reset(MessageParams params) {
		// Unlike the other methods, a null store is ignored here rather than rejected.
		if (null == params) {
			return;
		}
		params.setLongParameter(INIT_MESSAGE_NUMBER, 0L);
		// setInitMessageNumber 接收到消息的第1次，会设置为此消息的MSN号码
		params.setLongParameter(RECV_MESSAGE_NUMBER, 0L);
		params.setLongParameter(RECV_MESSAGE_AMOUNT, 0L);
	}
}
