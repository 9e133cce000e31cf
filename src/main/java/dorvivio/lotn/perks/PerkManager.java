/*
 * Applies the perk purchase rules and answers rank and effect queries, taking definitions from
 * PerkRegistry and loading and saving profiles through ProfileManager. Purchases and rank queries
 * first run the registry's legacy-node migration, so old stored node ids become ranks before any
 * rank is read. A successful purchase stores the next rank, saves the profile, fires an unlock
 * event for a first rank or a rank-up event otherwise, and refreshes the scoreboard when a
 * scoreboard service exists.
 */
package dorvivio.lotn.perks;

import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.LotnPerkRankUpEvent;
import dorvivio.lotn.events.LotnPerkUnlockEvent;

import org.bukkit.entity.Player;

/** Owns perk purchase rules and query helpers. */
public final class PerkManager {
    public enum PurchaseResult {
        SUCCESS,
        UNKNOWN_PERK,
        MAX_RANK,
        SKILL_LEVEL_REQUIRED,
        PREREQUISITE_REQUIRED,
        NOT_ENOUGH_POINTS
    }

    private final LotN plugin;
    private final ProfileManager profiles;
    private final PerkRegistry registry;

    public PerkManager(LotN plugin, ProfileManager profiles, PerkRegistry registry) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.registry = registry;
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the result; points are only
     * requested after the rank, skill level and prerequisite checks pass.
     */
    public PurchaseResult purchase(Player player, String perkId) {
        PlayerProfile profile = profiles.get(player);
        migrate(profile);
        PerkDefinition perk = registry.get(perkId).orElse(null);
        if (perk == null) return PurchaseResult.UNKNOWN_PERK;

        int current = profile.getPerkRank(perk.id());
        if (current >= perk.maxRank()) return PurchaseResult.MAX_RANK;
        PerkDefinition.Rank next = perk.rank(current + 1);
        // Covers a current + 1 outside 1..maxRank, such as a negative stored rank, for which
        // rank() returns null.
        if (next == null) return PurchaseResult.MAX_RANK;

        if (profile.getSkillLevel(perk.skillId()) < next.requiredSkillLevel()) {
            return PurchaseResult.SKILL_LEVEL_REQUIRED;
        }
        // A null prerequisite id means the perk has none; otherwise the prerequisite must be owned
        // at least at prerequisiteRank, which the registry never sets below 1.
        if (perk.prerequisiteId() != null
                && profile.getPerkRank(perk.prerequisiteId()) < perk.prerequisiteRank()) {
            return PurchaseResult.PREREQUISITE_REQUIRED;
        }
        if (!profile.spendPerkPoints(next.cost())) return PurchaseResult.NOT_ENOUGH_POINTS;

        profile.setPerkRank(perk.id(), next.rank());
        profiles.save(profile);
        // Buying rank 1 from 0 fires the unlock event; going from 1 to 2 fires the rank-up event
        // with old rank 1 and new rank 2.
        if (current == 0) {
            plugin.getServer().getPluginManager()
                    .callEvent(new LotnPerkUnlockEvent(player, perk.id(), perk.skillId(), next.rank()));
        } else {
            plugin.getServer().getPluginManager()
                    .callEvent(new LotnPerkRankUpEvent(player, perk.id(), perk.skillId(), current, next.rank()));
        }
        if (plugin.getScoreboardService() != null) plugin.getScoreboardService().refresh(player);
        return PurchaseResult.SUCCESS;
    }

    /**
     * Clamps the stored rank to the perk's current maximum and persists any correction, so a
     * stored 3 on a perk that now defines two ranks becomes 2 and is saved; unknown perks report
     * 0.
     */
    public int getRank(PlayerProfile profile, String perkId) {
        migrate(profile);
        PerkDefinition perk = registry.get(perkId).orElse(null);
        if (perk == null) return 0;
        int stored = profile.getPerkRank(perk.id());
        int clamped = Math.min(perk.maxRank(), stored);
        if (clamped != stored) {
            profile.setPerkRank(perk.id(), clamped);
            profiles.save(profile);
        }
        return clamped;
    }

    public int getRank(Player player, String perkId) {
        return getRank(profiles.get(player), perkId);
    }

    public boolean has(PlayerProfile profile, String perkId) {
        return getRank(profile, perkId) > 0;
    }

    public boolean has(Player player, String perkId) {
        return getRank(player, perkId) > 0;
    }

    public double getDoubleEffect(PlayerProfile profile, String perkId, String effect, double fallback) {
        PerkDefinition perk = registry.get(perkId).orElse(null);
        if (perk == null) return fallback;
        // A rank of 0 makes rank() return null, so a player without the perk gets the fallback.
        PerkDefinition.Rank rank = perk.rank(getRank(profile, perk.id()));
        // The effect key is normalized the same way config ids are, so "Bonus-Damage" looks up
        // "bonus_damage".
        return rank == null ? fallback : rank.doubleEffect(normalize(effect), fallback);
    }

    public int getIntEffect(PlayerProfile profile, String perkId, String effect, int fallback) {
        PerkDefinition perk = registry.get(perkId).orElse(null);
        if (perk == null) return fallback;
        PerkDefinition.Rank rank = perk.rank(getRank(profile, perk.id()));
        return rank == null ? fallback : rank.intEffect(normalize(effect), fallback);
    }

    /**
     * Saves the profile only when the migration actually raised a rank, and reports whether it
     * did.
     */
    public boolean migrate(PlayerProfile profile) {
        boolean changed = registry.migrateLegacyNodes(profile);
        if (changed) profiles.save(profile);
        return changed;
    }

    public PerkRegistry getRegistry() {
        return registry;
    }

    private String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
