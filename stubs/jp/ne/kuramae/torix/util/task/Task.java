/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

import java.io.Serializable;

/** A unit of work run by TaskManager. */
public interface Task<R> extends Serializable {
	R invokeTask();
}
