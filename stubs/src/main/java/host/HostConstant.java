/* Host stand-in: the shared body of the host's constants (issue types, priorities, statuses,
 * resolutions, security levels, issue link types, project roles): an id and a name. */
package host;

import java.util.function.Function;

/**
 * A constant equals any object of its kind (the host API interface it implements) that has the same
 * id, whatever its class; it prints as "name (id)".
 *
 * @param <K> the host API interface of the constant's kind
 * @param <I> the type of the id
 */
public abstract class HostConstant<K, I> {
    private final Class<K> kind;
    private final Function<K, I> idOf;
    private final I id;
    private final String name;

    /** kind and idOf (the kind's getId) say which objects this one may equal, and how to read their id. */
    protected HostConstant(Class<K> kind, Function<K, I> idOf, I id, String name) {
        this.kind = kind;
        this.idOf = idOf;
        this.id = id;
        this.name = name;
    }

    public I getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return kind.isInstance(o) && id.equals(idOf.apply(kind.cast(o)));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
