/* Host stand-in for Minecraft's MultifaceBlock (see README): a block with a flag per face it is attached to. */
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public abstract class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Map.of(
        Direction.NORTH, BlockStateProperties.f_61368_, Direction.EAST, BlockStateProperties.f_61369_,
        Direction.SOUTH, BlockStateProperties.f_61370_, Direction.WEST, BlockStateProperties.f_61371_,
        Direction.UP, BlockStateProperties.f_61366_, Direction.DOWN, BlockStateProperties.f_61367_));

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = m_49966_();
        for (BooleanProperty p : FACES.values()) if (state.m_61138_(p)) state = state.m_61124_(p, false);
        m_49959_(state);
    }

    /** getSpreader. */
    public abstract MultifaceSpreader m_213612_();

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) builder.m_61104_(FACES.get(d));
    }

    /** hasFace. */
    public static boolean m_153900_(BlockState state, Direction dir) {
        BooleanProperty p = FACES.get(dir);
        return state.m_61138_(p) && state.m_61143_(p);
    }

    /** getStateForPlacement: the first looked-at direction with a face that can attach. */
    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockGetter level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState current = level.m_8055_(pos);
        for (Direction dir : context.m_6232_()) {
            if (m_153900_(current, dir) && current.m_60713_(this)) continue;
            BlockPos support = pos.m_121945_(dir);
            if (!canAttachTo(level, dir, support, level.m_8055_(support))) continue;
            BlockState base = current.m_60713_(this) ? current : m_49966_();
            return base.m_61124_(FACES.get(dir), true);
        }
        return null;
    }

    /** updateShape: loses a face whose support went away; nothing left means air. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (!hasAnyFace(state)) return Blocks.f_50016_.m_49966_();
        if (m_153900_(state, dir) && !canAttachTo(level, dir, neighborPos, neighbor)) {
            BlockState next = state.m_61124_(FACES.get(dir), false);
            return hasAnyFace(next) ? next : Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    /** canSurvive: every face has its support, and there is at least one face. */
    @Override
    public boolean m_7898_(BlockState state, BlockGetter level, BlockPos pos) {
        boolean any = false;
        for (Direction d : Direction.values()) {
            if (!m_153900_(state, d)) continue;
            BlockPos support = pos.m_121945_(d);
            if (!canAttachTo(level, d, support, level.m_8055_(support))) return false;
            any = true;
        }
        return any;
    }

    /** canBeReplaced: another face can still be added. */
    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        for (Direction d : Direction.values()) if (!m_153900_(state, d)) return true;
        return false;
    }

    private static boolean hasAnyFace(BlockState state) {
        for (Direction d : Direction.values()) if (m_153900_(state, d)) return true;
        return false;
    }

    private static boolean canAttachTo(BlockGetter level, Direction dir, BlockPos supportPos, BlockState support) {
        // Only the collision shape of the support is checked here, unlike the game, which also
        // accepts a side that its block support shape covers in full.
        return isFaceFull(support.m_60812_(level, supportPos), dir.m_122424_());
    }
}
