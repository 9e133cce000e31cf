// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
