package dorvivio.lotn.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dorvivio.lotn.ServerTest;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import org.junit.jupiter.api.Test;

class QuickRejoinTest extends ServerTest {
    @Test
    void aPlayerWhoRejoinsBeforeTheQuitSaveIsWrittenKeepsTheCharacter() throws Exception {
        character("Alice", "Aldric", false);
        // The profile files are written by ProfileManager's one save thread, which raced the rejoin:
        // a task holding that thread until the rejoin is done keeps the quit save unwritten till then.
        CompletableFuture<Void> rejoined = new CompletableFuture<>();
        Field saveThread = ProfileManager.class.getDeclaredField("saveExecutor");
        saveThread.setAccessible(true);
        ((Executor) saveThread.get(plugin.getProfileManager())).execute(rejoined::join);
        run("quit");
        console.join("Alice", false);
        String name = profile().getCharacterName();
        rejoined.complete(null);
        assertEquals("Aldric", name);
    }
}
