/*
 * A head-slot item: m_40402_ names EquipmentSlot.HEAD, and a right-click is handed to the
 * Equipable helper m_269277_ with this item. Apart from its tooltip, it adds no behaviour of its
 * own.
 */
package de.zennolor.voicespeakers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Goggles worn in the head slot; wearing them outlines what is selected in
 * the Controller.
 */
public class GogglesItem extends Item implements Equipable {
	public GogglesItem(Properties properties) {
		super(properties);
	}

	@Override
	public EquipmentSlot m_40402_() {
		return EquipmentSlot.HEAD;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		// The whole right-click, result included, comes from m_269277_; nothing here inspects the
		// stack or the level.
		return m_269277_(this, level, player, hand);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// This is a single fixed line; nothing is read from the stack, so every pair of goggles
		// shows the same tooltip.
		tooltip.add(Component.m_237113_("Wear it: outlines what you select in the Controller")
				.m_130940_(ChatFormatting.GRAY));
	}
}
