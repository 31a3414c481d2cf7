/*
 * Converts comma-separated user lists between user keys and user names, resolving one user at a
 * time through the user manager.
 */
package pl.com.tt.thescheduler.service;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Scanned
@Component
public class AccessManagerFormService {

    private final UserManager userManager;

    @Autowired
    public AccessManagerFormService(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Splits on exactly ", " and maps each key to its user name, keeping the key itself when no
     * user has it; null or empty input gives "". For example "k1, k2" with only k1 known gives
     * "name1, k2".
     */
    public String getStringOfUserNameFromUserKeyString(String multiUserPickerString) {
        if (StringUtils.isEmpty(multiUserPickerString)) {
            return "";
        }

        return Arrays
                .stream(multiUserPickerString.split(", "))
                .map(userKey -> {
                    ApplicationUser applicationUser = userManager.getUserByKey(userKey);
                    return applicationUser != null ? applicationUser.getName() : userKey;
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * The reverse mapping: each name becomes its user key, and unknown names pass through
     * unchanged. Input without the space after the comma, such as "a,b", stays a single token and
     * is looked up as one name.
     */
    public String getStringOfUserKeyFromUserNameString(String multiUserPickerString) {
        if (StringUtils.isEmpty(multiUserPickerString)) {
            return "";
        }

        return Arrays
                .stream(multiUserPickerString.split(", "))
                .map(userName -> {
                    ApplicationUser applicationUser = userManager.getUserByName(userName);
                    return applicationUser == null ? userName : applicationUser.getKey();
                })
                .collect(Collectors.joining(", "));
    }
}
