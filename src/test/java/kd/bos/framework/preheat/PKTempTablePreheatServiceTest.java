/*
 * Checks that PKTempTablePreheatService leaves the three tables t_pktemp_long, t_pktemp_string and
 * t_pktemp_bigstring in each account's database on a local PostgreSQL. Each run makes two schemas
 * named from System.nanoTime, so runs do not collide, and points accounts at them through
 * currentSchema in the JDBC URL. tearDown drops both schemas with CASCADE and clears the account
 * and URL properties.
 */
package kd.bos.framework.preheat;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PKTempTablePreheatServiceTest {

	private static final String DB = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
	private final String schema = "pktest_" + System.nanoTime();

	private void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@Before
	public void setUp() throws Exception {
		sql("CREATE SCHEMA " + schema + "_a; CREATE SCHEMA " + schema + "_b");
	}

	@After
	public void tearDown() throws Exception {
		sql("DROP SCHEMA " + schema + "_a CASCADE; DROP SCHEMA " + schema + "_b CASCADE");
		for (String key : new String[] { "bos.accounts", "db.url", "db.url.broken", "db.url.2001" }) {
			System.clearProperty(key);
		}
	}

	private int tables(String schemaName) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); PreparedStatement ps = c.prepareStatement(
				"SELECT count(*) FROM information_schema.tables WHERE table_schema = ? AND table_name IN (?, ?, ?)")) {
			String[] values = { schemaName, "t_pktemp_long", "t_pktemp_string", "t_pktemp_bigstring" };
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@Test
	public void startLeavesEachAccountsPKTempTablesInItsDatabase() throws Exception {
		// 一个账套的库连不上：记日志，其余账套照常预热
		System.setProperty("bos.accounts", "broken,2001:kingtest,2002");
		System.setProperty("db.url.broken", "jdbc:postgresql://127.0.0.1:1/test");
		System.setProperty("db.url.2001", DB + "&currentSchema=" + schema + "_a");
		System.setProperty("db.url", DB + "&currentSchema=" + schema + "_b");
		new PKTempTablePreheatService().start();
		assertEquals(3, tables(schema + "_a"));
		assertEquals(3, tables(schema + "_b"));
	}
}
