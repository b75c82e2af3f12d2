/* Host stand-in for Minecraft's Blocks (see README): air, plus stone and the redstone block for tests to build with. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /** AIR. */
    public static final Block f_50016_ = new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_().air());
    /** STONE. */
    public static final Block f_50069_ = new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.STONE).m_60913_(1.5f, 6f));
    /** REDSTONE_BLOCK (not a redstone conductor, as in the game). */
    public static final Block f_50330_ = new PoweredBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.FIRE).m_60913_(5f, 6f).notConductor());

    private Blocks() {}
}
