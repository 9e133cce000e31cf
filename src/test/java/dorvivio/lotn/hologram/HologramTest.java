/*
 * Checks the health bar that the plugin attaches to mobs as a TextDisplay passenger. It covers the
 * bar's text (a name and level line, then ten health segments), when the bar refreshes, when a
 * player can see it, and that it is removed on death, reload and quit. display() finds the
 * passenger, shown() also requires that this player can see it, and bar() turns the coloured
 * segments into "|" and "." for comparison. Tests rewrite mobs.yml through yaml() to shorten
 * retain times, slow the visibility poll or switch rules off. They run "tick" so the scheduled
 * refreshes and polls happen.
 */
package dorvivio.lotn.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.combat.Fights;
import dorvivio.lotn.mobs.MobServerTest;
import org.bukkit.ChatColor;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HologramTest extends MobServerTest {
    /** A mob's random dodge or a critical hit would change a hit now and then. */
    @BeforeEach
    void noDodges() {
        Fights.calm(plugin);
    }

    private TextDisplay display(LivingEntity mob) {
        // Returns the first TextDisplay riding the mob, or null when none is attached.
        return mob.getPassengers().stream().filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).findFirst().orElse(null);
    }

    private boolean shown(LivingEntity mob) {
        // A display can exist yet be hidden from this player, so both conditions must hold.
        return display(mob) != null && console.player.canSee(display(mob));
    }

    /** The shown text, "|" for a filled and "." for a missing health segment. */
    private String bar(LivingEntity mob) {
        assertTrue(shown(mob));
        // The green struck-through space becomes "|" and the red one "."; stripColor then removes
        // the remaining colour codes, leaving the name line and the bar as plain text.
        return ChatColor.stripColor(display(mob).getText().replace("§a§m ", "|").replace("§c§m ", "."));
    }

    /** As the host heals: the event, then the health. */
    private void heal(LivingEntity mob, double amount) {
        // Because the listener sees the event before the health changes, each heal is followed by
        // a tick before the bar is read.
        plugin.getServer().getPluginManager().callEvent(new EntityRegainHealthEvent(mob, amount, EntityRegainHealthEvent.RegainReason.MAGIC));
        mob.setHealth(mob.getHealth() + amount);
    }

    @Test
    void aMobThePlayerLooksAtShowsNameLevelAndHealthWhichFollowDamageAndHealingAndGoesAtDeath() {
        character("Alice");
        yaml("mobs.yml", PLAIN_ZOMBIES, "combat.yml", CALM);
        run("give IRON_SWORD");
        LivingEntity zombie = spawn("ZOMBIE");
        // The level varies from mob to mob, so the expected name line is built from the level the
        // mob manager reports.
        String name = "Zombie • Lv. " + mobs().getMobLevel(zombie) + "\n";
        assertEquals(name + "||||||||||", bar(zombie));
        run("attack " + zombie.getEntityId());
        // One iron-sword hit empties two of the ten segments, and healing 4 fills them again, so
        // each segment stands for 2 health of this zombie.
        assertEquals(name + "||||||||..", bar(zombie));
        heal(zombie, 4);
        run("tick");
        assertEquals(name + "||||||||||", bar(zombie));

        // The reference is taken before the kill, since the dead mob no longer has a passenger to
        // look up.
        TextDisplay display = display(zombie);
        kill(zombie);
        assertFalse(display.isValid());
    }

    @Test
    void damageAndHealingRefreshTheBarBetweenVisibilityPolls() {
        character("Alice");
        LivingEntity cow = spawn("COW");
        // After the reload the poll runs once, a tick later, and then every 1000 ticks.
        yaml("mobs.yml", "hologram: {visibility: {poll-interval-ticks: 1000}}\n");
        assertTrue(bar(cow).endsWith("||||||||||"));
        // setHealth fires no event, so the bar still shows full after a tick; after the heal, 12
        // health reads as six segments, and after 6 damage, 6 health reads as three, which puts
        // this cow's maximum at 20.
        cow.setHealth(10);
        run("tick");
        assertTrue(bar(cow).endsWith("||||||||||"), "no event, no refresh");
        heal(cow, 2);
        run("tick");
        assertTrue(bar(cow).endsWith("||||||...."));
        cow.damage(6);
        run("tick");
        assertTrue(bar(cow).endsWith("|||......."));
    }

    @Test
    void barsNeedACharacterAndALookWithinRangeOrARecentFightWithinRange() throws InterruptedException {
        // Bob joins with no character, so no bar is shown until he creates one through the main
        // menu's slot 13 and a name typed in chat.
        console.join("Bob", false);
        LivingEntity zombie = spawn("ZOMBIE");
        run("tick");
        assertFalse(shown(zombie), "no character");
        run("/lotn", "click 13", "chat Bobson", "tick");
        assertTrue(shown(zombie));

        // Looks and fights are kept for 0 ms, so only the current tick counts.
        yaml("mobs.yml", "hologram: {visibility: {look-retain-ms: 0, combat-retain-ms: 0}, show-on-passive-mobs: false}\n");
        run("look 180 0");
        // The 5 ms sleep makes the last look older than the 0 ms retain time by the next tick.
        Thread.sleep(5);
        run("tick");
        assertFalse(shown(zombie), "looked away");
        // A zombie 9 blocks ahead lies just past the 8-block look range, and the cow tests the
        // passive-mob switch.
        LivingEntity distant = spawn(org.bukkit.entity.EntityType.ZOMBIE, ahead(9), SpawnReason.NATURAL);
        LivingEntity cow = spawn("COW");
        run("tick");
        assertFalse(shown(distant), "beyond the 8 block look range");
        assertFalse(shown(cow), "passive mobs are off");

        // This reload leaves only look retention at 0, so combat retention applies again and a hit
        // from the zombie keeps its bar visible while the player looks away.
        yaml("mobs.yml", "hologram: {visibility: {look-retain-ms: 0}}\n");
        console.player.damage(1, zombie);
        run("tick");
        assertTrue(shown(zombie), "the mob behind that hit the player");
        // The three teleports test, in order: the camera inside the mob, 40 blocks away past the
        // 32-block range, then 5 blocks away, where the retained fight shows the bar again.
        zombie.teleport(console.player.getLocation());
        run("tick");
        assertFalse(shown(zombie), "the camera is inside the mob");
        zombie.teleport(console.player.getLocation().add(0, 0, 40));
        run("tick");
        assertFalse(shown(zombie), "beyond the 32 block visibility range");
        zombie.teleport(console.player.getLocation().add(0, 0, 5));
        run("tick");
        assertTrue(shown(zombie));

        // With combat tracking off, being hit by the distant zombie gives it no visibility.
        yaml("mobs.yml", "hologram: {visibility: {look-retain-ms: 0, combat-enabled: false}}\n");
        console.player.damage(1, distant);
        run("tick");
        assertFalse(shown(distant), "fights are not tracked");
    }

    @Test
    void aReloadAndAQuittingViewerLeaveNoDisplaysBehind() {
        character("Alice");
        LivingEntity zombie = spawn("ZOMBIE");
        TextDisplay first = display(zombie);
        // A reload removes the existing display and attaches a new one to the same zombie;
        // quitting then removes that one too.
        run("console lotn reload");
        assertFalse(first.isValid());
        TextDisplay second = display(zombie);
        assertTrue(second.isValid(), "the next poll builds a new one");
        run("quit");
        assertFalse(second.isValid());
    }
}
