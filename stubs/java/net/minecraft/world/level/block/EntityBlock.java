/* Host stand-in for Minecraft's EntityBlock (see README): a block that has a block entity. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface EntityBlock {
    /** newBlockEntity. */
    @Nullable
    BlockEntity m_142194_(BlockPos pos, BlockState state);
}
