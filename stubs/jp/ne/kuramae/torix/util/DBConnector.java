/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** JDBC connections; server, user and password from system properties db.url, db.user, db.password. */
public class DBConnector {
	public static Connection getConnection(String dbName) throws SQLException {
		String url = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/");
		return DriverManager.getConnection(url + dbName, System.getProperty("db.user", "milaren"),
				System.getProperty("db.password", "milaren"));
	}
}
