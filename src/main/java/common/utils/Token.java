package common.utils;

/**
 * A short token that replaces a class name in log lines (see {@link LogToken}).
 */
public class Token {
	private final String fClassName;
	private final String fToken;
	private final String fDescription;

	public Token(String className, String token, String description) {
		fClassName = className;
		fToken = token;
		fDescription = description;
	}

	public String getClassName() {
		return fClassName;
	}

	public String getToken() {
		return fToken;
	}

	@Override
	public String toString() {
		return fClassName + "=" + fToken + (fDescription.isEmpty() ? "" : " (" + fDescription + ")");
	}
}
