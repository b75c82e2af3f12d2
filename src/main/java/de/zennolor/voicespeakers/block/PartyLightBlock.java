/*
 * Implements the block for every kind of party light: placement chooses a facing, and each shape
 * update recomputes the four plug flags and FED from the surrounding blocks. On the server,
 * placement and removal notify ControllerNetwork and LightNetwork. Neighbour changes and a tick
 * scheduled one game tick after placement mark LightNetwork dirty for this position. The outline
 * shape comes from the LightType's cached per-facing shape, and a main-hand click without the
 * block tool opens the light screen on the client only.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.audio.LightNetwork;
import de.zennolor.voicespeakers.client.ClientHooks;
import de.zennolor.voicespeakers.item.BlockTool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * A mountable party light. The plug states show where neighbouring cables
 * attach, FED whether the mounting block carries the controller network.
 * Clicking opens the light screen on the client.
 */
public class PartyLightBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /**
     * LIGHT_LEVELS has one entry for each LIGHT value from 0 to 3.
     */
    public static final IntegerProperty LIGHT = IntegerProperty.m_61631_("light", 0, 3);
    public static final int[] LIGHT_LEVELS = {0, 6, 10, 15};
    public static final BooleanProperty ROTATED = BooleanProperty.m_61465_("rotated");

    /** Model-space directions of the plug sides: +x, -x, +y (top), -y (bottom). */
    public static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN};
    /**
     * Parallel to SIDES: PLUG[i] is the flag for SIDES[i], so both arrays must keep the same order
     * and length.
     */
    public static final BooleanProperty[] PLUG = {
            BooleanProperty.m_61465_("plug_xp"), BooleanProperty.m_61465_("plug_xn"),
            BooleanProperty.m_61465_("plug_yp"), BooleanProperty.m_61465_("plug_yn"),
    };
    /** The mounting block is a network carrier other than a cable. */
    public static final BooleanProperty FED = BooleanProperty.m_61465_("fed");

    private final LightType type;

    public PartyLightBlock(LightType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        // Every property gets a default here, including each plug flag; each one must also be
        // declared in m_7926_, since setting a property the state does not have throws.
        BlockState state = this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(LIGHT, 0)
                .m_61124_(ROTATED, false).m_61124_(FED, false);
        for (BooleanProperty plug : PLUG) state = state.m_61124_(plug, false);
        this.m_49959_(state);
    }

    public LightType type() { return type; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, LIGHT, ROTATED, FED});
        for (BooleanProperty plug : PLUG) builder.m_61104_(new Property[]{plug});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        if (type.isFog()) {
            // fog machines face the player's horizontal direction, other lights the clicked face
            return plugs(this.m_49966_().m_61124_(FACING, context.m_8125_()), context.m_43725_(), context.m_8083_());
        }
        return plugs(this.m_49966_().m_61124_(FACING, context.m_43719_()), context.m_43725_(), context.m_8083_());
    }

    /** Recomputes the plug states and FED from the neighbouring blocks. */
    public BlockState plugs(BlockState state, BlockGetter level, BlockPos pos) {
        // Fog machines skip the neighbour checks and keep all plug flags and FED false from the
        // default state.
        if (type.isFog()) return state;
        Direction facing = state.m_61143_(FACING);
        // The light hangs on the block opposite its facing.
        Direction mountSide = facing.m_122424_();
        for (int i = 0; i < SIDES.length; i++) {
            // Model sides become world sides through the facing; for facing EAST, the model's +x
            // side (EAST) maps to SOUTH.
            Direction side = LightType.modelToWorld(SIDES[i], facing);
            BlockState neighbor = level.m_8055_(pos.m_121945_(side));
            // the neighbouring cable lies on the mounting side or on the face toward this light
            boolean plug = neighbor.m_60734_() instanceof CableBlock
                    && (MultifaceBlock.m_153900_(neighbor, mountSide)
                        || MultifaceBlock.m_153900_(neighbor, side.m_122424_()));
            state = state.m_61124_(PLUG[i], plug);
        }
        // FED looks only at the block the light is mounted on; a cable there always yields false,
        // whatever isCarrier would say.
        BlockState mount = level.m_8055_(pos.m_121945_(facing.m_122424_()));
        boolean fed = !(mount.m_60734_() instanceof CableBlock) && ControllerNetwork.isCarrier(mount);
        return state.m_61124_(FED, fed);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change recomputes all four plugs and FED, not just the side that changed.
        return plugs(state, level, pos);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.type.shape(state.m_61143_(FACING));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns here, so the plug flags stay as they were until the next shape update.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror gives for the current facing, which ends
        // up in m_6843_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PartyLightBlockEntity(pos, state);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Runs on the server only, and only when a different block was here before, so plug or FED
        // changes on this same light skip it.
        if (!level.f_46443_ && !oldState.m_60713_(this)) {
            if (oldState.m_60734_() instanceof CableBlock) {
                // the cable this light replaced drops as loose pieces
                m_49840_(level, pos, new ItemStack(oldState.m_60734_(), CableBlock.pieces(oldState)));
            }
            // The tick one game tick later lands in m_213897_, which marks LightNetwork dirty for
            // this position.
            level.m_186460_(pos, this, 1);
            ControllerNetwork.markDirty((ServerLevel) level);
        }
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.m_6861_(state, level, pos, neighborBlock, fromPos, moving);
        // Neighbour changes mark only LightNetwork; ControllerNetwork is marked only on placement
        // and removal.
        if (level instanceof ServerLevel serverLevel) LightNetwork.markDirty(serverLevel, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Cleanup is skipped when the new state is still this block, so state-only changes keep
        // the light in LightNetwork.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            LightNetwork.forget(serverLevel, pos);
            ControllerNetwork.markDirty(serverLevel);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        LightNetwork.markDirty(level, pos);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand opens the screen, and when BlockTool.held reports the tool, the click
        // is passed on.
        if (hand == InteractionHand.MAIN_HAND && !BlockTool.held(player, hand)) {
            if (level.f_46443_) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openLightScreen(pos));
            }
            // m_19078_ gives success on the client and consume on the server, so both sides accept
            // the click while only the client opens the screen.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }
}
