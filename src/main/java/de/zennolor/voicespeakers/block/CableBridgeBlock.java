/*
 * A plain block that, on the server only, marks the level's controller network dirty when it
 * appears or disappears. Both hooks run the parent logic first and skip client levels.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Marks the controller network dirty when placed or removed. */
public class CableBridgeBlock extends Block {

    public CableBridgeBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // Swapping one state of this block for another of the same block is ignored; only a fresh
        // placement counts.
        if (level instanceof ServerLevel sl && !old.m_60713_(this)) ControllerNetwork.markDirty(sl);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState next, boolean moved) {
        super.m_6810_(state, level, pos, next, moved);
        // Likewise a removal counts only when the new state belongs to a different block.
        if (level instanceof ServerLevel sl && !next.m_60713_(this)) ControllerNetwork.markDirty(sl);
    }
}
