/* Host stand-in for Minecraft's Level (see README): blocks and block entities by position, block updates, redstone. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** Host: the build height of the overworld, and the world border. */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int BORDER = 29_999_984;
    // Order of neighbour updates and of shape updates, as the game walks them.
    private static final Direction[] NEIGHBOUR_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    private static final Direction[] SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    /** isClientSide. */
    public final boolean f_46443_;
    /** random. */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    protected long gameTime;

    /** Host: item stacks dropped into the world (the host has no item entities). */
    public final List<Drop> drops = new ArrayList<>();
    /** Host: sounds played in this level. */
    public final List<Sound> sounds = new ArrayList<>();

    public record Drop(BlockPos pos, ItemStack stack) {}

    public record Sound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** getServer (null on the client). */
    @Nullable
    public abstract MinecraftServer m_7654_();

    /** players. */
    public abstract List<? extends Player> m_6907_();

    /** getEntity(id). */
    @Nullable
    public abstract Entity m_6815_(int id);

    /** sendBlockUpdated: tell clients about the block (and its block entity) at pos. */
    public abstract void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    /** isLoaded: the host keeps every chunk loaded, so this is the build height check. */
    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y
            && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.m_121878_());
        return be == null || be.m_58901_() ? null : be;
    }

    /** Host: every block entity of the level. */
    public Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Host: adds the block entity at its position (if the block there has one) and calls onLoad. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = blockEntities.put(pos.m_121878_(), be);
        if (old != null && old != be) old.m_7651_();
        be.onLoad();
    }

    /** Host: the chunks unload: every block entity gets onChunkUnloaded and is removed. */
    public void unloadBlockEntities() {
        for (BlockEntity be : blockEntities()) be.onChunkUnloaded();
        for (BlockEntity be : blockEntities()) be.m_7651_();
        blockEntities.clear();
    }

    /** removeBlockEntity. */
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_121878_());
        if (be != null) be.m_7651_();
    }

    /** setBlock: flags 1 neighbour updates, 2 send to clients, 16 no shape updates, 32 no drops, 64 moved by piston. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Host: setBlock with the recursion budget of shape updates. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) {
        if (!m_46749_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        boolean moved = (flags & 64) != 0;
        Block block = state.m_60734_();
        if (state.m_60795_()) blocks.remove(pos.m_121878_());
        else blocks.put(pos.m_121878_(), state);

        if (!f_46443_) {
            old.m_60734_().m_6810_(old, this, pos, state, moved);
        } else if (old.m_155947_() && (!old.m_60713_(block) || !state.m_155947_())) {
            m_46747_(pos);
        }
        if (!m_8055_(pos).m_60713_(block)) return false;
        if (!f_46443_) block.m_6807_(state, this, pos, old, moved);
        if (state.m_155947_()) {
            BlockEntity be = blockEntities.get(pos.m_121878_());
            if (be == null) {
                be = ((EntityBlock) block).m_142194_(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.m_155250_(state);
            }
        }

        if (m_8055_(pos) != state) return true;
        if ((flags & 2) != 0 && (!f_46443_ || (flags & 4) == 0)) m_7260_(pos, old, state, flags);
        if (!f_46443_ && (flags & 1) != 0) {
            m_46672_(pos, old.m_60734_());
            if (state.m_60807_()) m_46717_(pos, block);
        }
        if (!f_46443_ && (flags & 16) == 0 && recursion > 0) {
            updateNeighbourShapes(pos, state, flags & ~(1 | 32), recursion - 1);
        }
        return true;
    }

    /** Host: each neighbour re-checks its shape against the state now at pos (updateShape). */
    public void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursion) {
        for (Direction d : SHAPE_ORDER) {
            BlockPos npos = pos.m_121945_(d);
            BlockState old = m_8055_(npos);
            BlockState updated = old.m_60734_().m_7417_(old, d.m_122424_(), state, this, npos, pos);
            if (updated == old) continue;
            if (updated.m_60795_()) destroyBlock(npos, (flags & 32) == 0, recursion);
            else setBlock(npos, updated, flags & ~32, recursion);
        }
    }

    /** Host: destroyBlock (the host has no loot tables, so nothing drops). */
    public boolean destroyBlock(BlockPos pos, boolean drop, int recursion) {
        if (m_8055_(pos).m_60795_()) return false;
        return setBlock(pos, Blocks.f_50016_.m_49966_(), 3, recursion);
    }

    /** updateNeighborsAt: every neighbour gets neighborChanged. */
    public void m_46672_(BlockPos pos, Block block) {
        for (Direction d : NEIGHBOUR_ORDER) neighborChanged(pos.m_121945_(d), block, pos);
    }

    /** Host: neighborChanged at pos, caused by the block at fromPos (server only). */
    public void neighborChanged(BlockPos pos, Block neighbor, BlockPos fromPos) {
        if (f_46443_ || !m_46749_(pos)) return;
        BlockState state = m_8055_(pos);
        state.m_60734_().m_6861_(state, this, pos, neighbor, fromPos, false);
    }

    /**
     * updateNeighbourForOutputSignal: tells comparators beside pos (or behind a solid block beside it)
     * that its analog output changed. Comparators are the only blocks that listen and the host has
     * none; the value itself is read with BlockState.m_60674_.
     */
    public void m_46717_(BlockPos pos, Block block) {
    }

    /** getSignal(pos, dir): the power the block at pos sends (dir points from the reader to pos). */
    public int m_277185_(BlockPos pos, Direction dir) {
        BlockState state = m_8055_(pos);
        int signal = state.m_60746_(this, pos, dir);
        return state.m_60796_(this, pos) ? Math.max(signal, directSignalTo(pos)) : signal;
    }

    private int directSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos from = pos.m_121945_(d);
            best = Math.max(best, m_8055_(from).m_60775_(this, from, d));
            if (best >= 15) return best;
        }
        return best;
    }

    /** hasNeighborSignal. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (m_277185_(pos.m_121945_(d), d) > 0) return true;
        }
        return false;
    }

    /** getBestNeighborSignal. */
    public int m_277086_(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, m_277185_(pos.m_121945_(d), d));
            if (best >= 15) return best;
        }
        return best;
    }

    /** scheduleTick: only server levels run block ticks. */
    public void m_186460_(BlockPos pos, Block block, int delay) {
    }

    /** playSound (the host records it). */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(player, pos.m_7949_(), sound, source, volume, pitch));
    }

    /** mayInteract: inside the world border. */
    public boolean m_7966_(Player player, BlockPos pos) {
        return Math.abs(pos.m_123341_()) < BORDER && Math.abs(pos.m_123343_()) < BORDER;
    }

    /** getSkyDarken: 0 at noon up to 11 at night, from the time of day (clear weather). */
    public int m_7445_() {
        double frac = (gameTime / 24000.0 - 0.25) % 1.0;
        if (frac < 0) frac++;
        double timeOfDay = (frac * 2.0 + (0.5 - Math.cos(frac * Math.PI) / 2.0)) / 3.0;
        double light = 0.5 + 2.0 * Math.max(-0.2, Math.min(0.2, Math.cos(timeOfDay * Math.PI * 2)));
        return (int) ((1.0 - light) * 11.0);
    }
}
