// Stand-in for the host platform: DB, written from its callers.
package kd.bos.db;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.DataStore;
import kd.bos.xdb.QueryTimeout;

/**
 * Runs the host's SQL on an embedded in-memory database. The system property {@code kd.db.url} (with
 * {@code kd.db.user}, {@code kd.db.password}) points it at another database instead. Every route goes to the one
 * database. At first use every {@code schema/*.sql} resource on the class path is run, in name order.
 * Statements join the current thread's transaction ({@link TX}) when there is one.
 */
public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER";
    private static volatile boolean schemaLoaded;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, (c, s) -> {
            try (PreparedStatement ps = prepare(c, s, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    /** Runs a statement; true when it gave a result set or changed at least one row. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, (c, s) -> {
            try (PreparedStatement ps = prepare(c, s, params)) {
                return ps.execute() || ps.getUpdateCount() > 0;
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, (c, s) -> {
            try (PreparedStatement ps = prepare(c, s, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(sql, (c, s) -> {
            try (PreparedStatement ps = prepare(c, s, null)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsIndex(DBRoute route, String table, String index) {
        return query(route, "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(TABLE_NAME) = ? AND UPPER(INDEX_NAME) = ?",
                new Object[] {table.toUpperCase(), index.toUpperCase()}, ResultSet::next);
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    /** A new id, from the one counter that the stand-in's data store also takes its ids from. */
    public static long genLongId(String table) {
        return DataStore.newId();
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static String genStringId(String table) {
        return Long.toString(DataStore.newId());
    }

    /** A new connection to the stand-in's database (loads the schema scripts at first use). */
    public static Connection openConnection() {
        try {
            Connection c = DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL),
                    System.getProperty("kd.db.user", "sa"), System.getProperty("kd.db.password", ""));
            if (!schemaLoaded) {
                loadSchemas(c);
            }
            return c;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** Turns the host's SQL dialect into the database's, for what the given SQL writes. */
    public static String translate(String sql) {
        String s = sql.replace('\u3000', ' ').trim();
        if (s.regionMatches(true, 0, "/*dialect*/", 0, 11)) {
            s = s.substring(11).trim();
        }
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        for (String[] r : REWRITES) {
            s = Pattern.compile(r[0], Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(r[1]);
        }
        return s;
    }

    private static final String[][] REWRITES = {
        {"\\bwith\\s*\\(\\s*nolock\\s*\\)", ""},
        {"^insert\\s+(?!into\\b)", "insert into "},
    };

    private interface Work<T> {
        T run(Connection c, String sql) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        String s = translate(sql);
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection(), s);
            }
            try (Connection c = openConnection()) {
                return work.run(c, s);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [SQL: " + s + "]");
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (QueryTimeout.current() > 0) {
            ps.setQueryTimeout(QueryTimeout.current());
        }
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character || v instanceof Enum) {
                v = v.toString();
            }
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase();
            types[i] = dataType(md.getColumnType(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Timestamp) {
                    v = new java.util.Date(((Timestamp) v).getTime());
                } else if (v instanceof java.sql.Date) {
                    v = new java.util.Date(((java.sql.Date) v).getTime());
                } else if (v instanceof Double || v instanceof Float) {
                    v = BigDecimal.valueOf(((Number) v).doubleValue());
                }
                row[i] = v;
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(names, types));
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return DataType.DateType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            default:
                return null;
        }
    }

    private static synchronized void loadSchemas(Connection c) {
        if (schemaLoaded) {
            return;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DB.class.getClassLoader();
        }
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = cl.getResources("schema");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles((d, f) -> f.endsWith(".sql"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add("schema/" + f.getName());
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String e = en.nextElement().getName();
                        if (e.startsWith("schema/") && e.endsWith(".sql") && e.indexOf('/', 7) < 0) {
                            names.add(e);
                        }
                    }
                }
            }
            for (String name : names) {
                String text;
                try (InputStream in = cl.getResourceAsStream(name)) {
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                }
                runScript(c, text);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, "schema scripts: " + e.getMessage());
        } finally {
            schemaLoaded = true;
        }
    }

    /**
     * Runs the statements of a script, separated by ';' at the end of a line; lines starting with "--" are skipped,
     * and so is a table or index that already exists (a server database keeps them).
     */
    private static void runScript(Connection c, String text) throws SQLException {
        StringBuilder cur = new StringBuilder();
        try (Statement st = c.createStatement()) {
            for (String line : text.split("\r?\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                cur.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    runStatement(st, cur.toString());
                    cur.setLength(0);
                }
            }
            if (cur.toString().trim().length() > 0) {
                runStatement(st, cur.toString());
            }
        }
    }

    private static void runStatement(Statement st, String sql) throws SQLException {
        try {
            st.execute(translate(sql));
        } catch (SQLException e) {
            if (!String.valueOf(e.getMessage()).toLowerCase().contains("already exists")) {
                throw e;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0;) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
