/*
 * Grants one-time achievements in response to plugin game events. Each listener tests its event
 * against a threshold and calls unlock. unlock checks two config toggles, records the id and a
 * codex entry on the player's profile, saves it, fires an AchievementUnlockedEvent, shows a title
 * and can award experience. When the profile's achievement collection reports no change on add,
 * unlock returns false before saving or rewarding, so handlers can call it on every matching
 * event.
 */
package dorvivio.lotn.achievements;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.AchievementUnlockedEvent;
import dorvivio.lotn.events.DiscoveryEvent;
import dorvivio.lotn.events.EliteMobDefeatedEvent;
import dorvivio.lotn.events.EnchantmentLearnedEvent;
import dorvivio.lotn.events.FishCaughtEvent;
import dorvivio.lotn.events.PlayerLevelUpEvent;
import dorvivio.lotn.events.QuestCompleteEvent;
import dorvivio.lotn.events.SkillLevelUpEvent;
import dorvivio.lotn.leveling.LevelingService;
import dorvivio.lotn.skills.SkillManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class AchievementManager implements Listener {
    private final LotN plugin; private final ConfigManager config; private final ProfileManager profiles; private final LevelingService leveling; private final SkillManager skills;
    public AchievementManager(LotN plugin, ConfigManager config, ProfileManager profiles, LevelingService leveling, SkillManager skills){this.plugin=plugin;this.config=config;this.profiles=profiles;this.leveling=leveling;this.skills=skills;}
    /**
     * Both the global systems.achievements switch and the achievements file's enabled flag must be
     * on; each defaults to true. The profile is saved before the event fires and before experience
     * is awarded. The title falls back to the raw id when no display-name is set, and a
     * reward-experience of 0 or less skips the award.
     */
    public boolean unlock(Player player, String id){if(!config.main().getBoolean("systems.achievements",true)||!config.achievements().getBoolean("enabled",true))return false;PlayerProfile profile=profiles.get(player);if(!profile.getAchievements().add(id))return false;profile.getCodexEntries().add("achievement:"+id);profiles.save(profile);String name=config.achievements().getString("entries."+id+".display-name",id);plugin.getServer().getPluginManager().callEvent(new AchievementUnlockedEvent(player,id));player.sendTitle(ChatColor.GOLD+"Achievement",ChatColor.YELLOW+name,10,50,15);double reward=config.achievements().getDouble("entries."+id+".reward-experience",0);if(reward>0)leveling.awardExperience(player,reward,"achievement");return true;}
    @EventHandler public void onDiscovery(DiscoveryEvent e){unlock(e.getPlayer(),"first_discovery");}
    @EventHandler public void onElite(EliteMobDefeatedEvent e){unlock(e.getPlayer(),"first_elite");}
    /**
     * Both checks run on every catch, so one fish can unlock both: rarity rank 2 or higher gives
     * first_rare_fish, and a rarity id of legendary or mythic in any letter case gives
     * legendary_catch.
     */
    @EventHandler public void onFish(FishCaughtEvent e){if(plugin.getFishingService().getRarityRank(e.getFish().getRarity())>=2)unlock(e.getPlayer(),"first_rare_fish");String rarity=e.getFish().getRarity().getId();if(rarity.equalsIgnoreCase("legendary")||rarity.equalsIgnoreCase("mythic"))unlock(e.getPlayer(),"legendary_catch");}
    /**
     * first_quest is attempted on every completion; quest_veteran needs at least 25 completed
     * quests on the profile as read at this moment.
     */
    @EventHandler public void onQuest(QuestCompleteEvent e){unlock(e.getPlayer(),"first_quest");if(profiles.get(e.getPlayer()).getCompletedQuests().size()>=25)unlock(e.getPlayer(),"quest_veteran");}
    @EventHandler public void onEnchant(EnchantmentLearnedEvent e){if(profiles.get(e.getPlayer()).getUnlockedEnchants().size()>=5)unlock(e.getPlayer(),"five_enchantments");}
    @EventHandler public void onLevel(PlayerLevelUpEvent e){if(e.getNewLevel()>=50)unlock(e.getPlayer(),"level_fifty");}
    /**
     * Compares against the maximum level of the skill in the event, so capping any skill unlocks
     * master_skill.
     */
    @EventHandler public void onSkill(SkillLevelUpEvent e){if(e.getNewLevel()>=skills.getMaxLevel(e.getSkill()))unlock(e.getPlayer(),"master_skill");}
}
