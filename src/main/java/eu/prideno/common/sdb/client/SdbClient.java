/*
 * Each query or command opens its own connection through DriverManager and closes it, along with
 * the statement, before returning. The only state kept between calls is the URL and the login
 * properties.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.sdb.Recordset;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * JDBC client: opens jdbc:postgresql://host:port/catalog and runs statements with '?' parameters.
 * Numbers and booleans are bound as such, other values as untyped text that the server casts to the column's type.
 */
public class SdbClient {
    private final String url;
    private final Properties properties = new Properties();

    public SdbClient(SdbManagementSystem dbms, String host, int port, String catalog, String user, String password) {
        url = "jdbc:postgresql://" + host + ":" + port + "/" + catalog;
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        // With this property the driver sends text parameters untyped, which is what lets Money or
        // DateTime text land in numeric or timestamp columns.
        properties.setProperty("stringtype", "unspecified");
    }

    /**
     * @return the first result set of the statement, an empty recordset when it gives none
     */
    public Recordset query(String sql, Object... args) throws SQLException {
        // Every row is copied into lists before the connection closes, so the returned recordset
        // stays usable afterwards.
        try (Connection c = DriverManager.getConnection(url, properties);
             PreparedStatement ps = prepare(c, sql, args)) {
            boolean isResultSet = ps.execute();
            // Update counts are skipped until a result set appears or the results run out. For
            // "update ...; select ...", execute returns false with a count, and getMoreResults
            // then yields the select's rows.
            while (!isResultSet && ps.getUpdateCount() != -1) {
                isResultSet = ps.getMoreResults();
            }
            ArrayList<String> fields = new ArrayList<>();
            List<List<String>> rows = new ArrayList<>();
            if (isResultSet) {
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Column labels are used, so "select x as y" gives a field named y.
                        fields.add(md.getColumnLabel(i));
                    }
                    while (rs.next()) {
                        ArrayList<String> row = new ArrayList<>(fields.size());
                        for (int i = 1; i <= fields.size(); i++) {
                            // Every column is read as text, and SQL NULL becomes a null cell.
                            row.add(rs.getString(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return new Recordset(fields, rows);
        }
    }

    /**
     * @return the count of rows the statement changed
     */
    public int command(String sql, Object... args) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, properties);
             PreparedStatement ps = prepare(c, sql, args)) {
            ps.execute();
            // The update count is -1 when the first result is a result set; this is reported as 0.
            return Math.max(ps.getUpdateCount(), 0);
        }
    }

    private PreparedStatement prepare(Connection c, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null || arg instanceof Number || arg instanceof Boolean) {
                // JDBC parameters are one-based, so args[0] binds to the first '?'.
                ps.setObject(i + 1, arg);
            } else {
                // Other objects go through toString. For example, DateTime binds as "yyyy-MM-dd
                // HH:mm:ss", dropping milliseconds, and Money binds as its two-decimal text.
                ps.setString(i + 1, arg.toString());
            }
        }
        return ps;
    }
}
