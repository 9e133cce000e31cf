package dorvivio.lotn.alchemy;

import static dorvivio.lotn.gui.MenuManager.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dorvivio.lotn.LotN;
import dorvivio.lotn.config.ConfigManager;
import dorvivio.lotn.data.PlayerProfile;
import dorvivio.lotn.data.ProfileManager;
import dorvivio.lotn.skills.SkillManager;
import dorvivio.lotn.skills.SkillType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The /alchemy menu and the potions it brews. Ingredients and recipes come from alchemy.yml and
 * are indexed by reload. The menu is a 27-slot chest: slot 10 studies, slots 12-14 hold the
 * ingredients, slot 16 brews, slot 22 goes back to the main menu. Items placed in the menu live
 * in its inventory and go back to the player when it closes.
 */
public final class AlchemyManager implements Listener {
    private static final int SIZE = 27;
    private static final int STUDY_SLOT = 10;
    private static final int BREW_SLOT = 16;
    /** Back to the main menu, like the Back button of every other menu it opens. */
    private static final int BACK_SLOT = 22;
    private static final int[] INPUT_SLOTS = {12, 13, 14};

    private final LotN plugin;
    private final ConfigManager config;
    private final ProfileManager profiles;
    private final SkillManager skills;
    /**
     * Brewed potions carry their recipe id under this key, as fish carry theirs under
     * "caught_fish".
     */
    private final NamespacedKey recipeKey;
    /** Ingredient material to its effect ids, from alchemy.yml ingredients. */
    private final Map<Material, List<String>> ingredientEffects = new HashMap<>();
    /** Sorted ingredient names joined by "," to the recipe id, from alchemy.yml recipes. */
    private final Map<String, String> recipesByIngredients = new HashMap<>();
    /** Running WEIGHTLESS and FISHING potions by player, kept in memory only. */
    private final Map<UUID, Map<String, TimedEffect>> timedEffects = new HashMap<>();

    private record TimedEffect(double amount, long expiresAtMillis) { }

    public AlchemyManager(LotN plugin, ConfigManager config, ProfileManager profiles, SkillManager skills) {
        this.plugin = plugin;
        this.config = config;
        this.profiles = profiles;
        this.skills = skills;
        this.recipeKey = new NamespacedKey(plugin, "alchemy_recipe");
        // onEnable has loaded every config before building this, and never calls reload itself.
        reload();
    }

    /**
     * Rebuilds the ingredient and recipe indexes from alchemy.yml. Entries with unknown materials
     * or a recipe without exactly three ingredients are skipped with a warning.
     */
    public void reload() {
        ingredientEffects.clear();
        recipesByIngredients.clear();
        ConfigurationSection ingredients = config.alchemy().getConfigurationSection("ingredients");
        if (ingredients != null) {
            for (String name : ingredients.getKeys(false)) {
                Material material = Material.matchMaterial(name);
                if (material == null) {
                    plugin.getLogger().warning("alchemy.yml: unknown ingredient material " + name);
                    continue;
                }
                List<String> effects = new ArrayList<>();
                for (String effect : ingredients.getStringList(name + ".effects")) {
                    effects.add(effect.toLowerCase(Locale.ROOT));
                }
                ingredientEffects.put(material, effects);
            }
        }
        ConfigurationSection recipes = config.alchemy().getConfigurationSection("recipes");
        if (recipes != null) {
            for (String id : recipes.getKeys(false)) {
                List<Material> materials = new ArrayList<>();
                for (String name : recipes.getStringList(id + ".ingredients")) {
                    Material material = Material.matchMaterial(name);
                    if (material != null) {
                        materials.add(material);
                    }
                }
                if (materials.size() != 3) {
                    plugin.getLogger().warning("alchemy.yml: recipe " + id + " needs three known ingredient materials");
                    continue;
                }
                recipesByIngredients.put(ingredientKey(materials), id);
            }
        }
    }

    /**
     * Closes every open alchemy menu and gives back what was placed in it. Listeners no longer
     * receive the close event while the plug-in disables, so the items are returned here first.
     */
    public void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top.getHolder() instanceof AlchemyMenuHolder) {
                returnInputs(player, top);
                player.closeInventory();
            }
        }
    }

    public void open(Player player) {
        AlchemyMenuHolder holder = new AlchemyMenuHolder();
        Inventory inventory = Bukkit.createInventory(holder, SIZE, ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "Alchemy");
        holder.setInventory(inventory);
        ItemStack filler = item(Material.GREEN_STAINED_GLASS_PANE, ChatColor.DARK_GRAY.toString(), List.of());
        for (int slot = 0; slot < SIZE; slot++) {
            if (!isInput(slot)) {
                inventory.setItem(slot, filler);
            }
        }
        drawButtons(player, inventory);
        inventory.setItem(BACK_SLOT, item(Material.ARROW, ChatColor.YELLOW + "" + ChatColor.BOLD + "Back",
                List.of(ChatColor.GRAY + "Return to menu")));
        player.openInventory(inventory);
    }

    /** The carry capacity factor of a running WEIGHTLESS potion, 1.0 when none runs. */
    public double getWeightCapacityMultiplier(Player player) {
        return activeAmount(player, "WEIGHTLESS", 1.0);
    }

    /** The extra-catch chance (0..1) of a running FISHING potion, 0 when none runs. */
    public double getFishingExtraCatchChance(Player player) {
        return Math.max(0.0, Math.min(1.0, activeAmount(player, "FISHING", 0.0)));
    }

    /**
     * Top slots: the three inputs behave like a chest (place and take with the cursor); every other
     * slot is cancelled and only Study and Brew act. Bottom slots: a click on a stack moves one
     * item of it into the first free input slot, so ingredients can be placed with one click; a
     * click on an empty bottom slot is left alone so a held item can be put down.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof AlchemyMenuHolder) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        // A double click would gather matching items from the whole view, buttons included.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }
        if (slot >= 0 && slot < top.getSize()) {
            if (isInput(slot)) {
                return;
            }
            event.setCancelled(true);
            if (slot == STUDY_SLOT) {
                study(player, top);
            } else if (slot == BREW_SLOT) {
                brew(player, top);
            } else if (slot == BACK_SLOT) {
                plugin.getMenuManager().openMain(player);
            }
            return;
        }
        ItemStack clicked = event.getCurrentItem();
        if (slot < 0 || clicked == null || clicked.getType().isAir()) {
            return;
        }
        event.setCancelled(true);
        for (int input : INPUT_SLOTS) {
            if (isEmpty(top.getItem(input))) {
                ItemStack one = clicked.clone();
                one.setAmount(1);
                top.setItem(input, one);
                ItemStack rest = clicked.clone();
                rest.setAmount(clicked.getAmount() - 1);
                event.setCurrentItem(rest.getAmount() > 0 ? rest : null);
                return;
            }
        }
        send(player, "inputs-full", "&cLotN: The three ingredient slots are full.");
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof AlchemyMenuHolder)) {
            return;
        }
        int size = event.getView().getTopInventory().getSize();
        // Drags may only touch the input slots of the menu; the player's own slots are free.
        for (int slot : event.getRawSlots()) {
            if (slot < size && !isInput(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof AlchemyMenuHolder && event.getPlayer() instanceof Player player) {
            returnInputs(player, event.getInventory());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        String id = item.getItemMeta().getPersistentDataContainer().get(recipeKey, PersistentDataType.STRING);
        // A potion whose recipe was removed from alchemy.yml drinks like plain water.
        ConfigurationSection recipe = id == null ? null : config.alchemy().getConfigurationSection("recipes." + id);
        if (recipe == null) {
            return;
        }
        Player player = event.getPlayer();
        String effect = recipe.getString("effect", "").toUpperCase(Locale.ROOT);
        double amount = recipe.getDouble("amount", 0.0);
        plugin.getVisualEffects().potionConsumed(player, effect);
        switch (effect) {
            case "HEALTH" -> plugin.getVitalityService().restoreHealth(player, amount);
            case "STAMINA" -> plugin.getVitalityService().restoreStamina(player, amount);
            case "WEIGHTLESS", "FISHING" -> {
                // A second potion of the same kind replaces the running one.
                long millis = Math.max(1, recipe.getLong("duration-seconds", 300L)) * 1000L;
                timedEffects.computeIfAbsent(player.getUniqueId(), key -> new HashMap<>())
                        .put(effect, new TimedEffect(amount, System.currentTimeMillis() + millis));
            }
            default -> {
                // CURE and unknown effects only act through the broken-leg check below.
            }
        }
        send(player, "drank", "&aLotN: You drank {potion}&a.", "{potion}", displayName(id, recipe));
        if (plugin.getBrokenLegService().isHealingPotion(id)) {
            plugin.getBrokenLegService().healLeg(player, true);
        }
    }

    /**
     * Consumes one of each input stack whose ingredient has an effect the player does not know yet,
     * and learns those effects as "material:effect". Unknown or fully known items stay in place.
     */
    private void study(Player player, Inventory top) {
        PlayerProfile profile = profiles.get(player);
        boolean anyItem = false;
        boolean learnedAny = false;
        for (int slot : INPUT_SLOTS) {
            ItemStack stack = top.getItem(slot);
            if (isEmpty(stack)) {
                continue;
            }
            anyItem = true;
            String itemName = pretty(stack.getType().name());
            List<String> effects = ingredientEffects.get(stack.getType());
            if (effects == null || effects.isEmpty()) {
                send(player, "not-ingredient", "&cLotN: {item} is not an alchemy ingredient.", "{item}", itemName);
                continue;
            }
            List<String> learned = new ArrayList<>();
            for (String effect : effects) {
                if (profile.getKnownIngredientEffects().add(stack.getType().name().toLowerCase(Locale.ROOT) + ":" + effect)) {
                    learned.add(pretty(effect));
                }
            }
            if (learned.isEmpty()) {
                send(player, "already-known", "&eLotN: You already know every effect of {item}.", "{item}", itemName);
                continue;
            }
            consumeOne(top, slot);
            learnedAny = true;
            send(player, "learned", "&aLotN: You studied {item}: {effects}.", "{item}", itemName, "{effects}", String.join(", ", learned));
            skills.awardExperience(player, SkillType.ALCHEMY, config.alchemy().getDouble("study-skill-xp", 5.0), "alchemy study");
        }
        if (!anyItem) {
            send(player, "empty", "&cLotN: Place ingredients in the empty slots first.");
        }
        if (learnedAny) {
            profiles.save(profile);
            plugin.getVisualEffects().alchemyLearned(player);
            drawButtons(player, top);
        }
    }

    /** Brews when the three input items match a recipe in any order, one of each is consumed. */
    private void brew(Player player, Inventory top) {
        List<Material> materials = new ArrayList<>();
        for (int slot : INPUT_SLOTS) {
            ItemStack stack = top.getItem(slot);
            if (isEmpty(stack)) {
                send(player, "need-three", "&cLotN: Brewing needs an ingredient in each of the three slots.");
                return;
            }
            materials.add(stack.getType());
        }
        String id = recipesByIngredients.get(ingredientKey(materials));
        ConfigurationSection recipe = id == null ? null : config.alchemy().getConfigurationSection("recipes." + id);
        if (recipe == null) {
            send(player, "no-recipe", "&cLotN: These three ingredients make no known mixture.");
            return;
        }
        for (int slot : INPUT_SLOTS) {
            consumeOne(top, slot);
        }
        ItemStack potion = new ItemStack(Material.POTION);
        ItemMeta meta = potion.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName(id, recipe));
            meta.setLore(List.of(ChatColor.GRAY + describe(recipe), ChatColor.DARK_GRAY + "LotN mixture"));
            meta.getPersistentDataContainer().set(recipeKey, PersistentDataType.STRING, id);
            potion.setItemMeta(meta);
        }
        player.getInventory().addItem(potion).forEach((i, left) -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        PlayerProfile profile = profiles.get(player);
        profile.getKnownRecipes().add(id);
        profiles.save(profile);
        plugin.getVisualEffects().alchemyBrewed(player);
        skills.awardExperience(player, SkillType.ALCHEMY, recipe.getDouble("skill-xp", 10.0), "alchemy brew");
        send(player, "brewed", "&aLotN: You brewed {potion}&a.", "{potion}", displayName(id, recipe));
        drawButtons(player, top);
    }

    private void drawButtons(Player player, Inventory inventory) {
        PlayerProfile profile = profiles.get(player);
        inventory.setItem(STUDY_SLOT, item(Material.BOOK, ChatColor.AQUA + "" + ChatColor.BOLD + "Study",
                List.of(ChatColor.GRAY + "Consumes one of each ingredient",
                        ChatColor.GRAY + "in the slots and learns its effects.",
                        ChatColor.GRAY + "Known effects: " + ChatColor.WHITE + profile.getKnownIngredientEffects().size(),
                        "",
                        ChatColor.YELLOW + "Click to study")));
        List<String> lore = new ArrayList<>(List.of(ChatColor.GRAY + "Brews the three ingredients",
                ChatColor.GRAY + "in the slots into a mixture.",
                ChatColor.GRAY + "Known recipes:"));
        // Only recipes the player has brewed before are shown, with their ingredients.
        for (Map.Entry<String, String> entry : recipesByIngredients.entrySet()) {
            if (profile.getKnownRecipes().contains(entry.getValue())) {
                ConfigurationSection recipe = config.alchemy().getConfigurationSection("recipes." + entry.getValue());
                lore.add(displayName(entry.getValue(), recipe) + ChatColor.DARK_GRAY + ": " + ChatColor.WHITE + pretty(entry.getKey()));
            }
        }
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click to brew");
        inventory.setItem(BREW_SLOT, item(Material.BREWING_STAND, ChatColor.GREEN + "" + ChatColor.BOLD + "Brew", lore));
    }

    private void returnInputs(Player player, Inventory inventory) {
        for (int slot : INPUT_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            if (!isEmpty(stack)) {
                inventory.setItem(slot, null);
                player.getInventory().addItem(stack).forEach((i, left) -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        }
    }

    private double activeAmount(Player player, String effect, double none) {
        Map<String, TimedEffect> effects = timedEffects.get(player.getUniqueId());
        TimedEffect timed = effects == null ? null : effects.get(effect);
        if (timed == null) {
            return none;
        }
        if (System.currentTimeMillis() >= timed.expiresAtMillis()) {
            effects.remove(effect);
            return none;
        }
        return timed.amount();
    }

    private String describe(ConfigurationSection recipe) {
        double amount = recipe.getDouble("amount", 0.0);
        long seconds = recipe.getLong("duration-seconds", 300L);
        return switch (recipe.getString("effect", "").toUpperCase(Locale.ROOT)) {
            case "HEALTH" -> "Restores " + Math.round(amount) + " health";
            case "STAMINA" -> "Restores " + Math.round(amount) + " stamina";
            case "WEIGHTLESS" -> "Carry capacity x" + amount + " for " + seconds + "s";
            case "FISHING" -> Math.round(amount * 100) + "% extra catch chance for " + seconds + "s";
            case "CURE" -> "Cures ailments";
            default -> "Unknown effect";
        };
    }

    private String displayName(String id, ConfigurationSection recipe) {
        String name = recipe == null ? id : recipe.getString("display-name", id);
        return ChatColor.translateAlternateColorCodes('&', name == null ? id : name);
    }

    private void send(Player player, String key, String fallback, String... replacements) {
        String message = config.alchemy().getString("messages." + key, fallback);
        message = message == null ? fallback : message;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    private static void consumeOne(Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (stack.getAmount() <= 1) {
            inventory.setItem(slot, null);
        } else {
            stack = stack.clone();
            stack.setAmount(stack.getAmount() - 1);
            inventory.setItem(slot, stack);
        }
    }

    private static String ingredientKey(List<Material> materials) {
        return materials.stream().map(Material::name).sorted().reduce((a, b) -> a + "," + b).orElse("");
    }

    private static boolean isInput(int slot) {
        return slot == INPUT_SLOTS[0] || slot == INPUT_SLOTS[1] || slot == INPUT_SLOTS[2];
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir();
    }

    /** "GLISTERING_MELON_SLICE" becomes "Glistering Melon Slice"; a "," list becomes ", ". */
    private static String pretty(String id) {
        List<String> parts = new ArrayList<>();
        for (String part : id.split(",")) {
            StringBuilder out = new StringBuilder();
            for (String word : part.toLowerCase(Locale.ROOT).split("_")) {
                if (!word.isEmpty()) {
                    out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            parts.add(out.toString());
        }
        return String.join(", ", parts);
    }
}
