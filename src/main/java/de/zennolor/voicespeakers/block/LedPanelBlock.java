/*
 * Extends the party light with four join flags, one per side of the panel's face. In plugs, after
 * the parent's own state update, each side is turned from model space to world space by the
 * panel's facing. The neighbour on that side is then checked, and the side joins only when that
 * neighbour is another panel with the same facing. joins reads the flags back for any state.
 */
package de.zennolor.voicespeakers.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A light panel that records on which of its four sides a panel facing the same way joins it. */
public class LedPanelBlock extends PartyLightBlock {

    /**
     * plugs pairs JOIN[i] with SIDES[i], so the index order here must match that array.
     */
    public static final BooleanProperty[] JOIN = {
            BooleanProperty.m_61465_("join_xp"), BooleanProperty.m_61465_("join_xn"),
            BooleanProperty.m_61465_("join_yp"), BooleanProperty.m_61465_("join_yn")};

    public LedPanelBlock(LightType type, BlockBehaviour.Properties p) {
        super(type, p);
        BlockState base = m_49966_();
        // Every join flag starts false in the default state.
        for (BooleanProperty join : JOIN) base = base.m_61124_(join, false);
        m_49959_(base);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        for (BooleanProperty join : JOIN) builder.m_61104_(join);
    }

    /** Sets a join flag for each side whose neighbour is a panel facing the same way. */
    @Override
    public BlockState plugs(BlockState state, BlockGetter level, BlockPos pos) {
        state = super.plugs(state, level, pos);
        Direction facing = state.m_61143_(FACING);
        for (int i = 0; i < SIDES.length; i++) {
            BlockState other = level.m_8055_(pos.m_121945_(LightType.modelToWorld(SIDES[i], facing)));
            // A panel facing another way, or any other block, leaves the side unjoined.
            boolean join = other.m_60734_() instanceof LedPanelBlock && other.m_61143_(FACING) == facing;
            state = state.m_61124_(JOIN[i], join);
        }
        return state;
    }

    /** The join flags in {@link #JOIN} order; all false for other blocks. */
    public static boolean[] joins(BlockState state) {
        // Always four entries, in JOIN order.
        boolean[] out = new boolean[4];
        if (state.m_60734_() instanceof LedPanelBlock) {
            for (int i = 0; i < 4; i++) out[i] = state.m_61143_(JOIN[i]);
        }
        return out;
    }
}
