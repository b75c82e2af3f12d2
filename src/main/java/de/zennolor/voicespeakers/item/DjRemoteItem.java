/*
 * Pairs a remote with one Light Controller and checks, on the server, whether a player can still
 * use it. A sneaking use on a LightControllerBlockEntity writes the block position, packed to a
 * long, and the level's dimension id into the stack's tag. pairedTo unpacks the position, and
 * holdsPairedTo combines it with the stored dimension and a distance test. A plain right-click
 * only opens the client menu.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.client.RemoteClient;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public class DjRemoteItem extends Item {
	/** Block distance from the paired controller within which the remote works. */
	public static final double RANGE = 16.0 * 16;

	private static final String PAIRED = "Paired";
	private static final String DIMENSION = "Dimension";

	public DjRemoteItem(Properties properties) {
		super(properties);
	}

	/** The paired Light Controller, or null if unpaired. */
	@Nullable
	public static BlockPos pairedTo(ItemStack stack) {
		var tag = stack.m_41783_();
		return tag != null && tag.m_128441_(PAIRED) ? BlockPos.m_122022_(tag.m_128454_(PAIRED)) : null;
	}

	/** Whether the player holds a remote paired to this controller, in its dimension and within range. */
	public static boolean holdsPairedTo(ServerPlayer player, BlockPos pos) {
		// Both hands are checked and the first match wins; one stack must match the position, the
		// dimension string and the range together.
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = player.m_21120_(hand);

			if (stack.m_41720_() instanceof DjRemoteItem && pos.equals(pairedTo(stack))
					&& player.m_9236_().m_46472_().m_135782_().toString()
					.equals(stack.m_41784_().m_128461_(DIMENSION))
					&& player.m_20238_(Vec3.m_82512_(pos)) <= RANGE * RANGE)
				return true;
		}
		return false;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Player player = context.m_43723_();

		// Only a sneaking use on a Light Controller pairs; every other use returns PASS.
		if (player != null && player.m_6144_()
				&& context.m_43725_().m_7702_(context.m_8083_()) instanceof LightControllerBlockEntity) {
			// The tag is written on the server only, and pairing again overwrites both keys, so a
			// remote holds one controller at a time.
			if (!context.m_43725_().f_46443_) {
				var tag = context.m_43722_().m_41784_();
				tag.m_128356_(PAIRED, context.m_8083_().m_121878_());
				tag.m_128359_(DIMENSION, context.m_43725_().m_46472_().m_135782_().toString());
				player.m_5661_(Component.m_237113_("DJ Remote paired with this Light Controller")
						.m_130940_(ChatFormatting.AQUA), true);
			}
			// Both sides get a result built from f_46443_, so the click counts as handled on each.
			return InteractionResult.m_19078_(context.m_43725_().f_46443_);
		}
		return InteractionResult.PASS;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		// The menu opens only when f_46443_ is set, and DistExecutor keeps the RemoteClient call
		// to the client distribution.
		if (level.f_46443_)
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteClient.openMenu(stack));
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		BlockPos pos = pairedTo(stack);

		tooltip.add(Component.m_237113_(pos == null ? "Not paired - Shift + right-click a Light Controller"
				: "Paired: " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_())
				.m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237113_("Right-click: keys and HUD").m_130940_(ChatFormatting.DARK_GRAY));
	}
}
