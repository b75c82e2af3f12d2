/* Host stand-in for Minecraft's LivingEntity (see README): the items in hands and equipment slots. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Hand accessors map MAIN_HAND to MAINHAND and OFF_HAND to OFFHAND, then delegate to the abstract
 * slot getter and setter that subclasses supply.
 */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }

    /** getItemBySlot. */
    public abstract ItemStack m_6844_(EquipmentSlot slot);

    /** setItemSlot. */
    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }
}
