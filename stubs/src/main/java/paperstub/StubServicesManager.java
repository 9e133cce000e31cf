// Stand-in for the Paper server: the host's part. Service providers (Vault's Economy) by class.
package paperstub;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class StubServicesManager implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    // The provider of the highest priority; among equals, the first registered.
    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> p : providers) {
            if (p.getService() == service && (best == null || p.getPriority().compareTo(best.getPriority()) > 0)) best = p;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }
}
