// Stand-in for the Vault plug-in API: only what LotN calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String format(double amount);
    double getBalance(OfflinePlayer player);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
