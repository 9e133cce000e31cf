/*
 * Stores custom enchantments on Bukkit items as a comma-separated id list in one plugin-keyed
 * persistent-data string, and turns those ids into combat, armor and movement effects. addEnchant
 * and createRandomDrop write the list, and getAppliedEnchantIds parses it; every query and effect
 * method reads through that parser, so the string format is the contract they share. Effect
 * strengths come from the customEnchants config section, with hard-coded defaults. The armor
 * helpers remove their keyed attribute modifiers before re-adding them, so repeated calls do not
 * stack and follow the armor worn at that moment. unlock records knowledge in a player profile,
 * saves it, then awards skill XP and fires an event.
 */
package dorvivio.lotn.enchants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.events.EnchantmentLearnedEvent;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class CustomEnchantService {
    /**
     * Used only to recognise older lore lines for removal; nothing in this class writes this
     * header.
     */
    private static final String LORE_HEADER = ChatColor.DARK_PURPLE + "LotN Enchants";
    /**
     * Each base here has at least one compatible enchant type (sword and axe take weapon and melee
     * types, shield takes BLOCK, boots take boot types), which createRandomDrop relies on.
     */
    private static final List<Material> DROP_BASES = List.of(Material.IRON_SWORD, Material.IRON_AXE, Material.SHIELD, Material.IRON_BOOTS);
    private final LotN plugin;
    private final ProfileManager profiles;
    private final ConfigManager config;
    private final SkillManager skills;
    /**
     * The value stored under this key looks like "flame,lifesteal".
     */
    private final NamespacedKey enchantKey;
    private final Random random = new Random();

    public CustomEnchantService(LotN plugin, ProfileManager profiles, ConfigManager config, SkillManager skills) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.skills = skills;
        this.enchantKey = new NamespacedKey(plugin, "custom_enchants");
    }

    /**
     * The chance grows linearly with mob level and is capped: with defaults, level 50 gives 0.035
     * + 50 * 0.00035 = 0.0525, while level 300 gives 0.14, capped to 0.12.
     */
    public boolean shouldDrop(int mobLevel) {
        double baseChance = config.customEnchants().getDouble("mob-drops.base-chance", 0.035);
        double perLevel = config.customEnchants().getDouble("mob-drops.chance-per-mob-level", 0.00035);
        double maxChance = config.customEnchants().getDouble("mob-drops.max-chance", 0.12);
        return random.nextDouble() <= Math.min(maxChance, baseChance + (mobLevel * perLevel));
    }

    /**
     * Picks a base item uniformly, then one enchant type uniformly among those compatible with it,
     * and names the item from both, e.g. "Flame Iron Sword".
     */
    public ItemStack createRandomDrop(int mobLevel) {
        Material material = DROP_BASES.get(random.nextInt(DROP_BASES.size()));
        List<CustomEnchantType> compatible = EnumSet.allOf(CustomEnchantType.class).stream()
            .filter(type -> type.isCompatible(material))
            .toList();
        // An empty compatible list would make nextInt(0) throw, so any new base material needs at
        // least one matching type.
        CustomEnchantType type = compatible.get(random.nextInt(compatible.size()));

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + type.getDisplayName() + " " + prettifyMaterial(material));
            item.setItemMeta(meta);
        }
        addEnchant(item, type);
        return item;
    }

    /**
     * Returns false for null or air items, incompatible types, items without meta, or an id
     * already present; otherwise it appends the id and rewrites the whole list.
     */
    public boolean addEnchant(ItemStack item, CustomEnchantType type) {
        if (item == null || item.getType().isAir() || !type.isCompatible(item.getType())) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        // The ids come back as a set, so the stored order is not kept when the list is rewritten.
        List<String> ids = new ArrayList<>(getAppliedEnchantIds(item));
        if (ids.contains(type.getId())) {
            return false;
        }
        ids.add(type.getId());
        meta.getPersistentDataContainer().set(enchantKey, PersistentDataType.STRING, String.join(",", ids));
        // Unbreaking I gives the item its glint; a higher Unbreaking already on it is kept.
        meta.addEnchant(Enchantment.UNBREAKING, Math.max(1, meta.getEnchants().getOrDefault(Enchantment.UNBREAKING, 0)), true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        // Runs after setItemMeta because it reads the meta back from the item and writes it again.
        removeLegacyLore(item);
        return true;
    }

    /**
     * Clears the id list, every vanilla enchantment (not only the glint Unbreaking), and the
     * custom lore lines.
     */
    public void stripCustomEnchants(ItemStack item) {
        if (item == null || item.getType().isAir()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        meta.getPersistentDataContainer().remove(enchantKey);
        // Iterates a copy of the keys so removing enchantments does not modify the collection
        // being looped over.
        for (Enchantment enchantment : new ArrayList<>(meta.getEnchants().keySet())) {
            meta.removeEnchant(enchantment);
        }

        List<String> lore = meta.getLore();
        if (lore != null) {
            lore.removeIf(this::isCustomEnchantLoreLine);
            // An empty lore list is stored as null, which clears the lore.
            meta.setLore(lore.isEmpty() ? null : lore);
        }

        item.setItemMeta(meta);
    }

    /**
     * Ids that match no type (checked case-insensitively by fromId) are dropped from the result
     * but stay in the item data.
     */
    public List<CustomEnchantType> getAppliedEnchants(ItemStack item) {
        return getAppliedEnchantIds(item).stream()
            .map(CustomEnchantType::fromId)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    /**
     * Parsing trims each piece, drops empty pieces and collapses duplicates: " flame,
     * ,flame,lifesteal" gives {flame, lifesteal}. Case is kept, so contains checks on this set are
     * case-sensitive, unlike fromId.
     */
    public Set<String> getAppliedEnchantIds(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return Set.of();
        }
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        String raw = container.get(enchantKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return Set.of();
        }
        return List.of(raw.split(",")).stream()
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .collect(Collectors.toSet());
    }

    /**
     * profile.unlock reports whether the type is new; only then are the codex entry, XP, event and
     * message produced, while the profile is saved in both cases.
     */
    public boolean unlock(Player player, CustomEnchantType type) {
        PlayerProfile profile = profiles.get(player);
        boolean unlocked = profile.unlock(type);
        if (unlocked) {
            profile.getCodexEntries().add("enchant:" + type.getId());
        }
        // Saving happens before XP is awarded and the event is fired, so the stored profile
        // already has the unlock.
        profiles.save(profile);
        if (unlocked) {
            skills.awardExperience(player, SkillType.ENCHANTING,
                    config.customEnchants().getDouble("knowledge.learn-skill-xp", 12.0),
                    "enchantment discovery");
            plugin.getServer().getPluginManager().callEvent(new EnchantmentLearnedEvent(player, type));
            player.sendMessage(ChatColor.AQUA + "LotN: Unlocked enchant " + type.getDisplayName() + ".");
        }
        return unlocked;
    }

    /**
     * Applies every on-hit effect of every custom enchant on the source item; damage is the hit
     * damage the caller passes in and scales crit and lifesteal. Durations are in ticks.
     */
    public void applyOffensiveEffects(Player attacker, LivingEntity target, ItemStack source, double damage) {
        for (CustomEnchantType type : getAppliedEnchants(source)) {
            switch (type) {
                case FLAME -> {
                    int duration = config.customEnchants().getInt("effects.flame.fire-ticks", 80);
                    // Taking the maximum keeps a longer burn that the target already has.
                    target.setFireTicks(Math.max(target.getFireTicks(), duration));
                    // The particle manager may be absent; the vanilla effect above applies either
                    // way.
                    if (plugin.getCombatParticleManager() != null) {
                        plugin.getCombatParticleManager().applyBurning(target, duration);
                    }
                }
                case FROSTBITE -> {
                    int duration = config.customEnchants().getInt("effects.frostbite.duration-ticks", 60);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0));
                    if (plugin.getCombatParticleManager() != null) {
                        plugin.getCombatParticleManager().applyFreezing(target, duration);
                    }
                }
                case SHOCKWAVE -> {
                    int nausea = config.customEnchants().getInt("effects.shockwave.nausea-duration-ticks", 40);
                    int slow = config.customEnchants().getInt("effects.shockwave.slow-duration-ticks", 40);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, nausea, 0, false, true));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slow, 1, false, true));
                    target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                        target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.1);
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.7f, 1.2f);
                }
                case POISONED -> target.addPotionEffect(new PotionEffect(PotionEffectType.POISON,
                    config.customEnchants().getInt("effects.poisoned.duration-ticks", 80), 0, false, true));
                case CRITICAL_STRIKE -> {
                    // With defaults, a 10% roll adds a separate hit of damage * 0.5, e.g. 8 damage
                    // deals 4 more, credited to the attacker.
                    if (random.nextDouble() < config.customEnchants().getDouble("effects.critical_strike.chance", 0.10)) {
                        double critBonus = damage * config.customEnchants().getDouble("effects.critical_strike.multiplier", 0.50);
                        target.damage(critBonus, attacker);
                        target.getWorld().spawnParticle(Particle.CRIT,
                            target.getLocation().add(0, 1.0, 0), 20, 0.4, 0.4, 0.4, 0.2);
                    }
                }
                case LIFESTEAL -> {
                    // With defaults, 8 damage heals 0.8, capped at max health, which falls back to
                    // 20 when the attribute is missing.
                    double healAmount = damage * config.customEnchants().getDouble("effects.lifesteal.percent", 0.10);
                    AttributeInstance maxHealthAttr = attacker.getAttribute(Attribute.MAX_HEALTH);
                    double maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
                    attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + healAmount));
                    target.getWorld().spawnParticle(Particle.HEART,
                        attacker.getLocation().add(0, 1.0, 0), 5, 0.3, 0.3, 0.3, 0.0);
                }
                case FROZEN_EDGE -> {
                    // Defaults give Slowness V (amplifier 4) and Weakness II (amplifier 1) for 100
                    // ticks.
                    int duration = config.customEnchants().getInt("effects.frozen_edge.duration-ticks", 100);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 4, false, true));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, 1, false, true));
                    if (plugin.getCombatParticleManager() != null) {
                        plugin.getCombatParticleManager().applyFreezing(target, duration);
                    }
                    target.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8f, 1.5f);
                }
                // Types with no on-hit effect, such as armor and boot enchants, fall through here.
                default -> {}
            }
        }
    }

    /**
     * Each helper recomputes its effect from the armor currently worn, so calling this again after
     * an armor change updates the bonuses.
     */
    public void applyArmorEffects(Player player) {
        applyBearEnchant(player);
        applyVitalityEnchant(player);
        applyFortitudeEnchant(player);
    }

    private void applyBearEnchant(Player player) {
        boolean hasBear = hasArmorEnchant(player, CustomEnchantType.BEAR);
        NamespacedKey bearKey = new NamespacedKey(plugin, "lotn_bear_health");
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr == null) return;

        // Removing the previous modifier by key first keeps repeated calls from stacking, and
        // unequipping Bear drops the bonus.
        maxHealthAttr.getModifiers().stream()
            .filter(m -> m.getKey().equals(bearKey))
            .findFirst()
            .ifPresent(maxHealthAttr::removeModifier);

        if (hasBear) {
            double bonus = config.customEnchants().getDouble("effects.bear.health-bonus", 0.20);
            // MULTIPLY_SCALAR_1 multiplies the value by 1 + amount: with the default 0.20 and no
            // other modifiers, 20 max health becomes 24.
            AttributeModifier mod = new AttributeModifier(bearKey, bonus, AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY);
            maxHealthAttr.addModifier(mod);
        }
    }

    private void applyVitalityEnchant(Player player) {
        boolean hasVitality = hasArmorEnchant(player, CustomEnchantType.VITALITY);
        if (hasVitality) {
            int interval = config.customEnchants().getInt("effects.vitality.regen-interval-ticks", 30);
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, interval, 0, false, false, false));
        }
    }

    private void applyFortitudeEnchant(Player player) {
        boolean hasFortitude = hasArmorEnchant(player, CustomEnchantType.FORTITUDE);
        NamespacedKey fortKey = new NamespacedKey(plugin, "lotn_fortitude_kb");
        AttributeInstance kbResist = player.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (kbResist == null) return;

        kbResist.getModifiers().stream()
            .filter(m -> m.getKey().equals(fortKey))
            .findFirst()
            .ifPresent(kbResist::removeModifier);

        if (hasFortitude) {
            double bonus = config.customEnchants().getDouble("effects.fortitude.knockback-resistance", 0.25);
            // ADD_NUMBER adds the bonus directly: with the default 0.25 and no other modifiers,
            // knockback resistance goes from 0 to 0.25.
            AttributeModifier mod = new AttributeModifier(fortKey, bonus, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY);
            kbResist.addModifier(mod);
        }
    }

    /**
     * Checks all armor slots; null or empty slots give empty id sets. A match in any slot counts,
     * though addEnchant only places a type on items of its own target.
     */
    public boolean hasArmorEnchant(Player player, CustomEnchantType type) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (ItemStack piece : armor) {
            Set<String> ids = getAppliedEnchantIds(piece);
            if (ids.contains(type.getId())) return true;
        }
        return false;
    }

    /**
     * Returns the configured reduction fraction (default 0.08) only while actively blocking with a
     * shield that carries BLOCK; otherwise 0.
     */
    public double getShieldBlockReduction(Player player) {
        if (!player.isBlocking() || !player.hasActiveItem()) return 0;
        ItemStack activeItem = player.getActiveItem();
        if (activeItem.getType() != Material.SHIELD) return 0;

        Set<String> ids = getAppliedEnchantIds(activeItem);
        if (ids.contains(CustomEnchantType.BLOCK.getId())) {
            return config.customEnchants().getDouble("effects.block.damage-reduction", 0.08);
        }
        return 0;
    }

    /**
     * Reads only the boots slot and returns the speed fraction (default 0.05) or 0.
     */
    public double getWindwalkerBonus(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        Set<String> ids = getAppliedEnchantIds(boots);
        if (ids.contains(CustomEnchantType.WINDWALKER.getId())) {
            return config.customEnchants().getDouble("effects.windwalker.speed-bonus", 0.05);
        }
        return 0;
    }

    /**
     * Like the other boot checks, this reads only the boots slot; empty slots yield no ids.
     */
    public boolean hasSpringheeled(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        Set<String> ids = getAppliedEnchantIds(boots);
        return ids.contains(CustomEnchantType.SPRINGHEELED.getId());
    }

    public boolean hasFrostwalk(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        Set<String> ids = getAppliedEnchantIds(boots);
        return ids.contains(CustomEnchantType.FROSTWALK.getId());
    }

    public boolean hasFeatherFall(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        Set<String> ids = getAppliedEnchantIds(boots);
        return ids.contains(CustomEnchantType.FEATHER_FALL.getId());
    }

    /**
     * Helmet checks read only the helmet slot, so the enchant must sit on the worn head item.
     */
    public boolean hasRebreathing(Player player) {
        ItemStack helmet = player.getInventory().getHelmet();
        Set<String> ids = getAppliedEnchantIds(helmet);
        return ids.contains(CustomEnchantType.REBREATHING.getId());
    }

    public boolean hasRevealing(Player player) {
        ItemStack helmet = player.getInventory().getHelmet();
        Set<String> ids = getAppliedEnchantIds(helmet);
        return ids.contains(CustomEnchantType.REVEALING.getId());
    }

    /**
     * Works on a copy of the lore and writes it back only after filtering.
     */
    private void removeLegacyLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null) {
            return;
        }
        List<String> lore = new ArrayList<>(meta.getLore());
        lore.removeIf(this::isCustomEnchantLoreLine);
        meta.setLore(lore.isEmpty() ? null : lore);
        item.setItemMeta(meta);
    }

    /**
     * Matches the exact header or a gray "- " line with any type's display name, e.g. GRAY + "-
     * Flame".
     */
    private boolean isCustomEnchantLoreLine(String line) {
        if (line.equals(LORE_HEADER)) {
            return true;
        }
        for (CustomEnchantType type : CustomEnchantType.values()) {
            if (line.equals(ChatColor.GRAY + "- " + type.getDisplayName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns an enum name into title case: IRON_SWORD becomes "Iron Sword". Each
     * underscore-separated part must be non-empty, or charAt(0) would throw.
     */
    private String prettifyMaterial(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)))
                .append(part.substring(1));
        }
        return builder.toString();
    }
}
