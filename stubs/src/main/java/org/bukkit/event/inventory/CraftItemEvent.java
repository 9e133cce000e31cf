// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

// A click that takes the crafting result (raw slot 0). Shares InventoryClickEvent's handler list,
// as in Bukkit.
public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view) {
        super(view, 0, InventoryAction.PICKUP_ALL);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
