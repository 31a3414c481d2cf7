/*
 * Expands variable placeholders in text. A configured regex finds each placeholder, its named
 * group gives the variable name, and SubstitutionHandlerProvider supplies the handler that
 * produces the replacement. The two interpolateVariables overloads run the same loop and differ
 * only in what the handler reads: fire-history values, or an issue together with its scheduled
 * job. getInvalidVariables asks the handlers to check each placeholder instead of replacing it.
 * Any text between the configured options prefix and suffix inside a variable name is passed to
 * the handler as its options.
 */
package pl.com.tt.thescheduler.interpolation;

import com.atlassian.jira.issue.MutableIssue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandler;
import pl.com.tt.thescheduler.interpolation.substitutions.SubstitutionHandlerProvider;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Component
public class InterpolationService {

    private static final Logger log = LoggerFactory.getLogger(InterpolationService.class);

    private final String variableGroupName;
    private final SubstitutionHandlerProvider substitutionHandlers;
    private final Pattern variablePattern;
    private final String optionsPrefix;
    private final String optionsSuffix;


    @Autowired
    public InterpolationService(SubstitutionHandlerProvider substitutionHandlers, @Value("${thescheduler.interpolation.variable.regex}") String variableRegex,
                                @Value("${thescheduler.interpolation.variable.regex.variableGroupName}") String variableGroupName,
                                @Value("${thescheduler.interpolation.variable.options.prefix}") String optionsPrefix,
                                @Value("${thescheduler.interpolation.variable.options.suffix}") String optionsSuffix) {
        this.substitutionHandlers = substitutionHandlers;
        // The regex is compiled once and must define a group named by variableGroupName, since
        // Matcher.group(String) throws IllegalArgumentException for an unknown group name.
        this.variablePattern = Pattern.compile(variableRegex);
        this.variableGroupName = variableGroupName;
        this.optionsPrefix = optionsPrefix;
        this.optionsSuffix = optionsSuffix;
    }

    public String interpolateVariables(String stringToParse, FireHistoryVariables fireHistoryVariables) {

        String stringAfterInterpolation = stringToParse;

        // A null input is returned as null instead of failing.
        if (stringToParse != null) {
            Matcher variableMatcher = variablePattern.matcher(stringToParse);

            // Matching runs over the original string while replacements go into a separate copy,
            // so match positions stay valid as the copy grows or shrinks.
            while (variableMatcher.find()) {
                String variableName = variableMatcher.group(variableGroupName);

                try {
                    SubstitutionHandler substitutionHandler = substitutionHandlers.getHandler(variableName);
                    // String.replace swaps every occurrence of the matched text, so a placeholder
                    // that appears twice is replaced on its first match, and later identical
                    // matches find nothing left to change.
                    stringAfterInterpolation = stringAfterInterpolation.replace(
                            variableMatcher.group(),
                            substitutionHandler.interpolateVariables(fireHistoryVariables, getVariableOptions(variableName))
                    );
                } catch (SubstitutionHandlerProvider.UnsupportedVariableException e) {
                    log.info("Unsupported variable: " + variableName);
                }
            }
        }

        return stringAfterInterpolation;
    }


    public String interpolateVariables(String stringToParse, MutableIssue mutableIssue, ScheduledJob scheduledJob) {

        String stringAfterInterpolation = stringToParse;

        if (stringToParse != null) {
            Matcher variableMatcher = variablePattern.matcher(stringToParse);

            while (variableMatcher.find()) {
                String variableName = variableMatcher.group(variableGroupName);

                try {
                    SubstitutionHandler substitutionHandler = substitutionHandlers.getHandler(variableName);
                    stringAfterInterpolation = stringAfterInterpolation.replace(
                            variableMatcher.group(),
                            substitutionHandler.interpolateVariables(mutableIssue, scheduledJob, getVariableOptions(variableName))
                    );
                } catch (SubstitutionHandlerProvider.UnsupportedVariableException e) {
                    log.info("Unsupported variable: " + variableName);
                }
            }
        }

        return stringAfterInterpolation;
    }

    public Set<String> getInvalidVariables(String stringToValidate) {
        Set<String> invalidVariables = new HashSet<>();

        // A null input yields an empty set.
        if (stringToValidate != null) {
            Matcher variableMatcher = variablePattern.matcher(stringToValidate);

            while (variableMatcher.find()) {
                String variableName = variableMatcher.group(variableGroupName);
                String fullVariable = variableMatcher.group();

                try {
                    SubstitutionHandler substitutionHandler = substitutionHandlers.getHandler(variableName);
                    // The whole match is recorded, not just the name, and repeats of one
                    // placeholder are stored once.
                    if (!substitutionHandler.isVariableValid(getVariableOptions(variableName))) invalidVariables.add(fullVariable);
                } catch (SubstitutionHandlerProvider.UnsupportedVariableException e) {
                    log.info("Unsupported variable: " + variableName);
                }
            }
        }

        return invalidVariables;
    }

    /**
     * Takes the text between the first optionsPrefix and the first optionsSuffix in the name. With
     * prefix "[" and suffix "]", "date[+1d]" has the prefix at 4 and the suffix at 8, giving
     * substring(5, 8) = "+1d". A name that lacks either marker, or has the suffix first, yields
     * "", which handlers receive as no options.
     */
    private String getVariableOptions(String variableName) {
        int indexOfPrefix = variableName.indexOf(optionsPrefix);
        int indexOfSuffix = variableName.indexOf(optionsSuffix);

        return hasOptions(indexOfPrefix, indexOfSuffix)
                ? variableName.substring(indexOfPrefix + optionsPrefix.length(), indexOfSuffix)
                : "";
    }

    /**
     * indexOf returns -1 for an absent marker; if prefix and suffix are the same text, both
     * positions are equal and this returns false.
     */
    private boolean hasOptions(int indexOfPrefix, int indexOfSuffix) {
        return indexOfPrefix != -1 && indexOfSuffix != -1 && indexOfSuffix > indexOfPrefix;
    }
}
