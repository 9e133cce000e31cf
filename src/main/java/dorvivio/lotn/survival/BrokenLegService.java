/*
 * Tracks a broken-leg injury for each player, stored on the player profile. The injury can start
 * from a fall roll, and it is cleared by a potion, an admin, death or elapsed time; sprinting is
 * restricted while it lasts. The profile flag and its injury metadata map are the main state. Two
 * NamespacedKey entries in the player's persistent data container mirror that state and are
 * migrated into the profile on join. Settings are read live from the survival config, each with a
 * built-in default, and a once-per-second timer handles natural healing and sprint suppression.
 */
package dorvivio.lotn.survival;

import java.util.List;
import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.attributes.AttributeManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public final class BrokenLegService {
    private static final String KEY_BROKEN = "broken_leg";
    private static final String KEY_BREAK_TIME = "broken_leg_break_time";
    /**
     * Defaults used when the survival config lacks the matching key. Falls below the minimum
     * damage never roll; each point above it adds the per-point chance on top of the base.
     */
    private static final double MIN_FALL_DAMAGE = 4.0D;
    private static final double BREAK_CHANCE_BASE = 0.08D;
    private static final double BREAK_CHANCE_PER_EXTRA_HP = 0.03D;
    private static final double MAX_BREAK_CHANCE = 0.80D;

    private final LotN plugin;
    private final NamespacedKey legacyBrokenKey;
    private final NamespacedKey legacyBreakTimeKey;
    private final ProfileManager profiles;
    private final AttributeManager attributes;
    /**
     * Scheduler id of the repeating check, or -1 when no timer is running.
     */
    private int taskId = -1;

    public BrokenLegService(LotN plugin, ProfileManager profiles, AttributeManager attributes) {
        this.plugin = plugin;
        this.legacyBrokenKey = new NamespacedKey(plugin, KEY_BROKEN);
        this.legacyBreakTimeKey = new NamespacedKey(plugin, KEY_BREAK_TIME);
        this.profiles = profiles;
        this.attributes = attributes;
    }

    public void start() {
        // Cancels any running timer first, so calling start twice leaves only one task.
        stop();
        taskId = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    // Each pass skips players in disabled worlds, players with the bypass
                    // permission and players without a break.
                    if (!isEnabled(player) || player.hasPermission("lotn.bypass.survival") || !hasBrokenLeg(player)) {
                        continue;
                    }

                    // Natural healing comes first. Sprinting is switched off only for a player who
                    // is still broken, and this repeats every second while the break lasts.
                    if (hasTimeHealed(profiles.get(player))) {
                        healLeg(player, HealingReason.NATURAL);
                    } else if (isSprintingDisabled() && player.isSprinting()) {
                        player.setSprinting(false);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L).getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * All three must hold: the global injuries switch, the broken-leg switch (both default true)
     * and the world check.
     */
    public boolean isEnabled(Player player) {
        return plugin.getLotNConfigManager().main().getBoolean("systems.injuries", true)
                && plugin.getLotNConfigManager().survival().getBoolean("injuries.broken-leg.enabled", true)
                && plugin.getLotNConfigManager().isWorldEnabled(player.getWorld());
    }

    public boolean hasBrokenLeg(Player player) {
        return profiles.get(player).hasBrokenLeg();
    }

    public boolean breakLeg(Player player) {
        return breakLeg(player, "administration");
    }

    public boolean breakLeg(Player player, String cause) {
        PlayerProfile profile = profiles.get(player);
        // An existing break is left untouched, so its original time and cause are not overwritten.
        if (profile.hasBrokenLeg()) {
            return false;
        }
        profile.setBrokenLeg(true);
        // Natural healing later measures elapsed time from this epoch-millis timestamp. The cause
        // is lowercased with Locale.ROOT, and a null cause becomes "unknown".
        profile.getInjuryMetadata().put("broken-at-epoch-millis", String.valueOf(System.currentTimeMillis()));
        profile.getInjuryMetadata().put("world", player.getWorld().getName());
        profile.getInjuryMetadata().put("cause", cause == null ? "unknown" : cause.toLowerCase(Locale.ROOT));
        mirrorLegacyData(player, profile);
        profiles.save(profile);
        if (isSprintingDisabled()) {
            player.setSprinting(false);
        }
        send(player, "messages.broken", "&c&lLotN: You broke your leg!\n&7Use an approved LOTN health potion to mend it.");
        return true;
    }

    public boolean healLeg(Player player, boolean fromPotion) {
        return healLeg(player, fromPotion ? HealingReason.POTION : HealingReason.NATURAL);
    }

    public boolean healLeg(Player player, HealingReason reason) {
        PlayerProfile profile = profiles.get(player);
        if (!profile.hasBrokenLeg()) {
            return false;
        }
        profile.setBrokenLeg(false);
        // All metadata is removed, including the timestamp and cause, so a later break starts
        // fresh.
        profile.getInjuryMetadata().clear();
        clearLegacyData(player);
        profiles.save(profile);
        // Both switches are exhaustive over HealingReason, so any new constant must be added to
        // each.
        String messagePath = switch (reason) {
            case POTION -> "messages.healed-by-potion";
            case ADMIN -> "messages.healed-by-admin";
            case DEATH -> "messages.healed-on-death";
            case NATURAL -> "messages.healed-naturally";
        };
        String message = switch (reason) {
            case POTION -> "&aLotN: The potion mended your broken leg!";
            case ADMIN -> "&aLotN: Your broken leg was healed.";
            case DEATH -> "&aLotN: Your broken leg did not persist through death.";
            case NATURAL -> "&aLotN: Your broken leg healed over time.";
        };
        send(player, messagePath, message);
        return true;
    }

    /**
     * Clears the profile flag, the metadata and the container keys without saving the profile or
     * sending a message. It returns true if either the profile or the container recorded a break.
     */
    public boolean clearLegSilently(Player player) {
        PlayerProfile profile = profiles.get(player);
        boolean changed = profile.hasBrokenLeg()
                || player.getPersistentDataContainer().has(legacyBrokenKey, PersistentDataType.BYTE)
                || player.getPersistentDataContainer().has(legacyBreakTimeKey, PersistentDataType.LONG);
        profile.setBrokenLeg(false);
        profile.getInjuryMetadata().clear();
        clearLegacyData(player);
        return changed;
    }

    public void onJoin(Player player) {
        PlayerProfile profile = profiles.get(player);
        // Migration runs first, so a break recorded only in the container becomes the profile flag
        // before the check below.
        migrateLegacyData(player, profile);
        if (profile.hasBrokenLeg() && isEnabled(player)) {
            // Rewrites the container copy, setting the time key to the current world full time.
            mirrorLegacyData(player, profile);
            if (isSprintingDisabled()) {
                player.setSprinting(false);
            }
            send(player, "messages.still-broken", "&cLotN: Your leg is still broken. Use an approved LOTN health potion.");
        }
    }

    public void onQuit(Player player) {
        PlayerProfile profile = profiles.get(player);
        mirrorLegacyData(player, profile);
        profiles.save(profile);
    }

    public void onDeath(Player player) {
        // The leg heals only when persist-through-death is set to false; with the default of true,
        // the break survives death.
        if (hasBrokenLeg(player)
                && !plugin.getLotNConfigManager().survival().getBoolean("injuries.broken-leg.persist-through-death", true)) {
            healLeg(player, HealingReason.DEATH);
        }
    }

    public void onRespawn(Player player) {
        if (hasBrokenLeg(player) && isSprintingDisabled()) {
            player.setSprinting(false);
        }
    }

    /**
     * With the defaults, 10 fall damage gives 0.08 + (10 - 4) * 0.03 = 0.26, which is under the
     * 0.80 cap. The attribute multiplier is applied after the cap, so a multiplier above 1 can
     * push the result past the maximum.
     */
    public void checkFallDamage(Player player, double fallDamage) {
        if (!isEnabled(player) || hasBrokenLeg(player)) {
            return;
        }
        double minimumDamage = plugin.getLotNConfigManager().survival()
                .getDouble("injuries.broken-leg.minimum-fall-damage", MIN_FALL_DAMAGE);
        if (fallDamage < minimumDamage) {
            return;
        }
        double baseChance = plugin.getLotNConfigManager().survival()
                .getDouble("injuries.broken-leg.base-chance", BREAK_CHANCE_BASE);
        double perDamage = plugin.getLotNConfigManager().survival()
                .getDouble("injuries.broken-leg.chance-per-extra-damage", BREAK_CHANCE_PER_EXTRA_HP);
        double maximum = plugin.getLotNConfigManager().survival()
                .getDouble("injuries.broken-leg.maximum-chance", MAX_BREAK_CHANCE);
        double chance = Math.min(maximum, baseChance + ((fallDamage - minimumDamage) * perDamage));
        chance *= attributes.getInjuryChanceMultiplier(profiles.get(player));
        // Math.random returns a value in [0, 1), so a chance of 0 never breaks the leg and a
        // chance of 1 or more always does.
        if (Math.random() < chance) {
            breakLeg(player, "fall");
        }
    }

    /**
     * Null or blank ids are rejected. Other ids match any configured healing-potion id ignoring
     * case; if the list is absent, getStringList returns an empty list and nothing matches.
     */
    public boolean isHealingPotion(String potionId) {
        if (potionId == null || potionId.isBlank()) {
            return false;
        }
        List<String> ids = plugin.getLotNConfigManager().survival().getStringList("injuries.broken-leg.healing-potions");
        return ids.stream().anyMatch(id -> id.equalsIgnoreCase(potionId));
    }

    public double getMovementSpeedMultiplier() {
        // Clamps the configured value to the range 0.05 to 1.0, so 0 becomes 0.05 and 1.5 becomes
        // 1.0.
        return Math.max(0.05D, Math.min(1.0D,
                plugin.getLotNConfigManager().survival().getDouble("injuries.broken-leg.movement-speed-multiplier", 0.55D)));
    }

    public boolean isSprintingDisabled() {
        return plugin.getLotNConfigManager().survival().getBoolean("injuries.broken-leg.disable-sprinting", true);
    }

    private boolean hasTimeHealed(PlayerProfile profile) {
        if (!plugin.getLotNConfigManager().survival().getBoolean("injuries.broken-leg.natural-healing.enabled", false)) {
            return false;
        }
        // If the timestamp is missing or unparsable, it falls back to now, so the leg does not
        // heal on this check.
        long brokenAt = parseLong(profile.getInjuryMetadata().get("broken-at-epoch-millis"), System.currentTimeMillis());
        // The newer time-ticks key falls back to the older heal-time-ticks key and then to 48000;
        // values below 1 become 1.
        long ticks = Math.max(1L, plugin.getLotNConfigManager().survival()
                .getLong("injuries.broken-leg.natural-healing.time-ticks",
                        plugin.getLotNConfigManager().survival().getLong("injuries.broken-leg.heal-time-ticks", 48000L)));
        // Ticks are converted at 50 ms each, so 48000 ticks is 2,400,000 ms, or 40 minutes.
        // Because the clock is epoch-based, time spent offline also counts.
        return System.currentTimeMillis() - brokenAt >= ticks * 50L;
    }

    private void migrateLegacyData(Player player, PlayerProfile profile) {
        // The container is consulted only when the profile records no break; a profile that
        // already has one keeps its own data.
        if (profile.hasBrokenLeg()) {
            return;
        }
        if (!player.getPersistentDataContainer().has(legacyBrokenKey, PersistentDataType.BYTE)) {
            return;
        }
        profile.setBrokenLeg(true);
        Long worldTicks = player.getPersistentDataContainer().get(legacyBreakTimeKey, PersistentDataType.LONG);
        // The legacy world-time value is not converted to epoch time. Instead, the break is dated
        // to the moment of migration, and the raw value is kept separately (0 when missing).
        profile.getInjuryMetadata().put("broken-at-epoch-millis", String.valueOf(System.currentTimeMillis()));
        profile.getInjuryMetadata().put("legacy-world-time", String.valueOf(worldTicks == null ? 0L : worldTicks));
        profile.getInjuryMetadata().put("cause", "legacy-migration");
        profiles.save(profile);
    }

    private void mirrorLegacyData(Player player, PlayerProfile profile) {
        if (!profile.hasBrokenLeg()) {
            clearLegacyData(player);
            return;
        }
        player.getPersistentDataContainer().set(legacyBrokenKey, PersistentDataType.BYTE, (byte) 1);
        player.getPersistentDataContainer().set(legacyBreakTimeKey, PersistentDataType.LONG, player.getWorld().getFullTime());
    }

    private void clearLegacyData(Player player) {
        player.getPersistentDataContainer().remove(legacyBrokenKey);
        player.getPersistentDataContainer().remove(legacyBreakTimeKey);
    }

    private void send(Player player, String path, String fallback) {
        String raw = plugin.getLotNConfigManager().survival().getString(path, fallback);
        // The text is split on newline characters, blank lines are dropped, and '&' colour codes
        // are translated on each line.
        for (String line : (raw == null ? fallback : raw).split("\\n")) {
            if (!line.isBlank()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', line));
            }
        }
    }

    private long parseLong(String raw, long fallback) {
        try {
            // Long.parseLong throws NumberFormatException for null as well as for malformed text,
            // so both cases return the fallback.
            return Long.parseLong(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public enum HealingReason {
        POTION,
        ADMIN,
        DEATH,
        NATURAL
    }
}
