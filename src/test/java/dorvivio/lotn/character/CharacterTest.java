/*
 * Covers the character lock from both sides: the name checks a new player meets in chat,
 * CharacterNamePolicy on its own, what a player without a character is kept from doing, what lifts
 * the lock, and the /lotn character admin commands. Config changes are written to config.yml and
 * applied with a console reload. Event cancellation is checked by firing events straight through
 * the plugin manager.
 */
package dorvivio.lotn.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.ServerTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import paperstub.StubEntity;
import paperstub.StubMobs;

/** Character naming (refusals and cancel), the lock until a character exists, and character administration. */
class CharacterTest extends ServerTest {
    /**
     * Prefixes schema-version 7, the current config version, and reloads as the console, so no
     * player permission is involved.
     */
    private void config(String yaml) throws Exception {
        Files.writeString(dir.resolve("plugins/LotN/config.yml"), "schema-version: 7\n" + yaml);
        run("console lotn reload");
    }

    /**
     * Fires the event synchronously and reports whether a listener cancelled it; the cast works
     * only for events that implement Cancellable.
     */
    private boolean cancelled(Event event) {
        plugin.getServer().getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /**
     * Every block check uses y 64 and z 1 and varies only x.
     */
    private Material blockAt(int x) {
        return console.world.getBlockAt(x, 64, 1).getType();
    }

    @Test
    void invalidNamesAreRefusedWithTheirReasonAndTheCancelWordStops() throws Exception {
        // Blacklisting troll makes Trollface fail below, so the list matches inside a longer name
        // and ignores case.
        config("character-creation:\n  name:\n    blacklist: [troll]\n");
        character("Ann", "Aldric", false);
        // Ann quits, so her saved Aldric is what the duplicate check finds.
        run("quit");
        // The quit save runs on the save thread; the name check then reads the file.
        Path file = dir.resolve("plugins/LotN/players/" + console.player.getUniqueId() + ".yml");
        // Polls up to 50 times at 50 ms, about 2.5 seconds, for the saved file to contain the
        // name, and goes on even if it never does.
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("Aldric")); i++) {
            Thread.sleep(50);
        }
        console.join("Bob", false);
        // The first four names each fail a different check: too short, the character pattern, the
        // blacklist, and Aldric in other case, so duplicates ignore case. cancel then ends naming,
        // and hello is ordinary chat.
        run("/lotn", "click 13", "chat Al", "chat 1abc", "chat Trollface", "chat ALDRIC", "chat cancel", "chat hello");
        assertTold("Name must contain at least 3 characters.");
        assertTold("That name contains unsupported characters.");
        assertTold("That name is not allowed.");
        assertTold("That character name is already in use.");
        assertTold("Character naming cancelled.");
        // Each of the four refusals asks for another name exactly once.
        assertEquals(4, console.player.messages.stream().filter(m -> m.startsWith("Type another name")).count());
        assertFalse(profile().isCharacterCreated(), "after cancel, chat is chat again");
    }

    @Test
    void theNamePolicyNormalizesAndFallsBackToItsOwnPattern() {
        // A minimum of 0 and a maximum of -5 still yield a maximum of 1, as the message below
        // shows. The pattern [ does not compile, and the blacklist holds only blank entries.
        CharacterNamePolicy policy = new CharacterNamePolicy(0, -5, "[", List.of("", " "));
        assertEquals("Name may contain at most 1 characters.", policy.validate("ab", null).message());
        assertTrue(policy.validate("a", null).valid(), "blank blacklist entries match nothing");
        assertFalse(policy.validate("1", null).valid(), "a broken pattern falls back to the default");
        // Surrounding blanks are trimmed and the inner run of spaces collapses to one; the lambda
        // reports no name as taken.
        CharacterNamePolicy.Validation spaced = new CharacterNamePolicy(3, 7, null, null).validate("  Ann   Lee ", name -> false);
        assertEquals("Ann Lee", spaced.normalizedName());
        assertTrue(spaced.valid());
    }

    @Test
    void aLockedPlayerCannotBuildInteractFightOpenInventoriesOrRunCommands() {
        console.join("Bob", false);
        Player bob = console.player;
        // The stone is set by the console, then the player without a character tries to break it
        // and place dirt, and neither change goes through.
        run("block 1 64 1 STONE", "break 1 64 1", "place DIRT 2 64 1");
        assertEquals(Material.STONE, blockAt(1));
        assertEquals(Material.AIR, blockAt(2));
        assertTrue(cancelled(new PlayerInteractEvent(bob)));
        StubEntity zombie = StubMobs.create(EntityType.ZOMBIE, bob.getLocation());
        assertTrue(cancelled(new EntityDamageByEntityEvent(bob, zombie, DamageCause.ENTITY_ATTACK, 5)));
        assertTrue(cancelled(new EntityDamageByEntityEvent(zombie, bob, DamageCause.ENTITY_ATTACK, 5)));
        // openInventory returns null when the lock refuses the window.
        assertNull(bob.openInventory(plugin.getServer().createInventory(null, 27, "Chest")));
        run("/spawn");
        assertTold("Create your LOTN character before using commands.");
        run("/skills");
        // /skills is answered with the setup menu instead of the skills menu.
        assertTrue(shown().startsWith("window: Create your LOTN Character"), shown());
    }

    @Test
    void theCommandWhitelistTheBypassAndACreatedCharacterLiftTheLock() throws Exception {
        // The whitelist entry is in upper case, yet /msg passes while /msgx is refused, so
        // matching ignores case and compares the whole command word.
        config("character-creation:\n  command-whitelist: ['/MSG']\n");
        console.join("Bob", false);
        run("/msg Ann hi", "/msgx");
        assertEquals(1, console.player.messages.stream().filter(m -> m.startsWith("Create your LOTN")).count());
        character("Bob", "Bjorn", false);
        run("block 1 64 1 STONE", "break 1 64 1");
        assertEquals(Material.AIR, blockAt(1));
        console.join("Admin", true); // lotn.admin.character.bypass
        run("block 1 64 1 STONE", "break 1 64 1");
        assertEquals(Material.AIR, blockAt(1));
        // The admin broke the block without ever creating a character.
        assertFalse(profile().isCharacterCreated());
    }

    @Test
    void adminsRenameInspectResetAndCompleteCharacters() {
        character("Bob", "Bjorn", false);
        console.join("Admin", true);
        // setname takes the rest of the line as the name, spaces included.
        run("/lotn character setname Bob Bjorn the Bold", "/lotn character info Bob");
        assertTold("Character renamed to Bjorn the Bold.");
        assertTold("LOTN character: Bjorn the Bold");
        // as Bob switches the current player, so profile() and shown() read Bob's state.
        run("/lotn character reset Bob", "as Bob");
        assertFalse(profile().isCharacterCreated());
        assertTrue(shown().startsWith("window: Create your LOTN Character"), "setup reopens: " + shown());
        run("as Admin", "/lotn character complete Bob");
        assertTold("Character creation completed for Bob.");
        run("as Bob");
        // complete with no name given sets the character name to the player's account name.
        assertEquals("Bob", profile().getCharacterName());
        assertTrue(profile().isCharacterCreated());
    }

    @Test
    void characterAdministrationRefusals() {
        console.join("Bob", false);
        run("/lotn character info Bob");
        assertTold("You do not have permission to administer characters.");
        console.join("Admin", true);
        // x is too short, Nobody is not online, a bare info has no player, and frob is no
        // operation; each gets its own reply.
        run("/lotn character setname Bob x", "/lotn character info Nobody", "/lotn character info",
                "/lotn character frob Bob");
        assertTold("Name must contain at least 3 characters.");
        assertTold("Player must be online.");
        assertTold("Usage: /lotn character <setname|reset|info|complete> <player> [name]");
        assertTold("Unknown character operation.");
    }
}
