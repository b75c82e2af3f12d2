/*
 * A picker remote for PartyLightBlockEntity devices: it accepts only party lights, and a light's
 * network is the light list of the controller it is bound to. Opening passes the picked positions
 * to ClientHooks.openLightRemote on the client.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public class LightRemoteItem extends PickerRemoteItem {
	public LightRemoteItem(Properties properties) {
		super(properties);
	}

	@Override protected boolean accepts(@Nullable BlockEntity entity) { return entity instanceof PartyLightBlockEntity; }
	@Override protected String noun() { return "lights"; }

	@Override
	protected List<BlockPos> network(Level level, BlockPos pos) {
		// current binding, if it still points at a light controller
		if (level.m_7702_(pos) instanceof PartyLightBlockEntity light
				&& light.getLightController() != null && level.m_46749_(light.getLightController())
				&& level.m_7702_(light.getLightController()) instanceof LightControllerBlockEntity lc)
			return lc.getLights();
		return List.of();
	}

	@Override
	protected void open(List<BlockPos> targets) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openLightRemote(targets));
	}
}
