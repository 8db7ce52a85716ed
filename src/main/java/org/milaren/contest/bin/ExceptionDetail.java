/*
 * Holds one row of the exception table: the player's uid and name, the exception text and its
 * detail. DBtoHtml builds one per row and reads it for the table and the player page.
 */
package org.milaren.contest.bin;

class ExceptionDetail {
	String uid;
	String name;
	String exception;
	String detail;

	public ExceptionDetail(String uid, String name, String exception, String detail) {
		super();
		this.uid = uid;
		this.name = name;
		this.exception = exception;
		this.detail = detail;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getException() {
		return exception;
	}

	public String getDetail() {
		return detail;
	}
}
