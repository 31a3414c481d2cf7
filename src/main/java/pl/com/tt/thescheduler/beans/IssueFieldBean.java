/*
 * Lombok generates the accessors, equals, hashCode, toString and a builder for a JSON-serialised
 * pair of a field id and its HTML.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The all-args constructor has package access, so code in other packages creates instances through
 * the builder.
 */
@Builder
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"fieldId", "fieldHtml"})))
@JsonAutoDetect
public class IssueFieldBean {

	String fieldId;

	String fieldHtml;

}
