/*
 * Shared logic for remotes that keep a list of picked device positions, packed to longs under
 * Selected, together with the dimension id of the level where they were last stored. Subclasses
 * decide which block entities count, what a device's network is, the message noun and the client
 * screen. Picking in onItemUseFirst and clearing in m_7203_ both rewrite the list through store.
 * holdsSelected is the server check that a player still reaches a device.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.network.ControllerGroupC2S;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A remote that remembers which devices of its kind you picked. Right-click a
 * device to pick it (again to unpick), Shift + right-click to pick every
 * device of that kind in its network. Right-click the air opens the set-up
 * screen for the whole selection; Shift + right-click the air clears it. The
 * selection lives in the item's NBT.
 */
public abstract class PickerRemoteItem extends Item {
	/** Block distance within which a held remote reaches its picked devices. */
	public static final double RANGE = 16.0 * 8;
	/** Most devices one remote can hold. */
	public static final int MAX = 1024;

	private static final String SELECTED = "Selected";
	private static final String DIMENSION = "Dimension";

	protected PickerRemoteItem(Properties properties) {
		super(properties);
	}

	/** The picked devices, empty if none / unset. */
	public static long[] selected(ItemStack stack) {
		var tag = stack.m_41783_();
		// Without a tag the result is a fresh empty array, so callers loop without a null check.
		return tag != null ? tag.m_128467_(SELECTED) : new long[0];
	}

	private static String dimension(ItemStack stack) {
		var tag = stack.m_41783_();
		return tag != null ? tag.m_128461_(DIMENSION) : "";
	}

	protected abstract boolean accepts(@Nullable BlockEntity entity);
	/** Plural device noun for messages ("lights", "speakers"). */
	protected abstract String noun();
	/** Every device in `pos`'s own network. */
	protected abstract List<BlockPos> network(Level level, BlockPos pos);
	/** Opens this remote's screen with the selection, client side. */
	protected abstract void open(List<BlockPos> selected);

	/** Whether the player holds a remote that has this device picked, in its dimension and within range. */
	public static boolean holdsSelected(ServerPlayer player, BlockPos pos) {
		// The distance test runs once, before any stack is read; RANGE 128 squared is 16384, so a
		// device 100 blocks away (10000) passes.
		if (player.m_20238_(Vec3.m_82512_(pos)) > RANGE * RANGE)
			return false;
		for (var hand : InteractionHand.values()) {
			ItemStack stack = player.m_21120_(hand);
			if (stack.m_41720_() instanceof PickerRemoteItem
					&& player.m_9236_().m_46472_().m_135782_().toString().equals(dimension(stack))) {
				long key = pos.m_121878_();
				for (long picked : selected(stack))
					if (picked == key)
						return true;
			}
		}
		return false;
	}

	private static void store(ItemStack stack, Set<Long> keys, Level level) {
		var tag = stack.m_41784_();
		// Keys are written in the set's iteration order, and the dimension is always overwritten
		// with the current level's.
		tag.m_128388_(SELECTED, keys.stream().mapToLong(Long::longValue).toArray());
		tag.m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		Level level = context.m_43725_();
		Player player = context.m_43723_();
		BlockEntity entity = level.m_7702_(context.m_8083_());

		if (player == null || !accepts(entity))
			return InteractionResult.PASS;
		// The client reports success without touching the tag; the server computes the new
		// selection and its message.
		if (level.f_46443_)
			return InteractionResult.SUCCESS;

		Set<Long> keys = new LinkedHashSet<>();
		// Existing picks are loaded only when they belong to this dimension; otherwise the
		// selection starts empty, and store then drops the old one.
		if (level.m_46472_().m_135782_().toString().equals(dimension(stack)))
			Arrays.stream(selected(stack)).forEach(keys::add);

		BlockPos pos = context.m_8083_().m_7949_();
		String message;

		if (player.m_6144_()) {
			String kind = ControllerGroupC2S.kindOf(entity);
			int added = 0;
			// Only network members that pass m_46749_ and share the clicked device's kind are
			// added. Duplicates fail keys.add and are not counted, and the loop stops once MAX is
			// held.
			for (BlockPos p : network(level, pos)) {
				if (keys.size() >= MAX)
					break;
				if (level.m_46749_(p) && kind != null && kind.equals(ControllerGroupC2S.kindOf(level.m_7702_(p)))
						&& keys.add(p.m_121878_()))
					added++;
			}
			// The clicked device is added last; if the network already contained it, this add
			// fails and is not counted twice; once MAX is held it is not added either. When kind is
			// null, it is the only device added.
			if (keys.size() < MAX && keys.add(pos.m_121878_()))
				added++;
			// For example, with 3 picks, one of them in a 5-device same-kind network that includes
			// the clicked device: added is 4, and the message reads "+4 <kind> (7 picked)".
			message = "+" + added + " " + (kind != null ? kind : noun()) + " (" + keys.size() + " picked)";
		} else if (keys.remove(pos.m_121878_()))
			message = "Removed (" + keys.size() + " picked)";
		else if (keys.size() < MAX) {
			keys.add(pos.m_121878_());
			message = "Added (" + keys.size() + " picked) - right-click the air to set them all up";
		} else
			message = "The remote holds " + MAX + " " + noun() + " at most";

		// The list is stored even when nothing changed, which also rewrites the dimension.
		store(stack, keys, level);
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.AQUA), true);
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		if (player.m_6144_()) {
			if (!level.f_46443_) {
				store(stack, new LinkedHashSet<>(), level);
				player.m_5661_(Component.m_237113_("Selection cleared")
						.m_130940_(ChatFormatting.GRAY), true);
			}
			return InteractionResultHolder.m_19092_(stack, level.f_46443_);
		}

		if (level.f_46443_) {
			List<BlockPos> targets = new ArrayList<>();
			// A selection saved in another dimension opens the screen with no targets.
			if (level.m_46472_().m_135782_().toString().equals(dimension(stack)))
				for (long key : selected(stack))
					targets.add(BlockPos.m_122022_(key));
			open(targets);
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		int count = selected(stack).length;
		tooltip.add(Component.m_237113_(count == 0 ? "No " + noun() + " picked" : count + " " + noun() + " picked")
				.m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237113_("Right-click: pick / unpick").m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.m_237113_("Shift + right-click: all of that kind in its network")
				.m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.m_237113_("Right-click air: set up all picked · Shift: clear")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}
}
