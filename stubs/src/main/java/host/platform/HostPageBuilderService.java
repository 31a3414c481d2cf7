/* Host stand-in: the page builder. Records, per thread (per request), the web resources, contexts and data a page requires. */
package host.platform;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostPageBuilderService implements PageBuilderService {
    /**
     * Kept per thread rather than per request, so a page lasts until clear is called on that
     * thread.
     */
    private final ThreadLocal<Assembler> current = ThreadLocal.withInitial(Assembler::new);

    @Override
    public WebResourceAssembler assembler() {
        return current.get();
    }

    /** Starts a new page on this thread (the launcher calls it at the start of each request). */
    public void clear() {
        current.remove();
    }

    public List<String> requiredWebResources() {
        return new ArrayList<>(current.get().webResources);
    }

    public List<String> requiredContexts() {
        return new ArrayList<>(current.get().contexts);
    }

    public Map<String, Object> requiredData() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(current.get().data));
    }

    /** Data for the page under a key (the launcher puts the descriptor's data providers' values here). */
    public void requireData(String key, Object value) {
        current.get().data.put(key, value);
    }

    private static final class Assembler implements WebResourceAssembler, RequiredResources {
        private final Set<String> webResources = new LinkedHashSet<>();
        private final Set<String> contexts = new LinkedHashSet<>();
        private final Map<String, Object> data = new LinkedHashMap<>();

        @Override
        public RequiredResources resources() {
            return this;
        }

        @Override
        public RequiredResources requireWebResource(String moduleCompleteKey) {
            webResources.add(moduleCompleteKey);
            return this;
        }

        @Override
        public RequiredResources requireContext(String context) {
            contexts.add(context);
            return this;
        }
    }
}
