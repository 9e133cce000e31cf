package dorvivio.lotn.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import org.junit.jupiter.api.Test;

class QuickRejoinTest extends ServerTest {
    @Test
    void aPlayerWhoRejoinsBeforeTheQuitSaveIsWrittenKeepsTheCharacter() {
        character("Alice", "Aldric", false);
        run("quit");
        console.join("Alice", false);
        assertEquals("Aldric", profile().getCharacterName());
    }
}
