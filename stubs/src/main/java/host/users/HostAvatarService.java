/* Host stand-in: avatar addresses of users and projects, absolute against the jira.baseurl property. */
package host.users;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class HostAvatarService implements AvatarService {
    public static final String BASE_URL = "jira.baseurl";

    private final HostApplicationProperties applicationProperties;

    public HostAvatarService(HostApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        String url = baseUrl() + "/secure/useravatar?size=" + size(size);
        if (avatarUser != null) {
            url += "&ownerId=" + URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8);
        }
        return URI.create(url);
    }

    @Override
    public URI getProjectAvatarAbsoluteURL(Project project, Avatar.Size size) {
        String url = baseUrl() + "/secure/projectavatar?size=" + size(size);
        if (project != null) {
            url += "&pid=" + project.getId();
        }
        return URI.create(url);
    }

    /**
     * With jira.baseurl unset this gives an empty base, so the avatar URI is relative in this
     * stub, unlike Jira's absolute-URL methods, which always return an absolute address.
     */
    private String baseUrl() {
        String base = applicationProperties.getString(BASE_URL);
        if (base == null) {
            return "";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String size(Avatar.Size size) {
        return (size != null ? size : Avatar.Size.SMALL).name().toLowerCase(Locale.ROOT);
    }
}
