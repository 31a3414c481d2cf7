/*
 * User entry for access settings, built either from a bare user key, leaving id null, or from an
 * AccessUserEntity, copying its ID and user key.
 */
package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.AccessUserEntity;

@ToString
@Setter
@Getter
public class AccessUser {

    private Integer id;
    private String userKey;


    public AccessUser(String userKey) {
        this.userKey = userKey;
    }

    public AccessUser(AccessUserEntity accessUserEntity) {
        this.id = accessUserEntity.getID();
        this.userKey = accessUserEntity.getUserKey();
    }

}
