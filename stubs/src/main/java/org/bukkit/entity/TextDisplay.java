// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }

    String getText();

    void setText(String text);

    int getLineWidth();

    void setLineWidth(int width);

    Color getBackgroundColor();

    void setBackgroundColor(Color color);

    boolean isShadowed();

    void setShadowed(boolean shadow);

    boolean isSeeThrough();

    void setSeeThrough(boolean seeThrough);

    boolean isDefaultBackground();

    void setDefaultBackground(boolean defaultBackground);

    TextAlignment getAlignment();

    void setAlignment(TextAlignment alignment);
}
