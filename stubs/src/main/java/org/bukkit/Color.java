// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit;

public final class Color {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    /**
     * No range check is made here, while Bukkit's Color throws IllegalArgumentException for
     * components outside 0 to 255.
     */
    private Color(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }
}
