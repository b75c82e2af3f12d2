/*
 * A redstone block whose output comes from two sources: a short POWERED pulse that pulse() sets
 * and the scheduled tick clears, and otherwise the gated level kept in its
 * BeatDetectorBlockEntity. The block reports itself as a signal source with a comparator output,
 * and reads both values from the entity each time they are asked for. Placing it records the
 * placer as owner on the server. An empty-handed main-hand click opens the settings screen on the
 * client.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.client.ClientHooks;
import de.zennolor.voicespeakers.item.BlockTool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Beat detector: emits redstone pulses or a level signal, as configured in its
 * block entity.
 */
public class BeatDetectorBlock extends BaseEntityBlock {

    /** Set while a pulse is active. */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public BeatDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start unpowered; the entity supplies any level signal.
        m_49959_(f_49792_.m_61090_().m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POWERED);
    }

    /** Pulse the state for {@link #PULSE_TICKS}; the scheduled reset switches it off again. */
    public static void pulse(ServerLevel level, BlockPos pos, BlockState state) {
        // The state is only written when it is off, which avoids a redundant change on
        // back-to-back beats, while the reset tick is scheduled either way.
        if (!state.m_61143_(POWERED)) {
            level.m_7731_(pos, state.m_61124_(POWERED, true), 3);
        }
        level.m_186460_(pos, state.m_60734_(), PULSE_TICKS);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The scheduled reset only writes a state when the block is still powered.
        if (state.m_61143_(POWERED)) {
            level.m_7731_(pos, state.m_61124_(POWERED, false), 3);
        }
    }

    /** Length of one pulse. */
    public static final int PULSE_TICKS = 2;

    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // A pulse outranks any level: while POWERED the output is the full 15, the same in every
        // direction, since the direction is ignored.
        if (state.m_61143_(POWERED)) return 15;
        // Otherwise the level modes emit their gated level.
        return level.m_7702_(pos) instanceof BeatDetectorBlockEntity detector
                ? detector.getLevelSignal() : 0;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // The comparator value is read from the entity; a missing or different block entity gives
        // 0.
        return level.m_7702_(pos) instanceof BeatDetectorBlockEntity detector
                ? detector.getComparatorLevel() : 0;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BeatDetectorBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Ownership is set only on the server and only for a player placer, so a block placed
        // otherwise stays unowned and, per canEdit, editable by anyone.
        if (!level.f_46443_ && placer instanceof Player player
                && level.m_7702_(pos) instanceof BeatDetectorBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Main-hand clicks without a tool open the settings screen.
        if (hand != InteractionHand.MAIN_HAND || BlockTool.held(player, hand)) {
            // Off-hand clicks and clicks with the block tool are passed on to other handlers.
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openBeatScreen(pos));
        }
        // Both sides report the click as handled, with the result chosen by which side is running.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
