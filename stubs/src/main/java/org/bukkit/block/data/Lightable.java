// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();

    void setLit(boolean lit);
}
