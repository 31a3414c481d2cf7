/* Host stand-in: a group of users, read from the seed's "groups" section. */
package host.users;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Locale;

public class HostGroup implements Group {
    private final String name;

    public HostGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && name.equalsIgnoreCase(((Group) o).getName());
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
