/*
 * Host stand-in: the host's ActiveObjects service. It hands on to the served ORM (activeobjects 0.8.2,
 * EntityManager) over embedded HSQLDB, and runs the plug-in's upgrade tasks as the host does from the
 * descriptor's <ao> element.
 */
package host.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import net.java.ao.ActiveObjectsException;
import net.java.ao.Common;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostActiveObjects implements ActiveObjects {

    /** The host's own record of the plug-in's data model version. */
    private static final String VERSION_TABLE = "HOST_AO_MODEL_VERSION";

    private final AliasingHsqlProvider provider;
    private final EntityManager manager;
    /** Every entity class migrated so far: 0.8.2 diffs the schema against exactly the classes given. */
    private final Set<Class<? extends RawEntity<?>>> migrated = new LinkedHashSet<>();
    /** Held open until close(): a file database with shutdown=true closes with its last connection, and the ORM closes its own after each call. */
    private final Connection keeper;

    /** 0.8.2 logs every statement at INFO; held here so the level sticks. */
    private static final Logger ORM_LOG = Logger.getLogger("net.java.ao");

    static {
        ORM_LOG.setLevel(Level.WARNING);
        // The host runs the ORM without Java assertions. 0.8.2's relations cache asserts that a relation's
        // "through" rows differ in number from its values, which every one-to-many with rows fails, so under
        // -ea (as in tests) reading such a relation threw AssertionError. Off for the ORM's classes, as on the host.
        HostActiveObjects.class.getClassLoader().setPackageAssertionStatus("net.java.ao", false);
    }

    /** @param jdbcUrl e.g. jdbc:hsqldb:file:data/db/thescheduler or jdbc:hsqldb:mem:test */
    public HostActiveObjects(String jdbcUrl) {
        EnumNameType.install();
        provider = new AliasingHsqlProvider(jdbcUrl, "SA", "");
        manager = new EntityManager(provider);
        UnderscoreFieldNameConverter fieldNames = new UnderscoreFieldNameConverter(true);
        manager.setTableNameConverter(new TableNames());
        manager.setFieldNameConverter(fieldNames);
        provider.setFieldNameConverter(fieldNames);
        try {
            keeper = java.sql.DriverManager.getConnection(jdbcUrl, "SA", "");
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot open " + jdbcUrl + ": " + e.getMessage(), e);
        }
    }

    public EntityManager getEntityManager() {
        return manager;
    }

    /** Closes the database (a file database is written out). */
    public void close() {
        provider.dispose();
        try {
            keeper.close();
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot close the database: " + e.getMessage(), e);
        }
    }

    // ---- the plug-in's upgrade tasks

    /**
     * Runs the tasks newer than the stored model version in model-version order, each with the version
     * reached so far, then migrates the current entities and stores the newest version. A fresh database
     * (no stored version and no table of the plug-in, current or older) only gets the current entities.
     */
    public synchronized void upgrade(List<Class<? extends RawEntity<?>>> entities, List<ActiveObjectsUpgradeTask> tasks) {
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion newest = sorted.isEmpty() ? null : sorted.get(sorted.size() - 1).getModelVersion();

        ModelVersion current = getStoredModelVersion();
        boolean fresh = current == null && !anyTableExists();
        if (!fresh) {
            if (current == null) {
                current = ModelVersion.valueOf("0");
            }
            for (ActiveObjectsUpgradeTask task : sorted) {
                if (current.isOlderThan(task.getModelVersion())) {
                    task.upgrade(current, this);
                    current = task.getModelVersion();
                    setStoredModelVersion(current);
                }
            }
        }
        migrate(entities.toArray(new Class[0]));
        if (newest != null && (current == null || current.isOlderThan(newest))) {
            current = newest;
        }
        setStoredModelVersion(current == null ? ModelVersion.valueOf("0") : current);
    }

    /** The stored model version, or null when none was stored yet. */
    public ModelVersion getStoredModelVersion() {
        return sql("read the model version", () -> {
            Connection conn = versionTable();
            try (Statement stmt = conn.createStatement();
                 ResultSet res = stmt.executeQuery("SELECT MODEL_VERSION FROM " + VERSION_TABLE)) {
                return res.next() ? ModelVersion.valueOf(res.getString(1)) : null;
            }
        });
    }

    public void setStoredModelVersion(ModelVersion version) {
        sql("store the model version", () -> {
            Connection conn = versionTable();
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("DELETE FROM " + VERSION_TABLE);
            }
            try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + VERSION_TABLE + " (MODEL_VERSION) VALUES (?)")) {
                stmt.setString(1, version.toString());
                return stmt.executeUpdate();
            }
        });
    }

    private Connection versionTable() throws SQLException {
        Connection conn = provider.getConnection();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (MODEL_VERSION VARCHAR(32) NOT NULL)");
        }
        return conn;
    }

    /** Whether the database holds any table of the plug-in, current or older (anything but the host's version record). */
    private boolean anyTableExists() {
        return sql("read the tables", () -> {
            Connection conn = provider.getConnection();
            try (ResultSet res = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
                while (res.next()) {
                    if (!VERSION_TABLE.equalsIgnoreCase(res.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    // ---- ActiveObjects

    @Override
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... entities) {
        migrated.addAll(Arrays.asList(entities));
        for (Class<? extends RawEntity<?>> type : migrated) {
            provider.register(type, manager.getTableNameConverter().getName(type), manager.getFieldNameConverter());
        }
        sql("migrate " + Arrays.toString(entities), () -> {
            manager.migrate(migrated.toArray(new Class[0]));
            return null;
        });
    }

    @Override
    public void flushAll() {
        manager.flushAll();
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        DBParam[] safe = new DBParam[params.length];
        for (int i = 0; i < params.length; i++) {
            safe[i] = new Param(params[i].getField(), params[i].getValue());
        }
        return sql("create " + type.getSimpleName(), () -> manager.create(type, safe));
    }

    /** The row with that key, or null when there is none. */
    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if (key == null) {
            return null;
        }
        String pk = Common.getPrimaryKeyField(type, manager.getFieldNameConverter());
        int rows = sql("read " + type.getSimpleName() + " " + key,
                () -> manager.count(type, Query.select().where(pk + " = ?", key)));
        return rows == 0 ? null : manager.get(type, key);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    /** Rows are keyed by their primary key, whatever fields the query selects (the provider adds it). */
    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        String pk = Common.getPrimaryKeyField(type, manager.getFieldNameConverter());
        return sql("find " + type.getSimpleName(), () -> manager.find(type, pk, query));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return sql("count " + type.getSimpleName(), () -> manager.count(type, query));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql("delete " + Arrays.toString(entities), () -> {
            manager.delete(entities);
            return null;
        });
    }

    // ---- helpers

    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    /** Runs database work, turning its failures into ActiveObjectsException as the host does. */
    private static <T> T sql(String what, SqlWork<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new ActiveObjectsException("Cannot " + what + ": " + e.getMessage(), e);
        } catch (UndeclaredThrowableException e) {
            // 0.8.2's pooled connection is a proxy: what the driver throws arrives wrapped.
            SQLException cause = sqlCause(e);
            throw new ActiveObjectsException("Cannot " + what + ": " + (cause == null ? e : cause.getMessage()),
                    cause == null ? e : cause);
        }
    }

    private static SQLException sqlCause(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                return (SQLException) t;
            }
        }
        return null;
    }

    /**
     * The @Table names; a name HSQLDB reserves (the legacy TRIGGER table) gets the host's "AO_" prefix, as
     * the raw where clauses never name tables.
     */
    private final class TableNames implements TableNameConverter {
        private final UnderscoreTableNameConverter names = new UnderscoreTableNameConverter(true);
        private final Map<String, String> usable = new ConcurrentHashMap<>();

        @Override
        public String getName(Class<? extends RawEntity<?>> type) {
            // Only names HSQLDB reserves get a prefix here; the host's ActiveObjects puts an AO_
            // prefix of the plug-in's own on every table.
            return usable.computeIfAbsent(names.getName(type), name -> reserved(name) ? "AO_" + name : name);
        }

        private boolean reserved(String name) {
            try (PreparedStatement stmt = provider.getConnection().prepareStatement("SELECT 1 FROM (VALUES (0)) AS " + name)) {
                return false;
            } catch (SQLException | UndeclaredThrowableException e) {
                SQLException cause = sqlCause(e);
                if (cause != null && "42581".equals(cause.getSQLState())) {
                    return true;
                }
                throw new ActiveObjectsException("Cannot check the table name " + name, e);
            }
        }
    }

    /** A DBParam whose value may be null (0.8.2's own hashes its value); null is stored as NULL. */
    private static final class Param extends DBParam {
        Param(String field, Object value) {
            super(field, value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DBParam && getField().equals(((DBParam) o).getField())
                    && Objects.equals(getValue(), ((DBParam) o).getValue());
        }

        @Override
        public int hashCode() {
            return getField().hashCode() + Objects.hashCode(getValue());
        }
    }
}
