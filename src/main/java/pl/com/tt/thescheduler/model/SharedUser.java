/*
 * Model of one user a scheduled job is shared with, identified by user key, built from a bare key,
 * which leaves id null, or from its stored entity.
 */
package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.com.tt.thescheduler.model.ao.SharedUserEntity;

@Getter
@Setter
@ToString
public class SharedUser {
    private Integer id;
    private String userKey;

    public SharedUser(String userKey) {
        this.userKey = userKey;
    }

    public SharedUser(SharedUserEntity sharedUserEntity) {
        this.id = sharedUserEntity.getID();
        this.userKey = sharedUserEntity.getUserKey();
    }
}
