/*
 * Runs a horizontally facing speaker block that stores a POWERED flag and keeps its settings in a
 * SpeakerBlockEntity created for each placed block. Placement sets FACING from the placement
 * context and POWERED from the level's reading at the position. After that, only neighbour changes
 * recompute POWERED, and only on the server. When the flag flips, the new state is stored and the
 * block entity is handed to SpeakerRegistry.update. A player who places the block becomes its
 * owner on the server, and a main-hand use opens the configuration screen on the client.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.SpeakerRegistry;
import de.zennolor.voicespeakers.client.ClientHooks;
import de.zennolor.voicespeakers.item.BlockTool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The speaker block: a horizontally facing block that tracks redstone power.
 * Its settings live in {@link SpeakerBlockEntity}; this class handles
 * placement, rotation, the powered state and opening the configuration screen.
 */
public class SpeakerBlock extends BaseEntityBlock {

    /**
     * Shared with other code as SpeakerBlock.FACING; the constructor, placement, rotation and
     * mirroring all read or write it.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public SpeakerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Starts from NORTH and unpowered; m_5573_ replaces both values for blocks that are
        // actually placed.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the properties declared here exist on this block's states, so the constructor
        // defaults and every later m_61124_ call depend on both being listed.
        builder.m_61104_(FACING, POWERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement reads power once here; from then on only m_6861_ keeps POWERED current.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(POWERED, context.m_43725_().m_276867_(context.m_8083_()));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos fromPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, neighbor, fromPos, movedByPiston);
        // Client copies never write state or touch the registry; they get the new state from the
        // server.
        if (level.f_46443_) return;
        boolean powered = level.m_276867_(pos);
        // Writes only on a real change, so repeated neighbour updates with unchanged power cause
        // no state write and no registry call.
        if (powered != state.m_61143_(POWERED)) {
            level.m_7731_(pos, state.m_61124_(POWERED, powered), 2);
            // The registry is told only when a speaker entity is really at the position; a missing
            // or different block entity just leaves the state change.
            if (level instanceof ServerLevel sl && level.m_7702_(pos) instanceof SpeakerBlockEntity be) {
                SpeakerRegistry.update(sl, be);
            }
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; POWERED is kept as it is.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock's default render shape would not draw the block, so MODEL is returned to
        // use the block model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a placing Player on the server sets an owner; a null or non-player placer leaves
        // owner null, which canEdit treats as editable by anyone.
        if (!level.f_46443_ && placer instanceof Player player
                && level.m_7702_(pos) instanceof SpeakerBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Open the configuration screen from the main hand, unless the block tool is held.
        if (hand == InteractionHand.MAIN_HAND && !BlockTool.held(player, hand)) {
            if (level.f_46443_) {
                // The screen is opened only on the client; the server side just reports the use
                // through the result below.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openSpeakerScreen(pos));
            }
            // Both sides return the same call on the level's client flag, so the result differs
            // between client and server for the same click.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Off-hand uses and clicks with the block tool fall through so other handling can run.
        return InteractionResult.PASS;
    }
}
