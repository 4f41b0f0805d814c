/*
 * Unchecked exception that carries the HTTP response code of a failed request along with its
 * message and optional cause.
 */
package jp.torsanex.exception;

public class BadResponseCodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public final int responseCode;
	
	public BadResponseCodeException(String s, int responseCode) {
		super(s);
		this.responseCode = responseCode;
	}

	public BadResponseCodeException(String s, Throwable t, int responseCode) {
		super(s, t);
		this.responseCode = responseCode;
	}
	
	
	
}
