package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's ConfigError (outside code that can't be had): thrown
 * when the dictionary file given to STEPParser can't be read or parsed.
 */
public class ConfigError extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigError(String message, Throwable cause) {
		super(message, cause);
	}
}
