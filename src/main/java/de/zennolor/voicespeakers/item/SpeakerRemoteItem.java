/*
 * A picker remote for SpeakerBlockEntity devices. A speaker's network is the speaker list of the
 * controller that ControllerNetwork finds for it, and opening passes the picks to
 * ClientHooks.openSpeakerRemote.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public class SpeakerRemoteItem extends PickerRemoteItem {
	public SpeakerRemoteItem(Properties properties) {
		super(properties);
	}

	@Override protected boolean accepts(@Nullable BlockEntity entity) { return entity instanceof SpeakerBlockEntity; }
	@Override protected String noun() { return "speakers"; }

	@Override
	protected List<BlockPos> network(Level level, BlockPos pos) {
		// The lookup needs a ServerLevel. On any other level, or when no ControllerBlockEntity
		// stands at the found position, the network is empty, and Shift-picking adds only the
		// clicked speaker.
		BlockPos controller = level instanceof ServerLevel serverLevel
				? ControllerNetwork.controllerOf(serverLevel, pos) : null;
		return controller != null && level.m_7702_(controller) instanceof ControllerBlockEntity be
				? be.getSpeakers() : List.of();
	}

	@Override
	protected void open(List<BlockPos> targets) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openSpeakerRemote(targets));
	}
}
