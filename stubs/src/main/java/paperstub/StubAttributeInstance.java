// Stand-in for the Paper server: an attribute's base value and modifiers.
package paperstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public final class StubAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public StubAttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.defaultValue = base;
        this.base = base;
    }

    @Override
    public double getBaseValue() {
        return base;
    }

    @Override
    public void setBaseValue(double value) {
        base = value;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return List.copyOf(modifiers);
    }

    /** As on the real server, a second modifier with the same key is refused. */
    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.stream().anyMatch(m -> m.getKey().equals(modifier.getKey()))) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.add(modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(m -> m.getKey().equals(modifier.getKey()));
    }

    /** Base plus flat amounts, scaled by the summed scalars, then by each multiplier. */
    @Override
    public double getValue() {
        double value = base;
        double scalar = 1;
        double product = 1;
        for (AttributeModifier m : modifiers) {
            switch (m.getOperation()) {
                case ADD_NUMBER -> value += m.getAmount();
                case ADD_SCALAR -> scalar += m.getAmount();
                case MULTIPLY_SCALAR_1 -> product *= 1 + m.getAmount();
            }
        }
        // The result is not clamped here, unlike the real server, which keeps an attribute's value
        // within the attribute's allowed range.
        return value * scalar * product;
    }
}
