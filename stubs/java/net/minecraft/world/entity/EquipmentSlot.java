/* Host stand-in for Minecraft's EquipmentSlot (see README): the two hands and the four armour slots. */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(-1),
    OFFHAND(-1),
    HEAD(3);

    private final int armorIndex;

    EquipmentSlot(int armorIndex) {
        this.armorIndex = armorIndex;
    }

    /** Host: the index in the armour list (-1 for the hands). */
    public int armorIndex() {
        return armorIndex;
    }
}
