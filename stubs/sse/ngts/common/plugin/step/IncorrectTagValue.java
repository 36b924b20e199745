package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's IncorrectTagValue (outside code that can't be had), for
 * a field whose value its tag does not allow. STEPParser.parseMessage declares it, and callers
 * catch it; this parser keeps no per-tag value rules, so it never throws it.
 */
public class IncorrectTagValue extends Exception {
	private static final long serialVersionUID = 1L;
}
