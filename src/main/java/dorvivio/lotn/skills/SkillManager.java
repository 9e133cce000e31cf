/*
 * Awards skill experience to players after checking the skill definition, permission, world and
 * unlock state, fires a gain event that listeners can change, and rolls surplus XP into level-ups
 * with messages and events. Per-player in-memory maps hold source cooldowns and farming counters,
 * and remove must be called to clear them when a player is no longer tracked. Each XP curve is
 * read from the skills config, where per-skill keys override global ones. applyCombatDiminishing
 * returns a reduced amount when the same entity or entity type is hit repeatedly.
 */
package dorvivio.lotn.skills;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.LotnSkillLevelUpEvent;
import dorvivio.lotn.events.LotnSkillXpGainEvent;
import dorvivio.lotn.events.SkillLevelUpEvent;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.leveling.ProgressionMath;

import org.bukkit.ChatColor;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class SkillManager {
  private final LotN plugin;
  private final ProfileManager profiles;
  private final ConfigManager config;
  private final SkillRegistry registry;
  private final LevelingService leveling;
  /**
   * Keys are "skillId:source"; values are epoch-millis times before which that source earns
   * nothing more.
   */
  private final Map<UUID, Map<String, Long>> sourceCooldowns = new HashMap<>();
  /**
   * Per-player counters keyed "entity:<uuid>" or "type:<entity type>", pruned once they are older
   * than the diminishing window.
   */
  private final Map<UUID, Map<String, FarmCounter>> farmCounters = new HashMap<>();

  public SkillManager(LotN plugin, ProfileManager profiles, ConfigManager config, SkillRegistry registry,
      LevelingService leveling) {
    this.plugin = plugin;
    this.profiles = profiles;
    this.config = config;
    this.registry = registry;
    this.leveling = leveling;
  }

  public boolean awardExperience(Player player, SkillType skill, double amount, String source) {
    return awardExperience(player, skill.getId(), amount, source);
  }

  public boolean awardExperience(Player player, String skillId, double amount, String source) {
    SkillDefinition definition = registry.get(skillId).orElse(null);
    // Rejects unknown or disabled skills, non-positive, NaN or infinite amounts, a missing
    // permission, disabled worlds, and players whose character isn't unlocked; the unlock check is
    // skipped when no character manager exists.
    if (definition == null || amount <= 0 || !Double.isFinite(amount) || !definition.enabled()
        || !player.hasPermission("lotn.progress.skills") || !config.isWorldEnabled(player.getWorld())
        || (plugin.getCharacterManager() != null && !plugin.getCharacterManager().isUnlocked(player))) {
      return false;
    }

    PlayerProfile profile = profiles.get(player);
    int maximum = definition.maxLevel();
    // A skill already at its cap takes no XP, so no events fire.
    if (profile.getSkillLevel(definition.id()) >= maximum) {
      return false;
    }

    // The cap is at least 1. The amount is clamped before listeners see it and again afterwards,
    // because a listener may raise it.
    double maximumGain = Math.max(1.0, config.skills().getDouble("progression.maximum-single-xp-gain", 10000.0));
    LotnSkillXpGainEvent gainEvent = new LotnSkillXpGainEvent(player, definition.id(),
        Math.min(maximumGain, amount), source == null ? "unknown" : source);
    plugin.getServer().getPluginManager().callEvent(gainEvent);
    // Cancelled, non-positive or non-finite results abort before anything is saved.
    if (gainEvent.isCancelled() || gainEvent.getAmount() <= 0
        || !Double.isFinite(gainEvent.getAmount())) {
      return false;
    }

    double awarded = Math.min(maximumGain, gainEvent.getAmount());
    profile.setSkillExperience(definition.id(), safeAdd(profile.getSkillExperience(definition.id()), awarded));

    int oldLevel = profile.getSkillLevel(definition.id());
    // Carries surplus XP through as many levels as it covers; e.g. holding 200 with costs of 75
    // and then 100 gains two levels and leaves 25. The tiny epsilon lets a total that falls just
    // short through floating-point rounding still level up.
    while (profile.getSkillLevel(definition.id()) < maximum) {
      int level = profile.getSkillLevel(definition.id());
      double required = getRequiredExperience(definition.id(), level);
      if (profile.getSkillExperience(definition.id()) + 0.0000001D < required) {
        break;
      }
      profile.setSkillExperience(definition.id(), Math.max(0.0, profile.getSkillExperience(definition.id()) - required));
      profile.setSkillLevel(definition.id(), level + 1);
    }

    int newLevel = profile.getSkillLevel(definition.id());
    // Leftover XP is discarded at the cap.
    if (newLevel >= maximum) {
      profile.setSkillExperience(definition.id(), 0.0);
    }
    // The profile is saved whether or not a level was gained.
    profiles.save(profile);

    if (newLevel > oldLevel) {
      // SkillLevelUpEvent fires only for ids that map to a SkillType; LotnSkillLevelUpEvent fires
      // for every level-up.
      SkillType.fromId(definition.id()).ifPresent(skill -> plugin.getServer().getPluginManager()
          .callEvent(new SkillLevelUpEvent(player, skill, oldLevel, newLevel)));
      plugin.getServer().getPluginManager()
          .callEvent(new LotnSkillLevelUpEvent(player, definition.id(), oldLevel, newLevel));
      leveling.awardSkillLevelProgress(player, definition.id(), oldLevel, newLevel);
      // The template may use {skill}, {old_level}, {level} and {max_level}.
      String message = config.skills().getString("messages.skill-level-up",
          "&aLotN: &6{skill} &areached level {level}.");
      player.sendMessage(color(message.replace("{skill}", definition.displayName())
          .replace("{old_level}", String.valueOf(oldLevel))
          .replace("{level}", String.valueOf(newLevel))
          .replace("{max_level}", String.valueOf(maximum))));
      if (plugin.getScoreboardService() != null) {
        plugin.getScoreboardService().refresh(player);
      }
    } else if (config.skills().getBoolean("progression.show-xp-gains", false)) {
      String message = config.skills().getString("messages.skill-xp-gain",
          "&7LotN: +{amount} {skill} XP ({source}).");
      player.sendMessage(color(message.replace("{amount}", format(awarded))
          .replace("{skill}", definition.displayName())
          .replace("{source}", source == null ? "unknown" : source)));
    }
    return true;
  }

  public boolean awardWithCooldown(Player player, SkillType skill, double amount, String source,
      long cooldownMillis) {
    long now = System.currentTimeMillis();
    Map<String, Long> cooldowns = sourceCooldowns.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
    String key = skill.getId() + ":" + source;
    // The cooldown is claimed before the award is attempted, so a rejected award still starts it.
    // A zero or negative cooldown stores the current time, which never blocks, because the check
    // needs a strictly later time.
    if (cooldowns.getOrDefault(key, 0L) > now) {
      return false;
    }
    cooldowns.put(key, now + Math.max(0L, cooldownMillis));
    return awardExperience(player, skill, amount, source);
  }

  /**
   * Drops both per-player maps; without this call they keep an entry for every player seen.
   */
  public void remove(Player player) {
    sourceCooldowns.remove(player.getUniqueId());
    farmCounters.remove(player.getUniqueId());
  }

  public boolean isEnabled(SkillType skill) {
    return isEnabled(skill.getId());
  }

  public boolean isEnabled(String skillId) {
    // Needs both the global systems.skills switch and an enabled registry definition; unknown ids
    // count as disabled.
    return config.main().getBoolean("systems.skills", true) && registry.get(skillId).map(SkillDefinition::enabled)
        .orElse(false);
  }

  public int getMaxLevel(SkillType skill) {
    return getMaxLevel(skill.getId());
  }

  public int getMaxLevel(String skillId) {
    // Unknown ids fall back to the global progression.max-level, with a floor of 1.
    return registry.get(skillId).map(SkillDefinition::maxLevel)
        .orElse(Math.max(1, config.skills().getInt("progression.max-level", 100)));
  }

  public double getRequiredExperience(SkillType skill, int currentLevel) {
    return getRequiredExperience(skill.getId(), currentLevel);
  }

  public double getRequiredExperience(String skillId, int currentLevel) {
    // Each value is looked up in this order: skill-definitions.<id>.xp-curve, then
    // <id>.base-required or <id>.growth, then progression.xp-curve, then progression.base-required
    // or progression.growth, with defaults of 75 and 1.65.
    double base = config.skills().getDouble("skill-definitions." + skillId + ".xp-curve.base-xp",
        config.skills().getDouble(skillId + ".base-required",
            config.skills().getDouble("progression.xp-curve.base-xp",
                config.skills().getDouble("progression.base-required", 75.0))));
    double exponent = config.skills().getDouble("skill-definitions." + skillId + ".xp-curve.exponent",
        config.skills().getDouble(skillId + ".growth",
            config.skills().getDouble("progression.xp-curve.exponent",
                config.skills().getDouble("progression.growth", 1.65))));
    // The curve is indexed by the level being reached, so at level 0 this asks for the cost of
    // level 1.
    return ProgressionMath.requiredExperience(base, exponent, currentLevel + 1);
  }

  public String getProgressText(PlayerProfile profile, SkillType skill) {
    return getProgressText(profile, skill.getId());
  }

  public String getProgressText(PlayerProfile profile, String skillId) {
    // Otherwise returns text such as "42.5 / 75.0" or "150 / 210".
    if (profile.getSkillLevel(skillId) >= getMaxLevel(skillId)) {
      return config.skills().getString("messages.mastered", "Mastered");
    }
    return format(profile.getSkillExperience(skillId)) + " / "
        + format(getRequiredExperience(skillId, profile.getSkillLevel(skillId)));
  }

  public double applyCombatDiminishing(Player player, LivingEntity target, double amount) {
    if (!config.skills().getBoolean("anti-exploit.diminishing.enabled", true)) {
      return amount;
    }
    long now = System.currentTimeMillis();
    // The window is at least one second. Stale counters are removed first, so the map only holds
    // recently hit targets.
    long window = Math.max(1_000L, config.skills().getLong("anti-exploit.diminishing.window-millis", 30_000L));
    Map<String, FarmCounter> counters = farmCounters.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
    counters.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > window);

    FarmCounter entityCounter = counters.computeIfAbsent("entity:" + target.getUniqueId(), ignored -> new FarmCounter());
    FarmCounter typeCounter = counters.computeIfAbsent("type:" + target.getType().name(), ignored -> new FarmCounter());
    // Every hit counts toward both the specific entity and its type.
    entityCounter.record(now, window);
    typeCounter.record(now, window);

    int entityThreshold = Math.max(1, config.skills().getInt("anti-exploit.diminishing.same-entity-full-xp-hits", 6));
    int typeThreshold = Math.max(1, config.skills().getInt("anti-exploit.diminishing.same-type-full-xp-hits", 30));
    double perEntity = Math.max(0.0, config.skills().getDouble("anti-exploit.diminishing.same-entity-reduction-per-hit", 0.12));
    double perType = Math.max(0.0, config.skills().getDouble("anti-exploit.diminishing.same-type-reduction-per-hit", 0.015));
    double minimum = Math.max(0.0, Math.min(1.0, config.skills().getDouble("anti-exploit.diminishing.minimum-multiplier", 0.15)));

    // Each hit beyond the free threshold lowers the multiplier, down to the configured minimum.
    double multiplier = 1.0 - Math.max(0, entityCounter.count - entityThreshold) * perEntity
        - Math.max(0, typeCounter.count - typeThreshold) * perType;
    // With the defaults, the 8th hit on one entity within the window gives 1 - 2 × 0.12 = 0.76.
    // The type penalty starts only after 30 hits on that type. The result never drops below the
    // 0.15 minimum.
    return amount * Math.max(minimum, multiplier);
  }

  private String format(double value) {
    // Values of 100 or more are rounded to whole numbers; smaller ones keep one decimal.
    // Locale.ROOT keeps the decimal separator a dot.
    return value >= 100.0 ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
  }

  public SkillRegistry getRegistry() {
    return registry;
  }

  private double safeAdd(double current, double amount) {
    double result = current + amount;
    // An overflow to infinity becomes a quarter of Double.MAX_VALUE, which leaves headroom for
    // later additions. Negative results clamp to 0.
    return Double.isFinite(result) ? Math.max(0.0, result) : Double.MAX_VALUE / 4.0;
  }

  private String color(String value) {
    // Null becomes an empty string, and '&' codes are turned into colour codes.
    return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
  }

  /**
   * Counts hits in a rolling window. A gap longer than the window resets the count at the next
   * record.
   */
  private static final class FarmCounter {
    private int count;
    private long lastSeen;

    private void record(long now, long window) {
      // A new counter has lastSeen 0, so its first record resets the count and leaves it at 1.
      if (now - lastSeen > window) {
        count = 0;
      }
      count++;
      lastSeen = now;
    }
  }
}
