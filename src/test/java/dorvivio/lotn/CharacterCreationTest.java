/*
 * Checks naming from end to end: a new player opens /lotn, clicks slot 13 of the setup menu and
 * types the character name in chat.
 */
package dorvivio.lotn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CharacterCreationTest extends ServerTest {
    @Test
    void aLockedPlayerNamesTheCharacterThroughTheSetupMenuAndChat() {
        console.join("Alice", false);
        run("/lotn", "click 13", "chat Aldric");
        assertTold("Welcome, Aldric");
        assertEquals("Aldric", profile().getCharacterName());
    }
}
