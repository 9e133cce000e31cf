// Stand-in for the Paper server API: only what LotN calls.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Sound;

/** Names a registry; the stand-in's registries are the enums whose constants they hold. */
public interface RegistryKey<T> {
    RegistryKey<Sound> SOUND_EVENT = () -> Sound.class;

    Class<? extends Keyed> valueType();
}
