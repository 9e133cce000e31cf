/*
 * Bukkit listener that ties player lifecycle and vanilla progression events to the plugin's
 * services. On join, the perk migration runs on the player's profile and a chat info block is
 * sent. One tick later, if the player has a character, the experience bar, health, item skill lore
 * and scoreboard are synced. On quit, vitality, scoreboard and profile state are released in that
 * order. Vanilla XP gains are zeroed and the bar is resynced after XP, level or world changes;
 * when a config flag is on, table enchanting, enchanted books on anvils and anvil merges of two
 * enchanted items are blocked.
 */
package dorvivio.lotn.listeners;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.items.SkillLoreService;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.scoreboard.ScoreboardService;
import dorvivio.lotn.vitals.VitalityService;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * All collaborators are injected through the constructor and kept in final fields; the class holds
 * no other state of its own.
 */
public final class PlayerProgressListener implements Listener {

    private static final String DISCORD_LINK = "https://plugin-site.example/discord";
    private static final String WEBSITE_LINK = "https://plugin-site.example";
    private static final String AUTHORS = "Plugin Author";
    private static final String BUILD_STAGE = "Early Access";
    private static final String MC_VERSION = "1.21.11";
    private static final String API_VERSION = "1.21.11";

    private final LotN plugin;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final VitalityService vitality;
    private final SkillLoreService skillLore;
    private final ConfigManager config;
    private final ScoreboardService scoreboard;

    public PlayerProgressListener(LotN plugin, ProfileManager profiles, LevelingService leveling,
                                  VitalityService vitality, SkillLoreService skillLore,
                                  ConfigManager config, ScoreboardService scoreboard) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.leveling = leveling;
        this.vitality = vitality;
        this.skillLore = skillLore;
        this.config = config;
        this.scoreboard = scoreboard;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The perk migration runs synchronously inside the join event, before the info message and
        // before the deferred sync below.
        plugin.getPerkManager().migrate(profiles.get(p));

        // Send info message on join
        sendInfoMessage(p);

        // Sync experience UI & vitality on the next tick, only for players with a character
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!plugin.getCharacterManager().hasCharacter(p)) {
                return;
            }
            leveling.syncExperienceBar(p);
            vitality.syncHealth(p);
            skillLore.syncInventory(p); // Sync skill lore on inventory items
            
            // Show scoreboard
            scoreboard.setupPlayer(p);
        });
    }

    /**
     * The version comes from the plugin description and the rest from constants. Each line is sent
     * as a separate message in this order: the long rule opens the block, the shorter rule
     * separates sections, and the final empty message leaves a blank line.
     */
    private void sendInfoMessage(Player p) {
        String version = plugin.getDescription().getVersion();
        final String line = String.valueOf(ChatColor.WHITE) + ChatColor.STRIKETHROUGH + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        final String lineShort = String.valueOf(ChatColor.WHITE) + ChatColor.STRIKETHROUGH + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        
        p.sendMessage(line);
        p.sendMessage(ChatColor.GRAY + "  Version: " + ChatColor.WHITE + ChatColor.BOLD + version + ChatColor.GRAY + "  (" + ChatColor.YELLOW + BUILD_STAGE + ChatColor.GRAY + ")");
        p.sendMessage(ChatColor.GRAY + "  Author: " + ChatColor.WHITE + AUTHORS);
        p.sendMessage(ChatColor.GRAY + "  Minecraft: " + ChatColor.WHITE + MC_VERSION + ChatColor.GRAY + "  API: " + ChatColor.WHITE + API_VERSION);
        p.sendMessage(lineShort);
        p.sendMessage(ChatColor.GRAY + "  " + ChatColor.AQUA + "Website: " + ChatColor.WHITE + ChatColor.UNDERLINE + WEBSITE_LINK);
        p.sendMessage(ChatColor.GRAY + "  " + ChatColor.AQUA + "Discord: " + ChatColor.WHITE + ChatColor.UNDERLINE + DISCORD_LINK);
        p.sendMessage(lineShort);
        p.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "  \u26a0 Early Access Warning");
        p.sendMessage(ChatColor.GRAY + "  This plugin is experimental. Not recommended for");
        p.sendMessage(ChatColor.GRAY + "  high-activity servers. " + ChatColor.YELLOW + "Always make backups.");
        p.sendMessage(lineShort);
        p.sendMessage(ChatColor.GRAY + "  Thank you for playing " + ChatColor.AQUA + "Legends of the North" + ChatColor.GRAY + "!");
        p.sendMessage("");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // evict vitality entry
        vitality.onPlayerQuit(e.getPlayer());
        
        // Remove scoreboard
        scoreboard.removePlayer(e.getPlayer());
        
        // The profile is unloaded only after the vitality and scoreboard removal have run.
        profiles.unload(e.getPlayer());
    }

    // Global no-vanilla-exp policy
    @EventHandler
    public void onExperience(PlayerExpChangeEvent e) {
        // Policy: vanilla XP does nothing; we visualize plugin XP in exp bar
        e.setAmount(0);
        // Keep display in sync post tick
        plugin.getServer().getScheduler().runTask(plugin, () -> leveling.syncExperienceBar(e.getPlayer()));
    }

    /**
     * The resync is deferred by one tick, as in the XP handler, so it runs after this event has
     * finished processing.
     */
    @EventHandler
    public void onLevelChange(PlayerLevelChangeEvent e) {
        // Ensure we display plugin XP even if levels change
        plugin.getServer().getScheduler().runTask(plugin, () -> leveling.syncExperienceBar(e.getPlayer()));
    }

    // Handle world changes: sync exp
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // Unlike the XP and level handlers, this resync runs immediately inside the event.
        leveling.syncExperienceBar(e.getPlayer());
    }

    @EventHandler
    public void onEnchantItem(EnchantItemEvent event) {
        // The default is true, so a missing key disables vanilla enchanting; only an explicit
        // false lets table enchanting through.
        if (!config.main().getBoolean("world-settings.disable-vanilla-enchanting", true)) {
            return;
        }
        event.setCancelled(true);
        event.getEnchanter().sendMessage(ChatColor.RED + "LotN: Vanilla enchanting is disabled. Use /lotn to apply enchants.");
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // This uses the same flag and the same true default as onEnchantItem.
        if (!config.main().getBoolean("world-settings.disable-vanilla-enchanting", true)) {
            return;
        }
        AnvilInventory inv = event.getInventory();
        ItemStack second = inv.getSecondItem();
        
        // Any second item with stored-enchantment meta clears the result. This check runs before
        // the merge check, so a book never reaches it.
        if (second != null && second.getItemMeta() instanceof EnchantmentStorageMeta) {
            event.setResult(null);
            // The notice goes only to the first viewer, and only if that viewer is a Player. With
            // no viewers, the result is still cleared, silently.
            if (!inv.getViewers().isEmpty() && inv.getViewers().getFirst() instanceof Player player) {
                player.sendMessage(ChatColor.RED + "LotN: Applying enchanted books is disabled. Use /lotn to apply enchants.");
            }
            return;
        }

        // Disable combining items that have vanilla enchants
        ItemStack first = inv.getFirstItem();
        // Both slots must carry enchantments. For example, an enchanted sword plus a plain sword
        // still yields a result, and so does a lone enchanted item with an empty second slot,
        // because hasVanillaEnchants(null) is false.
        if (hasVanillaEnchants(first) && hasVanillaEnchants(second)) {
            event.setResult(null);
            if (!inv.getViewers().isEmpty() && inv.getViewers().getFirst() instanceof Player player) {
                player.sendMessage(ChatColor.RED + "LotN: Combining enchanted items is disabled. Use /lotn to apply enchants.");
            }
        }
    }

    /**
     * This returns true only for a non-air item whose meta holds at least one applied enchantment.
     * getEnchants does not include a book's stored enchantments, so books are caught only by the
     * earlier check.
     */
    private boolean hasVanillaEnchants(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && !meta.getEnchants().isEmpty();
    }
}
