/*
 * Host stand-in: stores enum properties by constant name in a VARCHAR column, as the host's ORM does
 * (0.8.2 on its own stores the ordinal in an INTEGER).
 */
package host.ao;

import net.java.ao.EntityManager;
import net.java.ao.types.DatabaseType;
import net.java.ao.types.TypeManager;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

final class EnumNameType extends DatabaseType<Enum<?>> {

    private EnumNameType() {
        super(Types.VARCHAR, 255, Enum.class);
    }

    /** Puts this type ahead of 0.8.2's own enum type in the ORM's (global) type registry. */
    @SuppressWarnings("unchecked")
    static synchronized void install() {
        TypeManager manager = TypeManager.getInstance();
        try {
            Field typesField = TypeManager.class.getDeclaredField("types");
            typesField.setAccessible(true);
            List<DatabaseType<?>> types = (List<DatabaseType<?>>) typesField.get(manager);
            if (!types.isEmpty() && types.get(0) instanceof EnumNameType) {
                return;
            }
            types.add(0, new EnumNameType());
            Field indexField = TypeManager.class.getDeclaredField("classIndex");
            indexField.setAccessible(true);
            Field lockField = TypeManager.class.getDeclaredField("classIndexLock");
            lockField.setAccessible(true);
            ReadWriteLock lock = (ReadWriteLock) lockField.get(manager);
            lock.writeLock().lock();
            try {
                ((Map<?, ?>) indexField.get(manager)).clear();
            } finally {
                lock.writeLock().unlock();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register the enum type with the ORM", e);
        }
    }

    @Override
    public boolean isHandlerFor(int sqlType) {
        // Columns read back from the database stay plain VARCHAR.
        return false;
    }

    @Override
    public String getDefaultName() {
        return "VARCHAR";
    }

    @Override
    public void putToDatabase(int index, PreparedStatement stmt, Enum<?> value) throws SQLException {
        stmt.setString(index, value.name());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Enum<?> pullFromDatabase(EntityManager manager, ResultSet res, Class<? extends Enum<?>> type, String field)
            throws SQLException {
        String name = res.getString(field);
        return name == null ? null : Enum.valueOf((Class) type, name);
    }

    @Override
    public Object defaultParseValue(String value) {
        return value;
    }
}
