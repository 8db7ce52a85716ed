/*
 * Unchecked exception used by the contest runner, for example when a guarded player call is
 * interrupted; it only passes its arguments to the superclass constructors.
 */
package org.milaren.contest;

/**
 * Unchecked failure of the contest runner.
 */
public class ContestRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ContestRuntimeException() {
		super();
	}

	public ContestRuntimeException(String message) {
		super(message);
	}

	public ContestRuntimeException(Throwable cause) {
		super(cause);
	}
}
