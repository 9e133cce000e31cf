// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Permission {
    // Default of a node no plugin declares: operators only.
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        // Lower-cases the name and child keys, unlike Bukkit's Permission, which keeps them as
        // given.
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) children.forEach((k, v) -> this.children.put(k.toLowerCase(Locale.ROOT), v));
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
