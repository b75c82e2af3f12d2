/*
 * Models a cable as a multiface block: one thin plate per occupied face, plus six connection flags
 * stored in the same block state. Placement and every neighbour shape update route through
 * connect. It derives each flag from the block's own plates, from adjacent network members and
 * from cables that wrap around an edge. When plates appear or vanish on the server, the controller
 * network is marked dirty. Cables at the twelve diagonal positions are then recomputed, because
 * their around-edge flags depend on this block. Shapes are built lazily per state and cached.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A cable made of thin plates on the faces of its block, with a connection flag per
 * direction towards plates, network members and cables around an edge.
 */
public class CableBlock extends MultifaceBlock {

    /**
     * One connection property per direction, shared by every cable instance; the EnumMap iterates
     * in direction order.
     */
    public static final Map<Direction, BooleanProperty> CONN = new EnumMap<>(Direction.class);
    /**
     * Plate thickness in sixteenths of a block, as used by the box coordinates in plates.
     */
    private static final double DEPTH = 3;

    static {
        // Property names use the direction's lowercase name, e.g. conn_north.
        for (Direction d : Direction.values()) {
            CONN.put(d, BooleanProperty.m_61465_("conn_" + d.m_122433_()));
        }
    }

    private final MultifaceSpreader spreader = new MultifaceSpreader(this);
    /**
     * Per-state shape cache. States are canonical instances, so identity lookup is enough and the
     * map holds at most one entry per cable state.
     */
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public CableBlock(BlockBehaviour.Properties p) {
        super(p);
        // The parent's default state is taken and every connection flag is forced off, so the
        // default starts unconnected.
        BlockState base = m_49966_();
        for (BooleanProperty b : CONN.values()) base = base.m_61124_(b, false);
        m_49959_(base);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // The connection flags are added on top of the parent's face properties, so each state
        // carries both.
        CONN.values().forEach(builder::m_61104_);
    }

    @Override
    public MultifaceSpreader m_213612_() {
        return spreader;
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext ctx) {
        // A party light may replace the cable when the cable has a plate opposite the clicked face.
        if (ctx.m_43722_().m_41720_() instanceof BlockItem bi
                && bi.m_40614_() instanceof PartyLightBlock
                && m_153900_(state, ctx.m_43719_().m_122424_())) return true;
        // Otherwise only the same cable item may merge into the block, and then only where the
        // parent allows another face to be added.
        return ctx.m_43722_().m_150930_(m_5456_()) && super.m_6864_(state, ctx);
    }

    /**
     * Counts the occupied faces, 0 to 6; e.g. a cable with floor and north plates gives 2.
     */
    public static int pieces(BlockState state) {
        int n = 0;
        for (Direction d : Direction.values()) if (m_153900_(state, d)) n++;
        return n;
    }

    /** Places the plates and sets the connection flags. */
    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState state = super.m_5573_(ctx);
        // The parent returns null when no face can be attached here, so flags are computed only
        // for a real placement state.
        return state == null ? null : connect(state, ctx.m_43725_(), ctx.m_8083_());
    }

    /** Recomputes the connection flags after a neighbour changed. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos fromPos) {
        BlockState next = super.m_7417_(state, dir, neighbor, level, pos, fromPos);
        // The parent may turn the block into something else, such as when the last supported face
        // is lost, so connections are recomputed only while it is still this cable.
        return next.m_60713_(this) ? connect(next, level, pos) : next;
    }

    /**
     * A direction connects where this block has a plate, where the neighbour is a
     * network member, or where a cable around the edge faces back.
     */
    public BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
        // All six flags are rewritten, so stale true values are cleared as well as new ones set.
        for (Direction d : Direction.values()) {
            boolean on = m_153900_(state, d)
                    || ControllerNetwork.isMember(level.m_8055_(pos.m_121945_(d)))
                    || aroundEdge(state, level, pos, d);
            state = state.m_61124_(CONN.get(d), on);
        }
        return state;
    }

    /** A diagonal cable whose plate points straight back at one of this block's plates. */
    private boolean aroundEdge(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Directions on the face's own axis cannot form an edge with it and are skipped. Example:
        // face NORTH with a floor plate (DOWN) checks the block one north and one down; if that is
        // a cable with a SOUTH plate, NORTH connects.
        for (Direction b : Direction.values()) {
            if (b.m_122434_() == face.m_122434_() || !m_153900_(state, b)) continue;
            BlockState diagonal = level.m_8055_(pos.m_121945_(face).m_121945_(b));
            if (diagonal.m_60713_(this) && m_153900_(diagonal, face.m_122424_())) return true;
        }
        return false;
    }

    /** Recomputes the connections of cables at the diagonal neighbours. */
    private void refreshEdges(Level level, BlockPos pos) {
        for (Direction a : Direction.values()) {
            for (Direction b : Direction.values()) {
                // With axis ordinals X < Y < Z, each pair of perpendicular axes appears once, with
                // both signs of each direction. That gives the 12 edge-adjacent positions;
                // same-axis pairs are skipped.
                if (a.m_122434_().ordinal() >= b.m_122434_().ordinal()) continue;
                BlockPos corner = pos.m_121945_(a).m_121945_(b);
                BlockState s = level.m_8055_(corner);
                if (!s.m_60713_(this)) continue;
                BlockState next = connect(s, level, corner);
                // Written only when the flags changed, with flag 2 so clients are told without
                // triggering neighbour updates.
                if (next != s) level.m_7731_(corner, next, 2);
            }
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // The lock guards the IdentityHashMap, which is not thread-safe, against concurrent shape
        // queries.
        synchronized (shapes) {
            return shapes.computeIfAbsent(state, CableBlock::plates);
        }
    }

    /** Thin plates on the faces that have one, a full cube when there are none. */
    private static VoxelShape plates(BlockState state) {
        VoxelShape shape = Shapes.m_83040_();
        for (Direction d : Direction.values()) {
            if (!m_153900_(state, d)) continue;
            VoxelShape arm = switch (d) {
                case NORTH -> Block.m_49796_(0, 0, 0, 16, 16, DEPTH);
                case SOUTH -> Block.m_49796_(0, 0, 16 - DEPTH, 16, 16, 16);
                case WEST -> Block.m_49796_(0, 0, 0, DEPTH, 16, 16);
                case EAST -> Block.m_49796_(16 - DEPTH, 0, 0, 16, 16, 16);
                case DOWN -> Block.m_49796_(0, 0, 0, 16, DEPTH, 16);
                case UP -> Block.m_49796_(0, 16 - DEPTH, 0, 16, 16, 16);
            };
            shape = Shapes.m_83110_(shape, arm);
        }
        // A state with no plates gets a full cube instead of an empty shape.
        return shape.m_83281_() ? Shapes.m_83144_() : shape;
    }

    /** The plates as a bit-set over the direction ordinals. */
    private int faces(BlockState state) {
        // Example: plates on DOWN (ordinal 0) and NORTH (ordinal 2) give bits 0b101 = 5.
        int bits = 0;
        for (Direction d : Direction.values()) {
            if (m_153900_(state, d)) bits |= 1 << d.ordinal();
        }
        return bits;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // A rewrite that changes only connection flags leaves the face bits equal. So the flag
        // writes from refreshEdges trigger no further refresh or dirty mark, while a new cable or
        // a gained or lost plate does.
        if (level instanceof ServerLevel sl && (!old.m_60713_(this) || faces(old) != faces(state))) {
            ControllerNetwork.markDirty(sl);
            refreshEdges(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState next, boolean moved) {
        super.m_6810_(state, level, pos, next, moved);
        // Only when the block becomes something other than a cable; a switch to another cable
        // state is left to the placement hook's face comparison.
        if (level instanceof ServerLevel sl && !next.m_60713_(this)) {
            ControllerNetwork.markDirty(sl);
            refreshEdges(level, pos);
        }
    }
}
