/*
 * Resolves a route key to a JDBC URL from system properties and opens a fresh DriverManager
 * connection on each call; no connections are pooled.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 数据库路由：路由键的库为配置项 db.url.&lt;routeKey&gt; 的JDBC URL，未配置时为 db.url
 * （如 jdbc:postgresql://127.0.0.1:5432/test?user=postgres）
 */
public class DBRoute {

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	/**
	 * 路由库的一个新连接，用完须关闭
	 */
	public Connection getConnection() throws SQLException {
		// A null route key looks up "db.url.null". With neither property set the URL is null, and
		// DriverManager throws SQLException.
		return DriverManager.getConnection(System.getProperty("db.url." + routeKey, System.getProperty("db.url")));
	}
}
