package dorvivio.lotn.economy;

import dorvivio.lotn.LotN;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * A thin wrapper around Vault's economy provider. Vault is optional: without it the service stays
 * disabled, balances read as zero and amounts are still formatted, because the scoreboard, the
 * placeholders and the catch message call those without checking isEnabled.
 */
public final class EconomyService {
    private Economy economy;

    /**
     * Returns false, leaving the service disabled, when Vault or an economy provider is absent.
     * Never throws, since LotN builds this service unconditionally.
     */
    public boolean setup(LotN plugin) {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> registration =
            plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) return false;
        economy = registration.getProvider();
        return economy != null;
    }

    public boolean isEnabled() {
        return economy != null;
    }

    /**
     * True only for a successful transaction; callers remove sold items only then.
     */
    public boolean deposit(Player player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    public double getBalance(OfflinePlayer player) {
        return economy == null ? 0.0 : economy.getBalance(player);
    }

    /**
     * Uses the provider's currency format when enabled, and a plain two-decimal number otherwise.
     */
    public String format(double amount) {
        return economy == null ? String.format("%.2f", amount) : economy.format(amount);
    }
}
