/*
 * Access settings: a lead flag plus role, user and group lists, with Lombok generating the
 * all-fields constructor, accessors and toString.
 */
package pl.com.tt.thescheduler.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Setter
@Getter
public class AccessManagerModel {

    private boolean lead;
    private List<AccessRole> roles;
    private List<AccessUser> users;
    private List<AccessGroup> groups;

}
