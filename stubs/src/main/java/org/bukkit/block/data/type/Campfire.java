// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Lightable;

public interface Campfire extends Lightable {
}
