// Stand-in for the Paper server: the host's part. The console: operator with every permission.
package paperstub;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

public final class StubConsoleSender implements ConsoleCommandSender {
    private final List<String> messages = new ArrayList<>();

    // Prints without colour codes and keeps the line for tests.
    @Override
    public synchronized void sendMessage(String message) {
        String plain = message.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
        messages.add(plain);
        System.out.println("[console] " + plain);
    }

    // Everything sent so far (colour codes removed).
    public synchronized List<String> getMessages() { return List.copyOf(messages); }

    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
}
