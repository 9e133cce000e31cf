// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }

    String getText();

    void setText(String text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);

    void setAlignment(TextAlignment alignment);
}
