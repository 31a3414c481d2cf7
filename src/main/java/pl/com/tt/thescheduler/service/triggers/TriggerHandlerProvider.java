/*
 * Indexes every TriggerHandler bean by the trigger type it reports and returns the handler
 * matching a requested type. A null type or a type with no handler raises a checked exception
 * instead of returning null.
 */
package pl.com.tt.thescheduler.service.triggers;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.TriggerEntity;

@Component
public class TriggerHandlerProvider {

    private final Map<TriggerEntity.TriggerType, TriggerHandler> triggerHandlers;

    @Autowired
    public TriggerHandlerProvider(List<TriggerHandler> triggerHandlers) {
        // Built once at construction. Collectors.toMap throws IllegalStateException if two
        // handlers report the same type, so each type must have exactly one handler.
        this.triggerHandlers = triggerHandlers.stream().collect(Collectors.toMap(TriggerHandler::getTriggerType, Function.identity()));

    }

    public TriggerHandler getTriggerHandler(TriggerEntity.TriggerType triggerType) throws UnsupportedTriggerTypeException {
        if (triggerType == null || !triggerHandlers.containsKey(triggerType)) {
            // For a null type, String.format renders the message as "Trigger type 'null' is
            // unsupported."
            throw new UnsupportedTriggerTypeException((triggerType != null ? triggerType.toString() : null));
        } else {
            return triggerHandlers.get(triggerType);
        }
    }

    public static class UnsupportedTriggerTypeException extends Exception {

        private static final String MSG_TEMPLATE = "Trigger type '%s' is unsupported.";

        public UnsupportedTriggerTypeException(String triggerTypeName) {
            super(String.format(MSG_TEMPLATE, triggerTypeName));
        }
    }
}
