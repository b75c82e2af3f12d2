/*
 * Marks tool items; held reports whether the item in the given hand implements this interface.
 */
package de.zennolor.voicespeakers.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public interface BlockTool {
	static boolean held(Player player, InteractionHand hand) {
		return player.m_21120_(hand).m_41720_() instanceof BlockTool;
	}
}
