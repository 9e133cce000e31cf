// Stand-in for the Paper server: a block's state. Crops carry an age, fluids a level, furnaces and
// campfires a lit flag; the console writes a state as MATERIAL[key=value].
package paperstub;

import java.util.Locale;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.Campfire;

/**
 * The class does not override equals, so two states with the same material and values compare
 * unequal here, unlike the real BlockData, which compares states.
 */
public class StubBlockData implements BlockData {
    private static final Set<Material> LIGHTABLE = Set.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
            Material.REDSTONE_TORCH, Material.REDSTONE_WALL_TORCH);
    private final Material material;

    StubBlockData(Material material) {
        this.material = material;
    }

    public static StubBlockData of(Material material) {
        return switch (material) {
            case WHEAT, CARROTS, POTATOES -> new Crop(material, 7);
            case BEETROOTS, NETHER_WART -> new Crop(material, 3);
            case WATER, LAVA -> new Fluid(material);
            case CAMPFIRE, SOUL_CAMPFIRE -> new Fire(material);
            // Redstone torches start unlit here, as the Lit default is false, whereas on the real
            // server their default state is lit.
            default -> LIGHTABLE.contains(material) ? new Lit(material) : new StubBlockData(material);
        };
    }

    /** "WHEAT[age=7]", "WATER[level=2]", "FURNACE[lit=true]" or a plain material name. */
    public static StubBlockData parse(String text) {
        int open = text.indexOf('[');
        Material material = Material.valueOf((open < 0 ? text : text.substring(0, open)).toUpperCase(Locale.ROOT));
        StubBlockData data = of(material);
        if (open >= 0) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                switch (kv[0].trim()) {
                    case "age" -> ((Ageable) data).setAge(Integer.parseInt(kv[1].trim()));
                    case "level" -> ((Levelled) data).setLevel(Integer.parseInt(kv[1].trim()));
                    case "lit" -> ((Lightable) data).setLit(Boolean.parseBoolean(kv[1].trim()));
                    default -> throw new IllegalArgumentException("Unknown block state " + kv[0]);
                }
            }
        }
        return data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StubBlockData clone() {
        try {
            return (StubBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static final class Crop extends StubBlockData implements Ageable {
        private final int maximum;
        private int age;

        Crop(Material material, int maximum) {
            super(material);
            this.maximum = maximum;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximum) {
                throw new IllegalArgumentException("age must be between 0 and " + maximum);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximum;
        }
    }

    static final class Fluid extends StubBlockData implements Levelled {
        private int level;

        Fluid(Material material) {
            super(material);
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > 15) {
                throw new IllegalArgumentException("level must be between 0 and 15");
            }
            this.level = level;
        }
    }

    static class Lit extends StubBlockData implements Lightable {
        private boolean lit;

        Lit(Material material) {
            super(material);
        }

        @Override
        public boolean isLit() {
            return lit;
        }

        @Override
        public void setLit(boolean lit) {
            this.lit = lit;
        }
    }

    static final class Fire extends Lit implements Campfire {
        Fire(Material material) {
            super(material);
            setLit(true);
        }
    }
}
