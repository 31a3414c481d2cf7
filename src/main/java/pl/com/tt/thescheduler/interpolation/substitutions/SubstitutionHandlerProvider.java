/*
 * Looks up the substitution handler for a variable name that may carry an options block. Spring
 * injects every SubstitutionHandler bean, and the constructor indexes them by key. getHandler
 * strips any prefix-to-suffix options before the lookup and throws a checked exception, quoting
 * the full name as given, when no handler matches.
 */
package pl.com.tt.thescheduler.interpolation.substitutions;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SubstitutionHandlerProvider {

    private static final int BEGIN_INDEX = 0;

    private final Map<String, SubstitutionHandler> substitutionHandlers;
    private final String optionsPrefix;
    private final String optionsSuffix;

    @Autowired
    public SubstitutionHandlerProvider(List<SubstitutionHandler> substitutionHandlers,
                                       @Value("${thescheduler.interpolation.variable.options.prefix}") String optionsPrefix,
                                       @Value("${thescheduler.interpolation.variable.options.suffix}") String optionsSuffix) {
        // Collectors.toMap throws IllegalStateException when two handlers report the same key, so
        // each key must be unique or construction of this bean fails.
        this.substitutionHandlers = substitutionHandlers
                .stream()
                .collect(Collectors.toMap(SubstitutionHandler::getVariableKey, Function.identity()));
        this.optionsPrefix = optionsPrefix;
        this.optionsSuffix = optionsSuffix;
    }

    public SubstitutionHandler getHandler(String variableName) throws UnsupportedVariableException {
        String variableNameWithoutOptions = removeVariableOptions(variableName);

        if (substitutionHandlers.containsKey(variableNameWithoutOptions)) {
            return substitutionHandlers.get(variableNameWithoutOptions);
        }

        throw new UnsupportedVariableException(variableName);
    }

    // Strips the trailing options block (prefix ... suffix) from the variable name
    final String removeVariableOptions(String variableName) {
        int indexOfPrefix = variableName.indexOf(optionsPrefix);
        int indexOfSuffix = variableName.indexOf(optionsSuffix);

        // Both markers are found by their first occurrence, and the cut is made at the prefix, so
        // anything after the suffix is dropped too. With a prefix of "(" and a suffix of ")",
        // "createdDate.format(yyyy)" becomes "createdDate.format".
        return hasOptions(indexOfPrefix, indexOfSuffix) ? variableName.substring(BEGIN_INDEX, indexOfPrefix) : variableName;
    }

    private boolean hasOptions(int indexOfPrefix, int indexOfSuffix) {
        // A missing marker, or a suffix that comes before the prefix, counts as no options, and
        // the name is then looked up unchanged.
        return indexOfPrefix != -1 && indexOfSuffix != -1 && indexOfSuffix > indexOfPrefix;
    }

    public static class UnsupportedVariableException extends Exception {
        private static final String MSG_TEMPLATE = "Variable '%s' is unsupported.";

        public UnsupportedVariableException(String variableName) {
            super(String.format(MSG_TEMPLATE, variableName));
        }
    }
}
