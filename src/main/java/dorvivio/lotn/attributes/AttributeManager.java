/*
 * Turns a player's attribute points into gameplay numbers and lets players spend points. spend
 * checks the global systems.attributes switch, the attributes file's settings.enabled flag and
 * whether the player's world is enabled. It then asks the profile to spend a point under the
 * configured per-attribute cap and saves the profile. Each getter multiplies the attribute by a
 * per-point rate from the attributes config. When the system is off, getters return neutral
 * values: 1 for multipliers, 0 for bonuses and chances, and the base value for stamina and
 * magicka.
 */
package dorvivio.lotn.attributes;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class AttributeManager {
    private final LotN plugin; private final ProfileManager profiles; private final ConfigManager config;
    public AttributeManager(LotN plugin, ProfileManager profiles, ConfigManager config){this.plugin=plugin;this.profiles=profiles;this.config=config;}
    /**
     * Returns false without saving when any gate fails or the profile refuses the point; the cap
     * defaults to 50.
     */
    public boolean spend(Player player, AttributeType type){if(!config.main().getBoolean("systems.attributes",true)||!config.attributes().getBoolean("settings.enabled",true)||!config.isWorldEnabled(player.getWorld()))return false;PlayerProfile profile=profiles.get(player);int max=config.attributes().getInt("settings.max-points-per-attribute",50);if(!profile.spendAttributePoint(type,max))return false;profiles.save(profile);player.sendMessage(ChatColor.GOLD+"LotN: "+type.getDisplayName()+" increased to "+profile.getAttribute(type)+".");return true;}
    public double getMeleeMultiplier(PlayerProfile p){if(!isEnabled())return 1;return 1+p.getAttribute(AttributeType.STRENGTH)*config.attributes().getDouble("strength.melee-damage-per-point",.005);}
    public double getMovementMultiplier(PlayerProfile p){if(!isEnabled())return 1;return 1+p.getAttribute(AttributeType.AGILITY)*config.attributes().getDouble("agility.movement-speed-per-point",.002);}
    /**
     * Example: 40 agility gives 40 × 0.0015 = 0.06; with the defaults the 0.12 cap is reached at
     * 80 points.
     */
    public double getDodgeChance(PlayerProfile p){if(!isEnabled())return 0;double chance=p.getAttribute(AttributeType.AGILITY)*config.attributes().getDouble("agility.dodge-chance-per-point",.0015);return Math.min(config.attributes().getDouble("agility.max-dodge-chance",.12),chance);}
    public double getMaxStamina(PlayerProfile p){if(!isEnabled())return p.getMaxStamina();return p.getMaxStamina()+p.getAttribute(AttributeType.ENDURANCE)*config.attributes().getDouble("endurance.stamina-per-point",3);}
    public double getMaxMagicka(PlayerProfile p){if(!isEnabled())return p.getMaxMagicka();return p.getMaxMagicka()+p.getAttribute(AttributeType.INTELLIGENCE)*config.attributes().getDouble("intelligence.magicka-per-point",3);}
    public double getCarryCapacityBonus(PlayerProfile p){if(!isEnabled())return 0;return p.getAttribute(AttributeType.STRENGTH)*config.attributes().getDouble("strength.carry-weight-per-point",2.5);}
    public double getLuckBonus(PlayerProfile p){if(!isEnabled())return 0;return p.getAttribute(AttributeType.LUCK)*config.attributes().getDouble("luck.rare-roll-bonus-per-point",.002);}
    /**
     * Pulls raw toward 1 by the endurance resistance, which is capped at 0.75. Example: raw 0.5
     * with 30 endurance gives resist 0.3 and 0.5 + 0.5 × 0.3 = 0.65.
     */
    public double softenTemperatureMultiplier(PlayerProfile p,double raw){if(!isEnabled())return raw;double resist=Math.min(.75,p.getAttribute(AttributeType.ENDURANCE)*config.attributes().getDouble("endurance.temperature-resistance-per-point",.01));return raw+(1-raw)*resist;}
    /**
     * Example: 20 endurance at the default 0.01 gives 1 - 0.2 = 0.8.
     */
    public double getInjuryChanceMultiplier(PlayerProfile p){if(!isEnabled())return 1;double resist=Math.min(.75,p.getAttribute(AttributeType.ENDURANCE)*config.attributes().getDouble("endurance.injury-resistance-per-point",.01));return 1-resist;}
    public LotN getPlugin(){return plugin;}
    /**
     * Unlike spend, this check ignores the player's world, so the getters apply in every world.
     */
    private boolean isEnabled(){return config.main().getBoolean("systems.attributes",true)&&config.attributes().getBoolean("settings.enabled",true);}
}
