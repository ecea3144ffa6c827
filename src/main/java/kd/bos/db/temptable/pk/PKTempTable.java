/*
 * Opens a connection on the route, makes sure one fixed table exists for the chosen key type, and
 * holds that connection until close, so it fits try-with-resources. The tables are ordinary tables
 * shared by every instance on the same database, not temporary tables tied to one connection.
 */
package kd.bos.db.temptable.pk;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DBRoute;

/**
 * 主键临时表：路由库中按主键类型各一张表（t_pktemp_long、t_pktemp_string、t_pktemp_bigstring），
 * 创建时没有就建表；实例占用路由库的一个连接，close 时关闭。
 */
public class PKTempTable implements AutoCloseable {

	private final Connection connection;

	private PKTempTable(DBRoute route, String table, String pkType) throws SQLException {
		connection = route.getConnection();
		try (Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS " + table + " (fpk " + pkType + " NOT NULL)");
		} catch (SQLException e) {
			// Closing before rethrowing keeps a failed constructor from leaking the connection,
			// since no object exists to close it later.
			connection.close();
			throw e;
		}
	}

	public static PKTempTable createPKLong(DBRoute route) throws SQLException {
		return new PKTempTable(route, "t_pktemp_long", "BIGINT");
	}

	public static PKTempTable createPKString(DBRoute route) throws SQLException {
		return new PKTempTable(route, "t_pktemp_string", "VARCHAR(36)");
	}

	public static PKTempTable createPKBigString(DBRoute route) throws SQLException {
		return new PKTempTable(route, "t_pktemp_bigstring", "VARCHAR(255)");
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}
}
