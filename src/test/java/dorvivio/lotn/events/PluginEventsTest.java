/*
 * Registers a recording listener and plays the game to check LotN's events: that a skill XP event
 * can raise or cancel the gain, that level-up and perk events follow it, and the order in which
 * discovery, achievement, fishing, reputation, quest, enchant and elite events first fire.
 */
package dorvivio.lotn.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.combat.Fights;
import dorvivio.lotn.economy.EconomyTest;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Another plug-in's listener, registered with the plugin manager, sees LotN's events during play. */
class PluginEventsTest extends ServerTest {
    /**
     * Records each event's name once, in the order first seen, so the list assertions compare the
     * order of first firing, not how often each fired; onXp lets a test act on the XP event while
     * it is being dispatched.
     */
    public static final class Seen implements Listener {
        final List<String> names = new ArrayList<>();
        Consumer<LotnSkillXpGainEvent> onXp = event -> { };

        void add(Event event) {
            if (!names.contains(event.getEventName())) {
                names.add(event.getEventName());
            }
        }

        @EventHandler public void on(LotnSkillXpGainEvent e) { add(e); onXp.accept(e); }
        @EventHandler public void on(SkillLevelUpEvent e) { add(e); }
        @EventHandler public void on(LotnSkillLevelUpEvent e) { add(e); }
        @EventHandler public void on(PlayerLevelUpEvent e) { add(e); }
        @EventHandler public void on(LotnPlayerLevelUpEvent e) { add(e); }
        @EventHandler public void on(LotnPerkUnlockEvent e) { add(e); }
        @EventHandler public void on(LotnPerkRankUpEvent e) { add(e); }
        @EventHandler public void on(QuestCompleteEvent e) { add(e); }
        @EventHandler public void on(EnchantmentLearnedEvent e) { add(e); }
        @EventHandler public void on(EliteMobDefeatedEvent e) { add(e); }
        @EventHandler public void on(FishCaughtEvent e) { add(e); }
        @EventHandler public void on(DiscoveryEvent e) { add(e); }
        @EventHandler public void on(ReputationChangeEvent e) { add(e); }
        @EventHandler public void on(AchievementUnlockedEvent e) { add(e); }
    }

    private final Seen seen = new Seen();

    @BeforeEach
    void listen() {
        plugin.getServer().getPluginManager().registerEvents(seen, plugin);
        // A mob's random dodge or a critical hit would change a hit now and then.
        Fights.calm(plugin);
    }

    /**
     * Spawns a zombie and returns the largest id among all zombies in the world, taken to be the
     * new one.
     */
    private int zombie() {
        run("spawn ZOMBIE");
        return console.world.getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE)
                .mapToInt(Entity::getEntityId).max().orElseThrow();
    }

    @Test
    void skillXpGainCanBeChangedOrCancelledAndLevelAndPerkEventsFollow() {
        character("Alice");
        seen.onXp = event -> event.setAmount(20000);
        int zombie = zombie();
        run("give IRON_SWORD", "attack " + zombie);
        // 20000 asked and 10000 awarded by the cap gives one-handed skill level 8.
        assertEquals(8, profile().getSkillLevel("one_handed"), "the raised amount, capped at 10000, was awarded");
        // Only names containing Level or Xp are kept, so this list is the XP event followed by the
        // skill and player level-ups in firing order.
        assertEquals(List.of("LotnSkillXpGainEvent", "SkillLevelUpEvent", "LotnSkillLevelUpEvent", "PlayerLevelUpEvent",
                "LotnPlayerLevelUpEvent"), seen.names.stream().filter(n -> n.contains("Level") || n.contains("Xp")).toList());

        seen.onXp = event -> event.setCancelled(true);
        double xp = profile().getSkillExperience("one_handed");
        run("attack " + zombie);
        assertEquals(xp, profile().getSkillExperience("one_handed"), "a cancelled gain adds nothing");

        seen.onXp = event -> event.setAmount(20000);
        // A fresh zombie: the first may have died, its level and health being rolled at spawn.
        run("attack " + zombie(), "/skills", "click 19", "click 19", "click 13", "click 13");
        assertTrue(seen.names.containsAll(List.of("LotnPerkUnlockEvent", "LotnPerkRankUpEvent")), seen.names.toString());
    }

    @Test
    void discoveriesAchievementsFishQuestsReputationEnchantsAndElitesFireTheirEvents() throws Exception {
        character("Alice", "Aldric", true);
        EconomyTest.angler(plugin);
        // The Anglers' Order: five fish for 25 anglers' reputation.
        run("/contracts", "click 11", "fish", "fish", "fish", "fish", "fish", "/lotn unlockenchant Alice flame");
        // Zeroing all eight weights of the shambler and ghoul variants in mobs.yml, then
        // reloading, changes which undead the next zombie can be; the list below expects an
        // EliteMobDefeatedEvent from that fight.
        File mobs = new File(plugin.getDataFolder(), "mobs.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(mobs);
        yaml.set("families.undead.variants.shambler.weights", List.of(0, 0, 0, 0, 0, 0, 0, 0));
        yaml.set("families.undead.variants.ghoul.weights", List.of(0, 0, 0, 0, 0, 0, 0, 0));
        yaml.save(mobs);
        run("/lotn reload");
        // The reload reads combat.yml afresh, so the fight is calmed again.
        Fights.calm(plugin);
        console.player.getInventory().setItemInMainHand(new ItemStack(Material.NETHERITE_SWORD));
        int elite = zombie();
        // Up to ten attacks, stopping as soon as the elite is gone from the world.
        for (int i = 0; i < 10 && console.world.getEntities().stream().anyMatch(e -> e.getEntityId() == elite); i++) {
            run("attack " + elite);
        }
        // Names without Level or Xp, in first-firing order.
        assertEquals(List.of("AchievementUnlockedEvent", "DiscoveryEvent", "FishCaughtEvent", "ReputationChangeEvent",
                "QuestCompleteEvent", "EnchantmentLearnedEvent", "EliteMobDefeatedEvent"),
                seen.names.stream().filter(n -> !n.contains("Level") && !n.contains("Xp")).toList());
    }
}
