// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, Audience {
    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    boolean isFlying();

    void setWalkSpeed(float value);

    void setExp(float exp);

    void setLevel(int level);

    void setTotalExperience(int exp);

    void setHealthScaled(boolean scale);

    void setHealthScale(double scale);

    void setScoreboard(Scoreboard scoreboard);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void showEntity(Plugin plugin, Entity entity);

    void hideEntity(Plugin plugin, Entity entity);

    void updateInventory();
}
