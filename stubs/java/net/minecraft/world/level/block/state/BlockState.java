/* Host stand-in for Minecraft's BlockState (see README): a canonical block state; calls go to its block. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final StateDefinition<Block, BlockState> definition;
    private final Comparable<?>[] values;

    public BlockState(Block block, StateDefinition<Block, BlockState> definition, Comparable<?>[] values) {
        this.block = block;
        this.definition = definition;
        this.values = values;
    }

    /** setValue: the state with this property changed; throws if the block has no such property. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (values[i].equals(value)) return this;
        Comparable<?>[] next = values.clone();
        next[i] = value;
        return definition.state(next);
    }

    /** getValue: throws if the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_61709_().cast(values[i]);
    }

    /** hasProperty. */
    public boolean m_61138_(Property<?> property) {
        return definition.indexOf(property) >= 0;
    }

    /** getProperties. */
    public Collection<Property<?>> m_61147_() {
        return definition.m_61092_();
    }

    /** getBlock. */
    public Block m_60734_() {
        return block;
    }

    /** is(block). */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir. */
    public boolean m_60795_() {
        return block.properties().isAir;
    }

    /** getRenderShape. */
    public RenderShape m_60799_() {
        return block.m_7514_(this);
    }

    /** rotate. */
    public BlockState m_60717_(Rotation rotation) {
        return block.m_6843_(this, rotation);
    }

    /** getShape (outline). */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getLightEmission. */
    public int m_60791_() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    /** hasBlockEntity. */
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /** getSignal(level, pos, direction). */
    public int m_60746_(BlockGetter level, BlockPos pos, Direction direction) {
        return block.m_6378_(this, level, pos, direction);
    }

    /** getDirectSignal(level, pos, direction). */
    public int m_60775_(BlockGetter level, BlockPos pos, Direction direction) {
        return block.m_6376_(this, level, pos, direction);
    }

    /** hasAnalogOutputSignal. */
    public boolean m_60807_() {
        return block.m_7278_(this);
    }

    /** getAnalogOutputSignal: what a comparator reads from this block. */
    public int m_60674_(net.minecraft.world.level.Level level, BlockPos pos) {
        return block.m_6782_(this, level, pos);
    }

    /** isRedstoneConductor: a solid full cube carries the power of its neighbours. */
    public boolean m_60796_(BlockGetter level, BlockPos pos) {
        // Minecraft answers this with a per-state predicate set in the block's properties; this
        // stub instead reads a fixed flag from the block's properties and also requires the block
        // to have collision and a full-cube collision shape at this position.
        return block.properties().redstoneConductor && block.properties().hasCollision
            && Block.isFullCube(m_60812_(level, pos));
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", block + "[", "]");
        for (Property<?> p : definition.m_61092_()) j.add(p.m_61708_() + "=" + name(p));
        return definition.m_61092_().isEmpty() ? block.toString() : j.toString();
    }

    private <T extends Comparable<T>> String name(Property<T> p) {
        return p.m_6940_(m_61143_(p));
    }
}
