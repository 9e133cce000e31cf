package dorvivio.lotn.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import dorvivio.lotn.skills.SkillType;
import org.junit.jupiter.api.Test;

class SkillExperienceSaveTest extends ServerTest {
    @Test
    void miningXpBelowTheFirstLevelSurvivesQuitAndJoin() {
        character("Alice");
        run("block 3 64 3 COAL_ORE", "break 3 64 3");
        assertEquals(3.0, profile().getSkillExperience(SkillType.MINING), "skills.yml gives 3 XP per coal ore");
        run("quit");
        // close() writes the snapshot queued on quit and waits for it, so the join reads the file.
        plugin.getProfileManager().close();
        console.join("Alice", false);
        assertEquals(3.0, profile().getSkillExperience(SkillType.MINING));
    }
}
