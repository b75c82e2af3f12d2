/* Host stand-in for Minecraft's ClipContext (see README): a ray cast segment and which block shapes it tests. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    /** getFrom. */
    public Vec3 m_45702_() {
        return from;
    }

    /** getTo. */
    public Vec3 m_45693_() {
        return to;
    }

    /** getBlockShape. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60808_(level, pos);
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** The host has no fluids, so every kind ignores them. */
    public enum Fluid {
        NONE
    }
}
