// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
