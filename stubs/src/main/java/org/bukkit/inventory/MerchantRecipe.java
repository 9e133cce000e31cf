// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;
    private boolean experienceReward;
    private int villagerExperience;
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        ingredients.forEach(item -> copy.add(item.clone()));
        return copy;
    }

    public void setIngredients(List<ItemStack> ingredients) {
        this.ingredients.clear();
        ingredients.forEach(item -> this.ingredients.add(item.clone()));
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }
}
