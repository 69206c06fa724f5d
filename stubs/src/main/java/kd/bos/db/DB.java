// Stand-in for the host platform's API: SQL on the route's in-memory H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            // This stub reads every row into memory at once, keyed by lower-cased column labels.
            // The platform's DataSet is read as it is iterated and has to be closed after use.
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    // Returns the number of rows changed.
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = DataStore.connection(route.getRouteKey()).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    ? new Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }
}
