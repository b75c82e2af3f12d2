/* Host stand-in for Minecraft's BlockEntity with Forge's hooks (see README): position, level, state, save/load, sync. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType. */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getLevel. */
    @Nullable
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel. */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** getBlockPos. */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState. */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState: the level keeps this in step with the block at the position. */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** load. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata. */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** setChanged: marks the data for saving and tells comparators. */
    public void m_6596_() {
        if (f_58857_ != null && !blockState.m_60795_()) f_58857_.m_46717_(f_58858_, blockState.m_60734_());
    }

    /** isRemoved. */
    public boolean m_58901_() {
        return f_58859_;
    }

    /** setRemoved. */
    public void m_7651_() {
        this.f_58859_ = true;
    }

    /** clearRemoved. */
    public void m_6339_() {
        this.f_58859_ = false;
    }

    /** getUpdateTag: the data a client gets with the chunk. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** getUpdatePacket: the packet a client gets on a block update (null: none). */
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    /** Forge: the block entity was added to a level. */
    public void onLoad() {
    }

    /** Forge: the chunk holding the block entity unloads. */
    public void onChunkUnloaded() {
    }

    /** Forge: a block entity data packet arrived on the client. */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) m_142466_(tag);
    }

    /** Forge: the update tag arrived on the client. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** Forge: the box that must be in view for the renderer to run. */
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }
}
