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
    String getDisplayName();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    boolean isFlying();

    void setFlying(boolean value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    void setTotalExperience(int exp);

    void giveExp(int amount);

    boolean isHealthScaled();

    void setHealthScaled(boolean scale);

    double getHealthScale();

    void setHealthScale(double scale);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void showEntity(Plugin plugin, Entity entity);

    void hideEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void updateInventory();
}
