/* Host stand-in for Minecraft's BlockBehaviour (see README): the block callbacks with their game defaults, and Properties. */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
    }

    /** Host: the properties this block was made with. */
    public Properties properties() {
        return f_60439_;
    }

    /** asItem. */
    public abstract Item m_5456_();

    /** neighborChanged: a neighbour at fromPos changed. */
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos fromPos, boolean movedByPiston) {
    }

    /** rotate. */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    /** mirror. */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** getRenderShape. */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** use: a player right-clicks the block. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** updateShape: the neighbour in direction dir is now neighbor; returns this block's new state. */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    /** onPlace: the state was just set (server only). */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** onRemove: the state is being replaced (server only); drops the block entity when the block goes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && (!state.m_60713_(newState.m_60734_()) || !newState.m_155947_())) {
            level.m_46747_(pos);
        }
    }

    /** getShape (outline). */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    /** getCollisionShape. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60439_.hasCollision ? state.m_60808_(level, pos) : Shapes.m_83040_();
    }

    /** canBeReplaced(state, context): placement may put another block here. */
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return f_60439_.replaceable
            && (context.m_43722_().m_41619_() || !context.m_43722_().m_150930_(m_5456_()));
    }

    /** canSurvive: the block can stay at this position. */
    public boolean m_7898_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** tick: a scheduled tick is due. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** isSignalSource. */
    public boolean m_7899_(BlockState state) {
        return false;
    }

    /** getSignal: the weak power sent towards the neighbour on the opposite of direction. */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    /** getDirectSignal: the strong power sent into the neighbour. */
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    /** hasAnalogOutputSignal: comparators read this block. */
    public boolean m_7278_(BlockState state) {
        return false;
    }

    /** getAnalogOutputSignal: the comparator value. */
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.f_56742_;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean redstoneConductor = true;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public ToIntFunction<BlockState> lightEmission = state -> 0;

        /** of. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor. */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** strength(destroyTime, explosionResistance). */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }

        /** strength(value): both the same. */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** sound. */
        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        /** noCollission: nothing collides with it, and it does not occlude. */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** noOcclusion. */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** pushReaction. */
        public Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        /** lightLevel: the block light per state. */
        public Properties m_60953_(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        /** Host: never carries redstone power, even as a full cube (like the block of redstone). */
        public Properties notConductor() {
            this.redstoneConductor = false;
            return this;
        }

        /** Host: air (also replaceable). */
        public Properties air() {
            this.isAir = true;
            this.replaceable = true;
            return this;
        }
    }
}
