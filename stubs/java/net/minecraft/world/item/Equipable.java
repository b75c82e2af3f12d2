/* Host stand-in for Minecraft's Equipable (see README): an item worn in an equipment slot. */
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    /** getEquipmentSlot. */
    EquipmentSlot m_40402_();

    /** swapWithEquipmentSlot: puts the held stack on, handing back what was worn. */
    default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = m_40402_();
        ItemStack worn = player.m_6844_(slot);
        if (ItemStack.m_41728_(held, worn)) return InteractionResultHolder.m_19100_(held);
        ItemStack back = worn.m_41619_() ? held : takeAll(worn);
        player.m_8061_(slot, takeAll(held));
        return InteractionResultHolder.m_19092_(back, level.f_46443_);
    }

    /** copyAndClear. */
    private static ItemStack takeAll(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        stack.m_41764_(0);
        return copy;
    }
}
