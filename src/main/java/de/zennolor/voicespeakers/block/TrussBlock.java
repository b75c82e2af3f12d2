/*
 * Models a truss section whose state records its axis, whether it carries cable, whether each axis
 * end lacks a truss neighbour, and one Link per face. withCaps derives the caps and links from the
 * six neighbours; it runs at placement and on every neighbour shape update, so the state follows
 * changes around it. Using the cable item on a truss without cable sets CABLE on the server. The
 * add and remove hooks then mark ControllerNetwork dirty whenever a cabled truss appears,
 * disappears or loses its cable.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A truss section along an axis. Using a cable item on it adds a cable
 * (consuming one item outside creative mode), which makes it part of the
 * controller network. Each face links as truss (to a perpendicular truss),
 * cable (to a cable block, a party light facing that way, or another
 * controller-network member), or none.
 */
public class TrussBlock extends RotatedPillarBlock {

    public static final BooleanProperty CABLE = BooleanProperty.m_61465_("cable");
    /** True where the low/high end along the axis has no truss neighbour. */
    public static final BooleanProperty CAP_LO = BooleanProperty.m_61465_("cap_lo");
    public static final BooleanProperty CAP_HI = BooleanProperty.m_61465_("cap_hi");

    /** Per-face wiring. */
    public enum Link implements StringRepresentable {
        NONE("none"), TRUSS("truss"), CABLE("cable");

        private final String name;
        Link(String name) { this.name = name; }

        @Override
        public String m_7912_() { return name; }
    }

    /**
     * Filled in the static block, which runs before any constructor, so m_7926_ can register all
     * six properties during construction.
     */
    public static final Map<Direction, EnumProperty<Link>> LINK = new EnumMap<>(Direction.class);

    static {
        for (Direction dir : Direction.values()) {
            // Each property is named "link_" followed by the direction's m_122433_ value.
            LINK.put(dir, EnumProperty.m_61587_("link_" + dir.m_122433_(), Link.class));
        }
    }

    public TrussBlock(BlockBehaviour.Properties props) {
        super(props);
        // Default is a Y-axis truss with no cable and both ends capped; the loop below sets every
        // face to NONE.
        BlockState def = m_49966_()
                .m_61124_(f_55923_, Direction.Axis.Y)
                .m_61124_(CABLE, false)
                .m_61124_(CAP_LO, true)
                .m_61124_(CAP_HI, true);
        for (EnumProperty<Link> p : LINK.values()) {
            def = def.m_61124_(p, Link.NONE);
        }
        m_49959_(def);
    }

    /** The end of the given axis treated as the low end: WEST, DOWN or SOUTH. */
    private static Direction lowEnd(Direction.Axis axis) {
        // Exhaustive switch over the three axes, so every axis has a low end.
        return switch (axis) {
            case X -> Direction.WEST;
            case Y -> Direction.DOWN;
            case Z -> Direction.SOUTH;
        };
    }

    /** Fills the axis end caps and the per-face wiring from the neighbours. */
    public static BlockState withCaps(BlockState state, BlockGetter world, BlockPos pos) {
        Direction.Axis axis = state.m_61143_(f_55923_);
        Direction lo = lowEnd(axis);
        // Example: a Y truss with a truss below and air above gets CAP_LO false and CAP_HI true.
        state = state
                .m_61124_(CAP_LO, !(world.m_8055_(pos.m_121945_(lo)).m_60734_() instanceof TrussBlock))
                .m_61124_(CAP_HI, !(world.m_8055_(pos.m_121945_(lo.m_122424_())).m_60734_() instanceof TrussBlock));
        for (Direction face : Direction.values()) {
            BlockState nb = world.m_8055_(pos.m_121945_(face));
            Link link = Link.NONE;
            // TRUSS needs a side face and a neighbour truss whose axis runs along that face; a Y
            // truss with an X-axis truss to the east gets TRUSS there, while a Y truss above gets
            // NONE, since the caps cover that case.
            if (face.m_122434_() != axis && nb.m_60734_() instanceof TrussBlock
                    && nb.m_61143_(f_55923_) == face.m_122434_()) {
                link = Link.TRUSS; // perpendicular truss branching off this side
            } else if (nb.m_60734_() instanceof CableBlock
                    || nb.m_60734_() instanceof PartyLightBlock
                            && nb.m_61143_(PartyLightBlock.FACING) == face
                    || !(nb.m_60734_() instanceof PartyLightBlock) && !(nb.m_60734_() instanceof TrussBlock)
                            && ControllerNetwork.isMember(nb)) {
                link = Link.CABLE;
            }
            state = state.m_61124_(LINK.get(face), link);
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState state = super.m_5573_(ctx);
        // A null state from the superclass is passed on unchanged.
        return state == null ? null : withCaps(state, ctx.m_43725_(), ctx.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction face, BlockState neighbour,
                          LevelAccessor world, BlockPos pos, BlockPos neighbourPos) {
        // Every face is recomputed whichever neighbour changed, so one update can change several
        // links and both caps.
        return withCaps(state, world, pos);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // The superclass call registers the axis property before the cable, cap and link
        // properties are added.
        builder.m_61104_(CABLE, CAP_LO, CAP_HI);
        LINK.values().forEach(builder::m_61104_);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        // A truss that already has cable, or any other item, passes so the click can be handled
        // elsewhere.
        if (state.m_61143_(CABLE) || !stack.m_150930_(ModRegistry.CABLE_ITEM.get())) {
            return InteractionResult.PASS;
        }
        // The state change, sound and item use happen only on the server; the client returns a
        // result only.
        if (!level.f_46443_) {
            level.m_7731_(pos, state.m_61124_(CABLE, true), 3);
            level.m_5594_(null, pos, SoundEvents.f_12642_, SoundSource.BLOCKS, 1f, 1f);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Marks the controller networks dirty when a cabled truss appears. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Fires only when CABLE turns from absent to present, covering a new cabled truss and
        // cable added to a plain one.
        if (level instanceof ServerLevel sl && state.m_61143_(CABLE)
                && (!oldState.m_60713_(this) || !oldState.m_61143_(CABLE))) {
            ControllerNetwork.markDirty(sl);
        }
    }

    /** Marks the controller networks dirty when a cabled truss goes away or loses its cable. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        // Fires only when a cabled truss is replaced by another block or loses CABLE, so changes
        // to caps or links leave the networks alone.
        if (level instanceof ServerLevel sl && state.m_61143_(CABLE)
                && (!newState.m_60713_(this) || !newState.m_61143_(CABLE))) {
            ControllerNetwork.markDirty(sl);
        }
    }
}
