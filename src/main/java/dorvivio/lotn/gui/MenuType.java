/*
 * Lists the menu screens, from the main menu through fast-travel confirmation.
 */
package dorvivio.lotn.gui;

public enum MenuType {
    MAIN,
    STATS,
    SKILL_CATEGORIES,
    SKILL_SUBCATEGORIES,
    SKILL_TREE,
    ENCHANTS,
    FISH_SHOP,
    FAST_TRAVEL,
    FAST_TRAVEL_CONFIRM
}
