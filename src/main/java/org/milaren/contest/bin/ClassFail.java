package org.milaren.contest.bin;

/**
 * One row of the classfail table: player uid and name.
 */
class ClassFail {
	String uid;
	String name;

	/**
	 * uid has no getter; code in this package reads the field directly.
	 */
	public ClassFail(String uid, String name) {
		super();
		this.uid = uid;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
