/* Host stand-in: starts the users area (users, groups, project roles, permissions, authentication context,
 * i18n, time zones, locales, date formats, avatars, user properties, application properties) from the seed. */
package host.users;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import host.Seed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class UsersHost {
    private static volatile HostUserManager started;

    private UsersHost() {
    }

    public static List<Object> start(JsonObject seed) {
        HostApplicationProperties applicationProperties = new HostApplicationProperties();
        JsonObject properties = seed.has("applicationProperties") ? seed.getAsJsonObject("applicationProperties") : new JsonObject();
        for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
            applicationProperties.setString(property.getKey(), property.getValue().getAsString());
        }

        HostUserManager userManager = new HostUserManager();
        long nextId = 10000;
        for (JsonElement element : Seed.array(seed, "users")) {
            JsonObject user = element.getAsJsonObject();
            String key = Seed.string(user, "key", Seed.string(user, "name", null));
            String timeZone = Seed.string(user, "timeZone", null);
            String locale = Seed.string(user, "locale", null);
            long id = user.has("id") ? user.get("id").getAsLong() : nextId;
            nextId = Math.max(nextId, id) + 1;
            userManager.addUser(new HostUser(id, key, Seed.string(user, "name", key),
                    Seed.string(user, "displayName", null), Seed.string(user, "email", null),
                    !user.has("active") || user.get("active").getAsBoolean(),
                    timeZone == null ? null : TimeZone.getTimeZone(timeZone),
                    locale == null ? null : Locale.forLanguageTag(locale.replace('_', '-'))),
                    Seed.string(user, "password", null));
        }

        HostGroupManager groupManager = new HostGroupManager();
        for (JsonElement element : Seed.array(seed, "groups")) {
            JsonObject group = element.getAsJsonObject();
            groupManager.addGroup(Seed.string(group, "name", null), strings(group, "members"));
        }

        HostProjectRoleManager projectRoleManager = new HostProjectRoleManager(groupManager);
        for (JsonElement element : Seed.array(seed, "projectRoles")) {
            JsonObject role = element.getAsJsonObject();
            projectRoleManager.addRole(new HostProjectRole(role.get("id").getAsLong(), Seed.string(role, "name", null),
                    Seed.string(role, "description", "")));
        }
        for (JsonElement element : Seed.array(seed, "projects")) {
            JsonObject project = element.getAsJsonObject();
            JsonObject roles = project.has("roles") ? project.getAsJsonObject("roles") : new JsonObject();
            for (Map.Entry<String, JsonElement> role : roles.entrySet()) {
                HostProjectRole projectRole = (HostProjectRole) projectRoleManager.getProjectRole(role.getKey());
                if (projectRole == null) {
                    throw new IllegalStateException("Seed project " + Seed.string(project, "key", "?") + " names the unknown role " + role.getKey());
                }
                JsonObject actors = role.getValue().getAsJsonObject();
                projectRoleManager.addActors(project.get("id").getAsLong(), projectRole, strings(actors, "users"), strings(actors, "groups"));
            }
        }

        HostPermissionManager permissionManager = new HostPermissionManager(userManager, groupManager, projectRoleManager);
        addGrants(seed, "projectPermissions", permissionManager::addGrant);
        HostGlobalPermissionManager globalPermissionManager = new HostGlobalPermissionManager(groupManager);
        addGrants(seed, "globalPermissions", globalPermissionManager::addGrant);

        HostTimeZoneManager timeZoneManager = new HostTimeZoneManager(applicationProperties, userManager);
        HostLocaleManager localeManager = new HostLocaleManager(applicationProperties, userManager);
        HostI18nHelper i18nHelper = new HostI18nHelper(applicationProperties.getDefaultLocale());
        HostDateTimeFormatter dateTimeFormatter = new HostDateTimeFormatter(applicationProperties, timeZoneManager, localeManager);

        started = userManager;
        List<Object> services = new ArrayList<>();
        services.add(applicationProperties);
        services.add(userManager);
        services.add(groupManager);
        services.add(projectRoleManager);
        services.add(permissionManager);
        services.add(globalPermissionManager);
        services.add(new HostPermissionSchemeManager(permissionManager));
        services.add(new HostPermissionContextFactory());
        services.add(new HostJiraAuthenticationContext(localeManager, i18nHelper));
        services.add(i18nHelper);
        services.add(timeZoneManager);
        services.add(localeManager);
        services.add(dateTimeFormatter);
        services.add(new HostDateTimeFormatterFactory(dateTimeFormatter));
        services.add(new HostDateFieldFormat(applicationProperties, localeManager));
        services.add(new HostAvatarService(applicationProperties));
        services.add(new HostUserPropertyService(userManager, globalPermissionManager));
        return services;
    }

    /** HTTP Basic check: true when an active user of that name has that password. */
    public static boolean authenticate(String name, String password) {
        UserManager registered = ComponentAccessor.getComponent(UserManager.class);
        HostUserManager userManager = registered instanceof HostUserManager ? (HostUserManager) registered : started;
        return userManager != null && userManager.authenticate(name, password);
    }

    private static List<String> strings(JsonObject object, String member) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : Seed.array(object, member)) {
            values.add(element.getAsString());
        }
        return values;
    }

    private interface GrantSink {
        void addGrant(String permissionKey, String grant);
    }

    private static void addGrants(JsonObject seed, String section, GrantSink sink) {
        JsonObject grants = seed.has(section) ? seed.getAsJsonObject(section) : new JsonObject();
        for (Map.Entry<String, JsonElement> permission : grants.entrySet()) {
            for (JsonElement grant : permission.getValue().getAsJsonArray()) {
                sink.addGrant(permission.getKey(), grant.getAsString());
            }
        }
    }
}
