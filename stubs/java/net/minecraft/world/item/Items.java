/* Host stand-in for Minecraft's Items (see README): only air, the item of empty stacks. */
package net.minecraft.world.item;

public final class Items {
    /** AIR. */
    public static final Item f_41852_ = new Item(new Item.Properties());

    private Items() {}
}
