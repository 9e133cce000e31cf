/*
 * Handles every entity death to clear its hologram and, when a player killed it in an enabled
 * world with an unlocked character, to grant rewards. Kill experience is derived from the mob's
 * level, rank, spawn source and experience multiplier, and is then awarded through the leveling
 * service. The kill is also credited to the weapon used, elite kills are logged and announced as
 * an event, and a custom enchant book may be added to the drops. Last, a kill is recorded for
 * quests when the spawn counts. The profile is saved once, after the codex and drop steps have
 * run.
 */
package dorvivio.lotn.listeners;

import java.util.Locale;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.enchants.CustomEnchantService;
import dorvivio.lotn.events.EliteMobDefeatedEvent;
import dorvivio.lotn.hologram.HologramService;
import dorvivio.lotn.items.ItemProgressionService;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.mobs.MobScalingService;
import dorvivio.lotn.quests.QuestManager;
import dorvivio.lotn.quests.QuestObjectiveType;
import dorvivio.lotn.skills.SkillNodeType;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class GameProgressListener implements Listener {
    private final LotN plugin;
    private final ProfileManager profiles;
    private final LevelingService leveling;
    private final CustomEnchantService customEnchants;
    private final MobScalingService mobs;
    private final ConfigManager config;
    private final QuestManager quests;

    public GameProgressListener(LotN plugin, ProfileManager profiles, LevelingService leveling, CustomEnchantService customEnchants, MobScalingService mobs, ConfigManager config, QuestManager quests) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.leveling = leveling;
        this.customEnchants = customEnchants;
        this.mobs = mobs;
        this.config = config;
        this.quests = quests;
    }

    /**
     * MONITOR priority makes this handler run after other handlers, so it sees the final state of
     * the death, yet it still changes the dropped experience and drop list.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Hologram cleanup runs for every death, including those with no player killer, so it
        // comes before the early returns below.
        HologramService holograms = plugin.getHologramService();
        if (holograms != null) {
            holograms.onEntityDeath(entity);
        }
        Player killer = entity.getKiller();
        if (killer == null) return;
        // Neither the weapon credit nor any of the rewards below are given in worlds where the
        // plugin is disabled, or to players whose character is still locked.
        if (!config.isWorldEnabled(killer.getWorld()) || !plugin.getCharacterManager().isUnlocked(killer)) return;
        recordWeaponKill(event, killer);

        int mobLevel = mobs.getMobLevel(entity);
        String mobRank = mobs.getMobRank(entity);
        String spawnSource = mobs.getSpawnSource(entity);
        // Spawns from spawners, trial spawners, spawn eggs, commands or custom sources count as
        // farmed. Any other source string counts as a natural spawn.
        boolean farmedSpawn = spawnSource.equals("SPAWNER") || spawnSource.equals("TRIAL_SPAWNER")
                || spawnSource.equals("SPAWNER_EGG") || spawnSource.equals("COMMAND") || spawnSource.equals("CUSTOM");

        // A rank with no configured multiplier falls back to 1.0.
        double rankMultiplier = config.mobs().getDouble("rewards.rank-multipliers." + mobRank.toLowerCase(Locale.ROOT), 1.0);
        // With default values and no farming, a level 10 mob with rank multiplier 1.5 and
        // experience multiplier 1.0 gives (8 + 10 × 1.2) × 1.5 = 30. A farmed spawn would then cut
        // that to 30 × 0.15 = 4.5.
        double killExperience = config.mobs().getDouble("rewards.base-kill-experience", 8.0)
                + (mobLevel * config.mobs().getDouble("rewards.experience-per-mob-level", 1.2));
        double experienceMultiplier = mobs.getExperienceMultiplier(entity);
        killExperience *= rankMultiplier * experienceMultiplier;
        // Vanilla orb experience is scaled by the mob's experience multiplier only. The rank and
        // farmed-spawn factors apply only to plugin experience.
        event.setDroppedExp((int) Math.round(event.getDroppedExp() * experienceMultiplier));
        if (farmedSpawn) {
            killExperience *= config.mobs().getDouble("rewards.farmed-spawn-multiplier", 0.15);
        }
        leveling.awardExperience(killer, killExperience, "mob kill");

        PlayerProfile profile = profiles.get(killer);
        if (mobs.isElite(entity)) {
            // The entry key has the form "elite:<rank>:<entity type>" in lower case, for example
            // "elite:champion:zombie".
            profile.getCodexEntries().add("elite:" + mobRank.toLowerCase(Locale.ROOT) + ":" + entity.getType().name().toLowerCase(Locale.ROOT));
            plugin.getServer().getPluginManager().callEvent(new EliteMobDefeatedEvent(killer, entity, mobRank, mobLevel));
        }

        // An enchant drop needs the Eye Glass skill node or the matching perk. Even then, the
        // service decides by mob level whether anything drops.
        if ((profile.hasStartedNode(SkillNodeType.SM_EYE_GLASS) || plugin.getPerkManager().has(profile, "eye_glass")) && customEnchants.shouldDrop(mobLevel)) {
            event.getDrops().add(customEnchants.createRandomDrop(mobLevel));
        }
        profiles.save(profile);

        // Farmed spawns count toward quests only when the config enables it, and that option
        // defaults to off.
        if (!farmedSpawn || config.mobs().getBoolean("rewards.farmed-spawns-count-for-quests", false)) {
            // The target is a pipe-separated list of tags for quest matching. For example, a
            // zombie named "Bone-Lord" gives "ZOMBIE|HOSTILE|BONE_LORD".
            StringBuilder target = new StringBuilder(entity.getType().name());
            if (entity instanceof Monster) target.append("|HOSTILE");
            String customName = mobs.getMobName(entity).toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            if (!customName.isBlank()) target.append('|').append(customName);
            quests.record(killer, QuestObjectiveType.KILL, target.toString(), 1);
        }
    }

    /**
     * Credits the kill to a thrown spear only when the last damage came from a projectile that the
     * killer shot and whose item is a spear. In every other case, including normal bow arrows, the
     * item in the killer's main hand gets the credit.
     */
    private void recordWeaponKill(EntityDeathEvent death, Player killer) {
        if (death.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent damage
                && damage.getDamager() instanceof AbstractArrow arrow
                && arrow.getShooter() == killer) {
            ItemStack thrownWeapon = arrow.getItemStack();
            if (ItemProgressionService.isThrownSpear(thrownWeapon)) {
                plugin.getSkillLoreService().recordKill(killer, thrownWeapon);
                // The stack is written back to the projectile, so any changes made to it while
                // recording the kill travel with the spear entity.
                arrow.setItemStack(thrownWeapon);
                return;
            }
        }
        plugin.getSkillLoreService().recordKill(killer, killer.getInventory().getItemInMainHand());
    }
}
