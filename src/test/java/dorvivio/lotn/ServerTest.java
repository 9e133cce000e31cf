package dorvivio.lotn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dorvivio.lotn.data.PlayerProfile;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import paperstub.Console;
import paperstub.StubPlayer;

/**
 * Boots the stand-in server with the PlaceholderAPI and Vault stand-ins and LotN enabled from its
 * plugin.yml, as the README's console does, and drives it with the console's verbs.
 */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected Console console;
    protected LotN plugin;

    @BeforeEach
    void boot() {
        console = new Console(dir.resolve("plugins").toFile(), standIns());
        plugin = (LotN) console.lotn;
    }

    @AfterEach
    void shutdown() {
        console.stop();
    }

    /** Whether PlaceholderAPI and Vault are loaded beside LotN. */
    protected boolean standIns() {
        return true;
    }

    /** Runs console verbs as the current player. */
    protected void run(String... lines) {
        for (String line : lines) {
            console.exec(line);
        }
    }

    /** A player who joins and creates a character through the setup menu and chat. */
    protected StubPlayer character(String name, String characterName, boolean op) {
        console.join(name, op);
        run("/lotn", "click 13", "chat " + characterName);
        assertTrue(profile().isCharacterCreated(), "character created");
        // The setup menu closes itself one tick after the name is taken.
        console.tick(1);
        console.player.messages.clear();
        return console.player;
    }

    protected StubPlayer character(String name) {
        return character(name, name + "son", false);
    }

    protected PlayerProfile profile() {
        return plugin.getProfileManager().get(console.player);
    }

    /** Whether the current player was told something containing the text. */
    protected boolean told(String text) {
        return console.player.messages.stream().anyMatch(m -> m.contains(text));
    }

    /** Asserts the current player was told the text, listing what was said otherwise. */
    protected void assertTold(String text) {
        assertTrue(told(text), () -> "expected a message containing \"" + text + "\" but got " + console.player.messages);
    }

    /** The open window's lines as the console's show prints them. */
    protected String shown() {
        return String.join("\n", console.view());
    }
}
