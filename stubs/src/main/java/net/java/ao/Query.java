/*
 * Stand-in for the served ORM's query (activeobjects 0.8.2), which lacks the table aliases that the
 * plug-in's DAOs use. It keeps 0.8.2's members, which the ORM itself calls, and adds alias(..);
 * the host's database provider (host.ao.AliasingHsqlProvider) renders the aliases.
 */
package net.java.ao;

import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.types.TypeManager;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Query implements Serializable {

    public enum QueryType {
        SELECT
    }

    private static final String PRIMARY_KEY_FIELD = "''''primary_key_field''''";

    private final QueryType type;
    private String fields;
    private boolean distinct;
    private Class<? extends RawEntity<?>> tableType;
    private String table;
    private String whereClause;
    private Object[] whereParams;
    private String orderClause;
    private String groupClause;
    private int limit = -1;
    private int offset = -1;
    private Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new HashMap<>();

    public Query(QueryType type, String fields) {
        this.type = type;
        this.fields = fields;
    }

    public static Query select() {
        return select(PRIMARY_KEY_FIELD);
    }

    public static Query select(String fields) {
        return new Query(QueryType.SELECT, fields);
    }

    public String[] getFields() {
        if (fields.contains(PRIMARY_KEY_FIELD)) {
            return new String[0];
        }
        String[] split = fields.split(",");
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
        }
        return split;
    }

    void setFields(String[] fields) {
        this.fields = String.join(",", fields);
    }

    <K> void resolveFields(Class<? extends RawEntity<K>> entityType, FieldNameConverter converter) {
        fields = fields.replace(PRIMARY_KEY_FIELD, Common.getPrimaryKeyField(entityType, converter));
    }

    public Query distinct() {
        distinct = true;
        return this;
    }

    public Query from(Class<? extends RawEntity<?>> tableType) {
        this.tableType = tableType;
        this.table = null;
        return this;
    }

    public Query from(String table) {
        this.table = table;
        this.tableType = null;
        return this;
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        setWhereParams(params);
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query group(String clause) {
        this.groupClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joins.put(join, on);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join) {
        return join(join, null);
    }

    /** Names a table of this query (its own or a joined one) by an alias, as its where clause refers to it. */
    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    public String getAlias(Class<? extends RawEntity<?>> table) {
        return aliases.get(table);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public Class<? extends RawEntity<?>> getTableType() {
        return tableType;
    }

    public void setTableType(Class<? extends RawEntity<?>> tableType) {
        this.tableType = tableType;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    /** Entities given as parameters stand for their primary keys. */
    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams;
        if (whereParams != null) {
            for (int i = 0; i < whereParams.length; i++) {
                if (whereParams[i] instanceof RawEntity) {
                    whereParams[i] = Common.getPrimaryKeyValue((RawEntity<?>) whereParams[i]);
                }
            }
        }
    }

    public String getOrderClause() {
        return orderClause;
    }

    public void setOrderClause(String orderClause) {
        this.orderClause = orderClause;
    }

    public String getGroupClause() {
        return groupClause;
    }

    public void setGroupClause(String groupClause) {
        this.groupClause = groupClause;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return joins;
    }

    public void setJoins(Map<Class<? extends RawEntity<?>>, String> joins) {
        this.joins = joins;
    }

    public QueryType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    protected <K> String toSQL(Class<? extends RawEntity<K>> tableType, DatabaseProvider provider,
                               TableNameConverter converter, FieldNameConverter fieldConverter, boolean count) {
        if (this.tableType == null && table == null) {
            this.tableType = (Class<? extends RawEntity<?>>) (Class<?>) tableType;
        }
        resolveFields(tableType, fieldConverter);
        return provider.renderQuery(this, converter, count);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void setParameters(EntityManager manager, PreparedStatement statement) throws SQLException {
        if (whereParams == null) {
            return;
        }
        TypeManager types = TypeManager.getInstance();
        for (int i = 0; i < whereParams.length; i++) {
            Object param = whereParams[i];
            if (param == null) {
                manager.getProvider().putNull(statement, i + 1);
            } else {
                Class javaType = param instanceof RawEntity ? ((RawEntity<?>) param).getEntityType() : param.getClass();
                types.getType(javaType).putToDatabase(i + 1, statement, param);
            }
        }
    }
}
