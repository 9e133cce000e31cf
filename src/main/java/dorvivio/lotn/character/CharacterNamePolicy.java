/*
 * Checks a proposed character name and returns the cleaned-up name with a pass or fail message.
 * The constructor clamps and cleans its settings once. validate then checks length, allowed
 * characters, the blacklist and finally the caller's uniqueness test, in that order, and stops at
 * the first failure.
 */
package dorvivio.lotn.character;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class CharacterNamePolicy {
    private final int minimumLength;
    private final int maximumLength;
    private final Pattern allowed;
    private final List<String> blacklist;

    public CharacterNamePolicy(int minimumLength, int maximumLength, String allowedPattern, List<String> blacklist) {
        // The minimum is at least 1 and the maximum is never below it, so (0, -5) gives a range of
        // 1..1.
        this.minimumLength = Math.max(1, minimumLength);
        this.maximumLength = Math.max(this.minimumLength, maximumLength);
        Pattern compiled;
        try {
            // A null, blank or invalid pattern falls back to the default, which requires a leading
            // ASCII letter.
            compiled = Pattern.compile(allowedPattern == null || allowedPattern.isBlank()
                    ? "[A-Za-z][A-Za-z0-9 _'\\-]*" : allowedPattern);
        } catch (PatternSyntaxException ignored) {
            compiled = Pattern.compile("[A-Za-z][A-Za-z0-9 _'\\-]*");
        }
        this.allowed = compiled;
        // Null and blank entries are dropped because an empty entry is contained in every name.
        // Locale.ROOT keeps lowercasing independent of the server locale.
        this.blacklist = blacklist == null ? List.of() : blacklist.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .toList();
    }

    public Validation validate(String input, Predicate<String> uniquenessCheck) {
        // Whitespace is trimmed and each run is collapsed to one space before the length checks,
        // so "  Ana   Lee " becomes "Ana Lee" (7 characters). A null input becomes "" and fails
        // the minimum, which is at least 1.
        String name = input == null ? "" : input.trim().replaceAll("\\s+", " ");
        if (name.length() < minimumLength) {
            return new Validation(false, name, "Name must contain at least " + minimumLength + " characters.");
        }
        if (name.length() > maximumLength) {
            return new Validation(false, name, "Name may contain at most " + maximumLength + " characters.");
        }
        if (!allowed.matcher(name).matches()) {
            return new Validation(false, name, "That name contains unsupported characters.");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // This is a substring test, so the entry "bad" also rejects "Badger".
        if (blacklist.stream().anyMatch(lower::contains)) {
            return new Validation(false, name, "That name is not allowed.");
        }
        // A true result means the name is taken. It receives the normalized name and runs only for
        // names that passed every other check.
        if (uniquenessCheck != null && uniquenessCheck.test(name)) {
            return new Validation(false, name, "That character name is already in use.");
        }
        return new Validation(true, name, "");
    }

    public record Validation(boolean valid, String normalizedName, String message) {
    }
}
