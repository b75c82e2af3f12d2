/* Host stand-in for Minecraft's Inventory (see README): 36 main slots (0-8 hotbar), 4 armour, 1 off hand. */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final ItemStack[] items = new ItemStack[36];
    public final ItemStack[] armor = new ItemStack[4];
    public final ItemStack[] offhand = new ItemStack[1];
    /** The selected hotbar slot. */
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.f_41583_);
        Arrays.fill(armor, ItemStack.f_41583_);
        Arrays.fill(offhand, ItemStack.f_41583_);
    }

    /** getItem(slot): 0-35 main, 36-39 armour, 40 off hand. */
    public ItemStack m_8020_(int slot) {
        if (slot < 36) return items[slot];
        if (slot < 40) return armor[slot - 36];
        return offhand[slot - 40];
    }

    /** setItem(slot, stack). */
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 36) items[slot] = stack;
        else if (slot < 40) armor[slot - 36] = stack;
        else offhand[slot - 40] = stack;
    }

    /** getSelected. */
    public ItemStack m_36056_() {
        return items[selected];
    }
}
