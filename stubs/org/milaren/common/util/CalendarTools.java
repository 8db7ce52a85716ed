/* Plain stand-in for the game engine (a host program not rebuilt here): date formatting. */
package org.milaren.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarTools {
	/** Formats as yyyy/MM/dd HH:mm:ss. */
	public static String toDateTime(long millis) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis));
	}
}
