package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's IncorrectDataFormat (outside code that can't be had),
 * for a value not in its tag's format. STEPParser.parseMessage declares it, and callers catch it;
 * this parser keeps no per-tag formats (a field converts its text when read), so it never throws it.
 */
public class IncorrectDataFormat extends Exception {
	private static final long serialVersionUID = 1L;
}
