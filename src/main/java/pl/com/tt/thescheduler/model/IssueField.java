/*
 * Pairs a field id with its HTML, created through the builder or the package-visible constructor
 * with named properties.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"fieldId", "fieldHtml"})))
public class IssueField {

    String fieldId;
    String fieldHtml;
}
