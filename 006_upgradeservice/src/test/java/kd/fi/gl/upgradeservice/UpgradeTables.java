package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The SQL tables the upgrade tests put rows in and read back (one shared database: each test empties its tables first). */
final class UpgradeTables {
    static final DBRoute FI = DBRoute.of("fi");

    private UpgradeTables() {
    }

    static void clear(String... tables) {
        for (String t : tables) {
            DB.execute(FI, "delete from " + t);
        }
    }

    /** The rows of a query, each as its column values joined by ':'. */
    static List<String> rows(String sql) {
        return DB.query(FI, sql, rs -> {
            List<String> r = new ArrayList<>();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
                r.add(b.toString());
            }
            return r;
        });
    }
}
