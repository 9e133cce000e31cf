/*
 * Immutable record of one caught fish: its type id and display name, its FishRarity, its measured
 * weight and length, its sell price and the name of the material used to represent it. All values
 * are fixed at construction and only read back through getters.
 */
package dorvivio.lotn.fishing;

public final class CaughtFish {

    private final String typeId;
    private final String displayName;
    private final FishRarity rarity;
    private final double weight;
    private final double length;
    /**
     * Stored as passed, not recomputed from rarity's price multiplier when read, so later rarity
     * changes do not affect it.
     */
    private final double sellPrice;
    /**
     * Kept as a plain string rather than a Bukkit Material, so whether it names a real material is
     * left to whoever resolves it.
     */
    private final String materialName;

    /**
     * No argument is validated, so null strings, a null rarity or negative measurements are
     * accepted.
     */
    public CaughtFish(String typeId,
                      String displayName,
                      FishRarity rarity,
                      double weight,
                      double length,
                      double sellPrice,
                      String materialName) {
        this.typeId = typeId;
        this.displayName = displayName;
        this.rarity = rarity;
        this.weight = weight;
        this.length = length;
        this.sellPrice = sellPrice;
        this.materialName = materialName;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FishRarity getRarity() {
        return rarity;
    }

    public double getWeight() {
        return weight;
    }

    public double getLength() {
        return length;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public String getMaterialName() {
        return materialName;
    }
}
