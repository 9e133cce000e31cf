/*
 * Tracks each player's overall level and progress on their profile, turns awarded XP into
 * level-ups, and mirrors the result onto the vanilla experience bar. Skill gains come in through
 * awardSkillLevelProgress, which sums per-level amounts from calculateSkillLevelContribution and
 * passes the total to awardDirectExperience. The older awardExperience path forwards only when a
 * config flag allows it. awardDirectExperience steps through getRequiredExperience thresholds and
 * grants points for each level. It then saves the profile, fires two level-up events and sends
 * chat, sound and particle feedback. Every tuning value is read from config.main() on each call
 * rather than cached here.
 */
package dorvivio.lotn.leveling;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.LotnPlayerLevelUpEvent;
import dorvivio.lotn.events.PlayerLevelUpEvent;
import dorvivio.lotn.skills.SkillDefinition;
import dorvivio.lotn.skills.SkillRegistry;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class LevelingService {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    private final SkillRegistry skills;

    public LevelingService(LotN plugin, ProfileManager profiles, ConfigManager config, SkillRegistry skills) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.skills = skills;
    }

    // Overall XP is derived from skill level-ups, so ordinary
    // action-based awards are ignored unless explicitly enabled.
    public void awardExperience(Player player, double amount, String reason) {
        if (!config.main().getBoolean("leveling.legacy-direct-xp-enabled", false)) return;
        awardDirectExperience(player, amount, reason);
    }

    public void awardDirectExperience(Player player, double amount, String reason) {
        // NaN, infinite, zero and negative amounts are dropped so progress never goes down or
        // becomes non-finite. Players whose character is locked get nothing, but that check is
        // skipped when no character manager exists.
        if (!Double.isFinite(amount) || amount <= 0.0) return;
        if (plugin.getCharacterManager() != null && !plugin.getCharacterManager().isUnlocked(player)) return;

        PlayerProfile profile = profiles.get(player);
        int max = getMaxLevel();
        // At max level the XP is thrown away, but the bar is still resynced.
        if (profile.getLevel() >= max) {
            syncExperienceBar(player);
            return;
        }
        profile.setProgress(profile.getProgress() + amount);
        int old = profile.getLevel();
        int awarded = 0;
        // Several levels can be gained in one award. With the defaults (base 125, exponent 1.45),
        // a level 1 player with 0 progress who gets 500 XP pays 125 to reach level 2. Level 2
        // needs about 341.5, so they reach level 3 with about 33.5 left. Level 3 needs about
        // 614.8, so the loop stops there.
        while (profile.getLevel() < max && profile.getProgress() >= getRequiredExperience(profile.getLevel())) {
            profile.setProgress(profile.getProgress() - getRequiredExperience(profile.getLevel()));
            profile.setLevel(profile.getLevel() + 1);
            // The perk key falls back to the legacy skill-points key, then to 1. It is clamped at
            // 0 so config never removes perk points. awarded sums them for the event and the
            // message.
            int points = Math.max(0, config.main().getInt("leveling.perk-points-per-level", config.main().getInt("leveling.skill-points-per-level", 1)));
            profile.addAvailablePerkPoints(points);
            awarded += points;
            profile.addUpgradePoints(config.main().getInt("leveling.upgrade-points-per-level", 1));
            profile.addAttributePoints(config.attributes().getInt("settings.points-per-character-level", 1));
        }
        // Leftover overflow is dropped at the cap so the bar and the progress text show no stale
        // progress.
        if (profile.getLevel() >= max) profile.setProgress(0.0);
        syncExperienceBar(player);
        profiles.save(profile);
        // Events, the level-up message and feedback happen only when at least one level was
        // gained. Otherwise an optional gain message is sent.
        if (profile.getLevel() > old) {
            plugin.getServer().getPluginManager().callEvent(new PlayerLevelUpEvent(player, old, profile.getLevel()));
            plugin.getServer().getPluginManager().callEvent(new LotnPlayerLevelUpEvent(player, old, profile.getLevel(), awarded));
            String message = config.main().getString("leveling.messages.level-up", "&6LotN: Overall level {level} reached. You have {perk_points} perk points.");
            // {perk_points} is the total now available, not only this award's share, which is
            // {perk_points_awarded}.
            player.sendMessage(color(message.replace("{old_level}", String.valueOf(old)).replace("{level}", String.valueOf(profile.getLevel())).replace("{perk_points_awarded}", String.valueOf(awarded)).replace("{perk_points}", String.valueOf(profile.getAvailablePerkPoints()))));
            playLevelUpFeedback(player);
            if (plugin.getScoreboardService() != null) plugin.getScoreboardService().refresh(player);
        } else if (config.main().getBoolean("leveling.show-gain-message", false)) {
            String message = config.main().getString("leveling.messages.xp-gain", "&7LotN: +{amount} overall XP from {reason}.");
            // The amount is rounded to the nearest whole number, so 12.5 shows as 13.
            player.sendMessage(color(message.replace("{amount}", String.valueOf(Math.round(amount))).replace("{reason}", reason)));
        }
    }

    public double awardSkillLevelProgress(Player player, String skillId, int oldSkillLevel, int newSkillLevel) {
        // Equal or lower levels award nothing.
        if (newSkillLevel <= oldSkillLevel) return 0.0;
        PlayerProfile profile = profiles.get(player);
        double total = 0.0;
        // Each level crossed is counted on its own, so going from 3 to 5 adds the contributions
        // for levels 4 and 5.
        for (int level = oldSkillLevel + 1; level <= newSkillLevel; level++) {
            total += calculateSkillLevelContribution(profile, skillId, level);
        }
        // The sum is awarded in one call, so the level-up events fire at most once for this skill
        // gain.
        awardDirectExperience(player, total, "skill level: " + skillId);
        return total;
    }

    public double calculateSkillLevelContribution(PlayerProfile profile, String skillId, int newSkillLevel) {
        SkillDefinition definition = skills.get(skillId).orElse(null);
        // Unknown or disabled skills contribute nothing.
        if (definition == null || !definition.enabled()) return 0.0;
        double base = config.main().getDouble("leveling.skill-level-contribution.base-xp", 75.0);
        double exponent = config.main().getDouble("leveling.skill-level-contribution.skill-level-exponent", 1.35);
        double gapPenalty = config.main().getDouble("leveling.skill-level-contribution.overlevel-gap-penalty", 0.018);
        double minDiversity = config.main().getDouble("leveling.skill-level-contribution.minimum-diversity-multiplier", 0.65);
        // This is the average level of the other enabled skills. It is 0 when this is the only
        // enabled skill.
        double averageOthers = skills.enabled().stream()
                .filter(other -> !other.id().equalsIgnoreCase(skillId))
                .mapToInt(other -> profile.getSkillLevel(other.id()))
                .average()
                .orElse(0.0);
        // Example with defaults: new level 30 against an average of 10 gives a gap of 20 and 1 -
        // 20 × 0.018 = 0.64, which is raised to the 0.65 floor. Being at or below the average
        // gives a gap of 0 and a multiplier of 1.
        double gap = Math.max(0.0, newSkillLevel - averageOthers);
        double diversity = Math.max(minDiversity, 1.0 - (gap * gapPenalty));
        // Yields 75 × weight × 30^1.35 × 0.65 in the example above.
        return ProgressionMath.skillLevelContribution(base, definition.playerLevelWeight(), newSkillLevel, exponent, diversity);
    }

    /**
     * Shows the overall level as the vanilla level number and the progress fraction as the bar
     * fill.
     */
    public void syncExperienceBar(Player player) {
        PlayerProfile profile = profiles.get(player);

        // Suppress vanilla XP while keeping LotN progress visible on the client bar.
        player.setTotalExperience(0);
        player.setLevel(Math.min(getMaxLevel(), profile.getLevel()));
        if (profile.getLevel() >= getMaxLevel()) {
            // At max level the bar is shown full.
            player.setExp(1.0f);
            return;
        }

        double required = getRequiredExperience(profile.getLevel());
        // The fraction is clamped to 0..1, so 33.5 of 614.8 shows about 5%. The requirement is at
        // least 1, so this never divides by zero.
        float progress = (float) Math.max(0.0, Math.min(1.0, profile.getProgress() / required));
        player.setExp(progress);
    }

    public void clearVanillaExperience(Player player) {
        player.setTotalExperience(0);
        syncExperienceBar(player);
    }

    public int getMaxLevel() {
        // The result is at least 1 whatever the config says.
        return Math.max(1, config.main().getInt("leveling.max-level", 100));
    }

    public double getRequiredExperience(int currentLevel) {
        // The xp-curve keys fall back to the legacy base-required and growth keys, then to 125 and
        // 1.45.
        double base = config.main().getDouble("leveling.xp-curve.base-xp", config.main().getDouble("leveling.base-required", 125.0));
        double exponent = config.main().getDouble("leveling.xp-curve.exponent", config.main().getDouble("leveling.growth", 1.45));
        return ProgressionMath.requiredExperience(base, exponent, currentLevel);
    }

    public String getProgressText(PlayerProfile profile) {
        if (profile.getLevel() >= getMaxLevel()) return "Max level";
        // The text is rounded, for example "34 / 615".
        return Math.round(profile.getProgress()) + " / " + Math.round(getRequiredExperience(profile.getLevel()));
    }

    public LotN getPlugin() { return plugin; }

    private void playLevelUpFeedback(Player player) {
        if (!config.main().getBoolean("leveling.feedback.enabled", true)) return;

        String rawSound = config.main().getString("leveling.feedback.sound", "ui.toast.challenge_complete");
        // The sound name is lowercased. A name without a namespace is taken as minecraft, and an
        // invalid namespaced string gives no key.
        String normalizedSound = rawSound == null ? "" : rawSound.trim().toLowerCase(Locale.ROOT);
        NamespacedKey soundKey = normalizedSound.isBlank() ? null : normalizedSound.contains(":")
                ? NamespacedKey.fromString(normalizedSound)
                : NamespacedKey.minecraft(normalizedSound);
        Registry<Sound> sounds = RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT);
        Sound sound = soundKey == null ? null : sounds.get(soundKey);
        // A blank or unknown sound falls back to the challenge-complete toast.
        if (sound == null) {
            sound = sounds.get(NamespacedKey.minecraft("ui.toast.challenge_complete"));
        }

        Particle particle;
        try {
            particle = Particle.valueOf(config.main().getString("leveling.feedback.particle", Particle.END_ROD.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            particle = Particle.END_ROD;
        }

        if (sound != null) {
            player.playSound(player.getLocation(), sound,
                    (float) config.main().getDouble("leveling.feedback.sound-volume", 0.65),
                    (float) config.main().getDouble("leveling.feedback.sound-pitch", 1.2));
        }
        // The count is clamped to 0..40. Particles spawn one block above the feet with a small
        // spread.
        int amount = Math.max(0, Math.min(40, config.main().getInt("leveling.feedback.particle-amount", 12)));
        player.spawnParticle(particle, player.getLocation().add(0.0, 1.0, 0.0), amount, 0.35, 0.5, 0.35, 0.02);
    }

    private String color(String text) {
        // Turns & colour codes into chat colours; null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
