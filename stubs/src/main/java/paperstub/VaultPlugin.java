// Stand-in for the Paper server: the host's part. A plugin named "Vault" with an in-memory economy.
package paperstub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    private final MemoryEconomy economy = new MemoryEconomy();

    // Registers the economy provider, as an economy plug-in does through Vault.
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    // Balances by player UUID, every account starting at 0.
    private final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
        @Override public synchronized double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
