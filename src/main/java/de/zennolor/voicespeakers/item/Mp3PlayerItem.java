/*
 * The item side of the MP3 player. An optional name kept under the Engraved tag changes the
 * display name and the tooltip. The tooltip also summarises the Mp3Settings read from the same
 * stack. A right-click only opens the settings screen on the client, passing the hand that was
 * used.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The pocket MP3 player. Its settings live in the stack's NBT (see
 * {@link Mp3Settings}); right-click opens the settings screen.
 */
public class Mp3PlayerItem extends Item {
	private static final String ENGRAVED = "Engraved";

	public Mp3PlayerItem(Properties properties) {
		super(properties);
	}

	/** The name engraved on this player, or null if none. */
	@Nullable
	public static String engraving(ItemStack stack) {
		var tag = stack.m_41783_();
		// This returns null rather than an empty string when the key is absent, so the methods
		// below can tell an unengraved player apart.
		return tag != null && tag.m_128441_(ENGRAVED) ? tag.m_128461_(ENGRAVED) : null;
	}

	public static void engrave(ItemStack stack, String name) {
		stack.m_41784_().m_128359_(ENGRAVED, name);
	}

	@Override
	public Component m_7626_(ItemStack stack) {
		String engraved = engraving(stack);
		// With an engraving, the name becomes a translatable component keyed by m_5671_ plus
		// ".engraved", with the engraved text as its only argument.
		return engraved == null ? super.m_7626_(stack)
				: Component.m_237110_(m_5671_(stack) + ".engraved", new Object[]{engraved});
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		if (level.f_46443_)
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openMp3Screen(hand));
		return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		String engraved = engraving(stack);
		if (engraved != null)
			tooltip.add(Component.m_237113_("Engraved: " + engraved)
					.m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));

		Mp3Settings settings = Mp3Settings.read(stack);
		// A switched-off player shows only "Off"; the early return skips the mode, channel and
		// usage lines.
		if (!settings.on()) {
			tooltip.add(Component.m_237113_("Off").m_130940_(ChatFormatting.GRAY));
			return;
		}
		// The range appears only in speaker mode, for example "Speaker (8 blocks) - 70%";
		// headphones show just "Headphones - 70%".
		String mode = settings.headphones() ? "Headphones" : "Speaker (" + settings.range() + " blocks)";
		tooltip.add(Component.m_237113_(mode + " - " + settings.volume() + "%").m_130940_(ChatFormatting.GRAY));
		// An enabled but empty channel is not listed.
		if (settings.channelEnabled() && !settings.channel().isEmpty())
			tooltip.add(Component.m_237113_("Channel: " + settings.channel()).m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237113_("Plays while in your hotbar - right-click for settings")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}
}
