package dorvivio.lotn.mobs;

import dorvivio.lotn.ServerTest;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Comparator;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import paperstub.StubMobs;

/** ServerTest for the mob, hologram, combat and effect tests: YAML set in the data folder, spawned mobs. */
public abstract class MobServerTest extends ServerTest {
    /** mobs.yml: zombies stay vanilla (20 health). */
    protected static final String PLAIN_ZOMBIES = "families: {undead: {enabled: false}}\n";
    /** combat.yml: no critical hits, dodges or ambient effects, so a hit does what the weapon does. */
    protected static final String CALM = "critical: {base-chance: 0}\ncombat-effects: {mob-dodge: {enabled: false}}\nambient-effects: {enabled: false}\n";

    /**
     * Replaces top-level keys in data-folder files, given as file, snippet, file, snippet ..., then
     * reloads once as the console.
     */
    protected void yaml(String... fileAndSnippet) {
        for (int i = 0; i < fileAndSnippet.length; i += 2) {
            File target = dir.resolve("plugins/LotN/" + fileAndSnippet[i]).toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(target);
            YamlConfiguration changes = YamlConfiguration.loadConfiguration(new StringReader(fileAndSnippet[i + 1]));
            for (String key : changes.getKeys(false)) {
                config.set(key, changes.get(key));
            }
            try {
                config.save(target);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        run("console lotn reload");
    }

    /** Spawns a mob two blocks ahead of the current player with the console's verb (reason NATURAL). */
    protected LivingEntity spawn(String type) {
        run("spawn " + type);
        return (LivingEntity) console.world.getEntities().stream().filter(e -> e.getType().name().equals(type))
                .max(Comparator.comparingInt(Entity::getEntityId)).orElseThrow();
    }

    /** Spawns a mob at the location as the host does for the reason: added to the world, then CreatureSpawnEvent. */
    protected LivingEntity spawn(EntityType type, Location at, CreatureSpawnEvent.SpawnReason reason) {
        LivingEntity mob = (LivingEntity) StubMobs.create(type, at);
        console.world.add(mob);
        plugin.getServer().getPluginManager().callEvent(new CreatureSpawnEvent(mob, reason));
        return mob;
    }

    /** The current player hits the mob with the held item until it dies. */
    protected void kill(LivingEntity mob) {
        for (int i = 0; i < 40 && !mob.isDead(); i++) {
            run("attack " + mob.getEntityId());
        }
    }

    /** A spot the given number of blocks ahead of the current player. */
    protected Location ahead(double blocks) {
        Location at = console.player.getLocation();
        return at.add(at.getDirection().setY(0).multiply(blocks));
    }

    protected MobScalingService mobs() {
        return plugin.getMobScalingService();
    }
}
