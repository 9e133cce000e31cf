// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
