/*
 * Wraps any exception raised while loading or saving settings. getMessage returns the wrapped
 * exception's message.
 */
package Settings;

@SuppressWarnings("serial")
public class ConfigSettingsException extends Exception {
	public final Exception InnerException;

	ConfigSettingsException(Exception pInnerException) {
		InnerException = pInnerException;
	}

	private static final long serialVersionUID = -1781010010198912638L;
	@Override
	public String getMessage() {
		return InnerException.getMessage();
	}
}
