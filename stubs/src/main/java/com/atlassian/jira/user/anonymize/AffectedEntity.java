/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

public final class AffectedEntity {
    private final AffectedEntityType type;
    private final String descriptionKey;
    private final AffectedEntityLink link;

    private AffectedEntity(AffectedEntityType type, String descriptionKey, AffectedEntityLink link) {
        this.type = type;
        this.descriptionKey = descriptionKey;
        this.link = link;
    }

    public static Builder newBuilder(AffectedEntityType type) {
        return new Builder(type);
    }

    public AffectedEntityType getType() {
        return type;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public AffectedEntityLink getLink() {
        return link;
    }

    @Override
    public String toString() {
        return type + " " + descriptionKey + " " + link;
    }

    public static final class Builder {
        private final AffectedEntityType type;
        private String descriptionKey;
        private AffectedEntityLink link;

        private Builder(AffectedEntityType type) {
            this.type = type;
        }

        public Builder descriptionKey(String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder link(AffectedEntityLink link) {
            this.link = link;
            return this;
        }

        public AffectedEntity build() {
            return new AffectedEntity(type, descriptionKey, link);
        }
    }
}
