/*
 * Exposes a PlaceholderAPI expansion under the identifier "lotn" that turns player and looked-at
 * mob data into strings. register builds and registers the hook, returning it as a plain Object.
 * That handle is later passed back to unregister. onRequest lowercases the parameter, matches
 * fixed keys in a switch, then falls back to prefix and suffix patterns for target, skill, perk
 * and reputation keys. Unknown keys yield null. Profile values work for offline players; values
 * needing a world or a live player return "0", "" or a fixed text when offline.
 */
package dorvivio.lotn.integration;

import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.PlayerProfile;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.FluidCollisionMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderHook extends PlaceholderExpansion {
    private final LotN plugin;

    private PlaceholderHook(LotN plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when registration fails; otherwise the returned handle is what unregister
     * expects.
     */
    public static Object register(LotN plugin) {
        PlaceholderHook hook = new PlaceholderHook(plugin);
        return hook.register() ? hook : null;
    }

    /**
     * Does nothing for null or any value that is not this hook.
     */
    public static void unregister(Object hook) {
        if (hook instanceof PlaceholderHook expansion) {
            expansion.unregister();
        }
    }

    @Override
    public @NotNull String getIdentifier() {
        return "lotn";
    }

    @Override
    public @NotNull String getAuthor() {
        // Authors from the plugin description, joined with ", ".
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True tells PlaceholderAPI to keep the expansion registered across its own reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null) {
            return null;
        }
        // The profile is looked up even for offline players, so profile-only keys work without the
        // player online.
        PlayerProfile profile = plugin.getProfileManager().get(offlinePlayer);
        // Lowercased with the root locale, so "Skill_Mining_Level" matches and the ids cut from
        // the key are lowercase.
        String key = params.toLowerCase(Locale.ROOT);
        return switch (key) {
            // A blank character name falls back to the account name, and to "" if that is null.
            case "character", "character_name" -> profile.getCharacterName().isBlank()
                    ? offlinePlayer.getName() == null ? "" : offlinePlayer.getName()
                    : profile.getCharacterName();
            case "level", "player_level" -> String.valueOf(profile.getLevel());
            case "level_max" -> String.valueOf(plugin.getLevelingService().getMaxLevel());
            case "xp", "level_xp" -> String.valueOf(Math.round(profile.getProgress()));
            // At or above the max level this reports "0" instead of a requirement for a next
            // level.
            case "xp_required", "level_xp_required" -> profile.getLevel() >= plugin.getLevelingService().getMaxLevel()
                    ? "0"
                    : String.valueOf(Math.round(plugin.getLevelingService().getRequiredExperience(profile.getLevel())));
            case "skill_points", "perk_points" -> String.valueOf(profile.getAvailablePerkPoints());
            case "injury_broken_leg" -> String.valueOf(profile.hasBrokenLeg());
            case "attribute_points" -> String.valueOf(profile.getAttributePoints());
            case "stamina" -> String.valueOf(Math.round(profile.getStamina()));
            case "max_stamina" -> String.valueOf(Math.round(plugin.getVitalityService().getEffectiveMaxStamina(profile)));
            case "magicka" -> String.valueOf(Math.round(profile.getMagicka()));
            case "max_magicka" -> String.valueOf(Math.round(plugin.getVitalityService().getEffectiveMaxMagicka(profile)));
            // Root locale keeps the decimal point a dot, e.g. 12.36 becomes "12.4".
            case "weight", "carry_weight" -> String.format(Locale.ROOT, "%.1f", profile.getCarryWeight());
            case "max_weight", "max_carry_weight" -> String.format(Locale.ROOT, "%.1f", profile.getMaxCarryWeight());
            case "active_quest" -> offlinePlayer.isOnline()
                    ? plugin.getQuestManager().getTrackedQuestName(offlinePlayer.getPlayer())
                    : "No active quest";
            case "active_quest_objective", "active_quest_progress" -> offlinePlayer.isOnline()
                    ? plugin.getQuestManager().getTrackedQuestProgress(offlinePlayer.getPlayer())
                    : "";
            case "economy_balance", "balance" -> plugin.getEconomyService().format(plugin.getEconomyService().getBalance(offlinePlayer));
            // Only a single tracked quest id exists, so this is always "0" or "1".
            case "quests_active" -> profile.getTrackedQuestId().isBlank() ? "0" : "1";
            case "quests_completed" -> String.valueOf(profile.getCompletedQuests().size());
            case "discoveries" -> String.valueOf(profile.getDiscoveries().size());
            case "fish_caught" -> String.valueOf(profile.getFishCaught());
            default -> {
                // Null when the player is offline; each world-based branch below checks this
                // first.
                Player online = offlinePlayer.getPlayer();
                if (key.equals("health") || key.equals("hp")) {
                    yield online == null ? "0" : String.valueOf(Math.round(plugin.getVitalityService().getDisplayedHealth(online)));
                }
                if (key.equals("max_health") || key.equals("max_hp")) {
                    // Read from the profile, so it works offline, unlike health.
                    yield String.valueOf(Math.round(profile.getMaxHealth()));
                }
                if (key.equals("temperature")) {
                    yield online == null ? "0" : String.valueOf(plugin.getTemperatureService().getTemperature(online));
                }
                if (key.equals("biome")) {
                    // The biome key path such as "dark_forest" is shown as "Dark Forest".
                    yield online == null ? "" : prettify(online.getLocation().getBlock().getBiome().getKey().getKey());
                }
                if (key.equals("world")) {
                    yield online == null ? "" : online.getWorld().getName();
                }
                if (key.equals("in_game_date") || key.equals("date")) {
                    yield online == null ? "" : plugin.getCalendar().getDateString(online.getWorld());
                }
                if (key.equals("in_game_time") || key.equals("time")) {
                    yield online == null ? "" : plugin.getCalendar().getTimeString(online.getWorld());
                }
                if (key.startsWith("target_")) {
                    // Substring 7 strips "target_", e.g. "target_hp_percent" becomes "hp_percent".
                    yield online == null ? "" : targetPlaceholder(online, key.substring(7));
                }
                if (key.startsWith("skill_") && key.endsWith("_xp_required")) {
                    // Strips "skill_" and the suffix, e.g. "skill_mining_xp_required" gives
                    // "mining"; an unknown id yields "0".
                    String skillId = key.substring(6, key.length() - "_xp_required".length());
                    yield plugin.getSkillRegistry().get(skillId)
                            .map(skill -> profile.getSkillLevel(skill.id()) >= skill.maxLevel()
                                    ? "0"
                                    : String.valueOf(Math.round(plugin.getSkillManager().getRequiredExperience(skill.id(), profile.getSkillLevel(skill.id())))))
                            .orElse("0");
                }
                if (key.startsWith("skill_") && key.endsWith("_progress")) {
                    String skillId = key.substring(6, key.length() - "_progress".length());
                    yield plugin.getSkillRegistry().get(skillId)
                            .map(skill -> {
                                if (profile.getSkillLevel(skill.id()) >= skill.maxLevel()) {
                                    return "100";
                                }
                                double required = plugin.getSkillManager().getRequiredExperience(skill.id(), profile.getSkillLevel(skill.id()));
                                // Experience as a percentage of the next level's requirement,
                                // clamped to 0 to 100, e.g. 45 of 60 gives "75" and 10 of 30 gives
                                // "33.3".
                                return format(Math.max(0.0, Math.min(100.0, profile.getSkillExperience(skill.id()) / required * 100.0)));
                            })
                            .orElse("0");
                }
                if (key.startsWith("skill_") && key.endsWith("_level")) {
                    String skillId = key.substring(6, key.length() - "_level".length());
                    yield plugin.getSkillRegistry().get(skillId)
                            .map(skill -> String.valueOf(profile.getSkillLevel(skill.id())))
                            .orElse("0");
                }
                if (key.startsWith("skill_") && key.endsWith("_xp")) {
                    String skillId = key.substring(6, key.length() - "_xp".length());
                    yield plugin.getSkillRegistry().get(skillId)
                            .map(skill -> String.valueOf(Math.round(profile.getSkillExperience(skill.id()))))
                            .orElse("0");
                }
                // Must be checked before the "_rank" branch, since "perk_x_max_rank" also ends in
                // "_rank" and would otherwise look up the perk "x_max".
                if (key.startsWith("perk_") && key.endsWith("_max_rank")) {
                    String perkId = key.substring("perk_".length(), key.length() - "_max_rank".length());
                    yield plugin.getPerkRegistry().get(perkId)
                            .map(perk -> String.valueOf(perk.maxRank()))
                            .orElse("0");
                }
                if (key.startsWith("perk_") && key.endsWith("_rank")) {
                    String perkId = key.substring("perk_".length(), key.length() - "_rank".length());
                    yield plugin.getPerkRegistry().get(perkId)
                            .map(perk -> String.valueOf(plugin.getPerkManager().getRank(profile, perk.id())))
                            .orElse("0");
                }
                // Must precede the plain reputation branch, which would otherwise read
                // "rank_mages" as the faction name.
                if (key.startsWith("reputation_rank_")) {
                    String faction = key.substring("reputation_rank_".length());
                    yield plugin.getReputationManager().getRank(profile.getReputation(faction));
                }
                // Any other key starting with "reputation_" is read as a faction id.
                if (key.startsWith("reputation_")) {
                    yield String.valueOf(profile.getReputation(key.substring("reputation_".length())));
                }
                // Null marks the key as unrecognised for PlaceholderAPI.
                yield null;
            }
        };
    }

    /**
     * Traces from the eye up to the configured look range, at least 1 and 8 by default, with a
     * fixed 0.15 ray size. Any living entity other than the player counts, with no eligibility
     * filter. Returns "" when nothing is hit, a block is hit first or the key is unknown.
     */
    private String targetPlaceholder(Player player, String key) {
        double range = Math.max(1.0, plugin.getLotNConfigManager().mobs()
                .getDouble("hologram.visibility.look-range", 8.0));
        RayTraceResult result = player.getWorld().rayTrace(
                player.getEyeLocation(), player.getEyeLocation().getDirection(), range,
                FluidCollisionMode.NEVER, true, 0.15,
                entity -> entity instanceof LivingEntity && entity != player);
        if (result == null || !(result.getHitEntity() instanceof LivingEntity target)) {
            return "";
        }
        // Called before any of the mob-scaling lookups below read the target.
        plugin.getMobScalingService().ensureHologramIdentity(target);
        double hp = Math.max(0.0, target.getHealth());
        AttributeInstance maxAttribute = target.getAttribute(Attribute.MAX_HEALTH);
        // A missing attribute defaults to 20, and the 0.01 floor keeps the percentage division
        // below from dividing by zero.
        double max = maxAttribute == null ? 20.0 : Math.max(0.01, maxAttribute.getValue());
        return switch (key) {
            case "name" -> plugin.getMobScalingService().getMobName(target);
            case "variant" -> plugin.getMobScalingService().getMobVariant(target);
            case "family" -> plugin.getMobScalingService().getMobFamily(target);
            case "level" -> String.valueOf(plugin.getMobScalingService().getMobLevel(target));
            case "hp" -> format(hp);
            case "max_hp" -> format(max);
            // Example: 7 of 20 health gives 35.0, shown as "35"; health above max clamps to "100".
            case "hp_percent" -> format(Math.max(0.0, Math.min(100.0, hp / max * 100.0)));
            case "tier" -> String.valueOf(plugin.getMobScalingService().getMobTier(target));
            default -> "";
        };
    }

    /**
     * Values within 0.001 of a whole number print as integers, e.g. 20.0004 becomes "20", while
     * 7.5 prints as "7.5".
     */
    private String format(double value) {
        return Math.abs(value - Math.rint(value)) < 0.001
                ? String.valueOf(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Underscores become spaces and each word's first letter is uppercased; consecutive
     * underscores keep their extra spaces, e.g. "a__b" becomes "A  B".
     */
    private String prettify(String raw) {
        StringBuilder result = new StringBuilder();
        for (String word : raw.replace('_', ' ').split(" ")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
