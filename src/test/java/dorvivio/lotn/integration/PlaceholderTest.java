/*
 * Checks the lotn_ PlaceholderAPI placeholders by resolving strings as another plugin would. It
 * first reads an online player with a character, then the same player offline after the profile is
 * saved. Values come from the profile, the world, the targeted mob and the config, so the tests
 * fix the time, skill levels, perks and reputation before reading. An unknown key is returned as
 * written, while an unknown skill's level resolves to 0.
 */
package dorvivio.lotn.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.data.PlayerProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

class PlaceholderTest extends ServerTest {
    private String papi(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    @Test
    void anotherPluginReadsTheCharacterThroughLotnPlaceholders() {
        character("Alice", "Aldric", false);
        // The helmet gives a weight of 7.0 out of 200.0, and world time 0 reads as 06:00 on
        // January 1, 1.
        run("give IRON_HELMET", "tick 10");
        console.world.setTime(0);
        assertEquals("Aldric 1 100/100 100 1 Plains world January 1, 1 06:00 7.0/200.0 0 5 Neutral No active quest",
                papi(console.player, "%lotn_character% %lotn_level% %lotn_stamina%/%lotn_max_stamina% %lotn_health% "
                        + "%lotn_temperature% %lotn_biome% %lotn_world% %lotn_date% %lotn_time% %lotn_weight%/%lotn_max_weight% "
                        + "%lotn_skill_one_handed_level% %lotn_perk_armsman_max_rank% %lotn_reputation_rank_anglers% %lotn_active_quest%"));
    }

    @Test
    void keysParseSkillsPerksReputationAndTargetsAndOfflinePlayersReadTheProfile() throws Exception {
        character("Alice", "Aldric", false);
        PlayerProfile profile = profile();
        profile.setSkillLevel("one_handed", 3);
        // Experience at a quarter of what level 3 needs reads as 25 in the progress placeholder.
        profile.setSkillExperience("one_handed", plugin.getSkillManager().getRequiredExperience("one_handed", 3) / 4);
        profile.setPerkRank("armsman", 2);
        profile.setReputation("anglers", 300);
        // %lotn_nonsense% comes back unchanged, while %lotn_skill_nonsense_level% resolves to 0.
        assertEquals("3 25 2 5 300 Friendly 0 %lotn_nonsense%", papi(console.player,
                "%lotn_skill_one_handed_level% %lotn_skill_one_handed_progress% %lotn_perk_armsman_rank% "
                        + "%lotn_perk_armsman_max_rank% %lotn_reputation_anglers% %lotn_reputation_rank_anglers% "
                        + "%lotn_skill_nonsense_level% %lotn_nonsense%"));

        // The spawned zombie is the target, undead at 100 percent health; after looking away the
        // family reads as an empty string.
        run("spawn ZOMBIE");
        assertEquals("undead 100", papi(console.player, "%lotn_target_family% %lotn_target_hp_percent%"));
        run("look 180 0");
        assertEquals("", papi(console.player, "%lotn_target_family%"));

        // The save may finish after quit returns, so the loop polls up to 50 times at 50 ms, about
        // 2.5 s, until the file holds the character name.
        run("quit");
        Path file = dir.resolve("plugins/LotN/players/" + console.player.getUniqueId() + ".yml");
        for (int i = 0; i < 50 && !(Files.exists(file) && Files.readString(file).contains("Aldric")); i++) {
            Thread.sleep(50);
        }
        OfflinePlayer offline = console.server.getOfflinePlayer(console.player.getUniqueId());
        // Offline, the saved name, skill level and reputation are still read, while health and
        // temperature read 0 and biome and quest progress are empty.
        assertEquals("Aldric 3 300 0 0 ||| No active quest", papi(offline,
                "%lotn_character% %lotn_skill_one_handed_level% %lotn_reputation_anglers% %lotn_health% %lotn_temperature% "
                        + "|%lotn_biome%|%lotn_active_quest_progress%| %lotn_active_quest%"));
    }
}
