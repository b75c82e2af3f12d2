/*
 * A tool that opens the wrench screen for a clicked party light; as a BlockTool, it also makes
 * BlockTool.held report true while it is in a hand.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public class WrenchItem extends Item implements BlockTool {
	public WrenchItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		Level level = context.m_43725_();

		// The test is on the block at the clicked position, not on its block entity, so any
		// PartyLightBlock qualifies.
		if (level.m_8055_(context.m_8083_()).m_60734_() instanceof PartyLightBlock) {
			if (level.f_46443_)
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> ClientHooks.openWrenchScreen(context.m_8083_()));
			// Client and server both get a result from f_46443_, which consumes the click; the
			// server changes nothing itself, and other blocks get PASS.
			return InteractionResult.m_19078_(level.f_46443_);
		}
		return InteractionResult.PASS;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237113_("Right-click a light: turn it").m_130940_(ChatFormatting.GRAY));
	}
}
