/* Host stand-in for Minecraft's Block (see README): state definition, default state, placement defaults. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.build(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition: adds this block's properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState. */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState. */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateDefinition. */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** getStateForPlacement. */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy: after a placement by an entity. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** asItem: the item that places this block (air if none). */
    @Override
    public Item m_5456_() {
        Item item = Item.BY_BLOCK.get(this);
        return item != null ? item : Items.f_41852_;
    }

    /** box: a shape from pixel coordinates (0..16). */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** popResource: drops the stack at the position (the host keeps drops in a list on the level). */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (!level.f_46443_ && !stack.m_41619_()) level.drops.add(new Level.Drop(pos.m_7949_(), stack));
    }

    /** Host: the shape is one box filling the whole cell. */
    public static boolean isFullCube(VoxelShape shape) {
        if (shape == Shapes.m_83144_()) return true;
        for (AABB b : shape.m_83299_()) {
            if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) {
                return true;
            }
        }
        return false;
    }

    /** Host: some box of the shape covers the whole side of the cell facing dir (isFaceFull). */
    public static boolean isFaceFull(VoxelShape shape, Direction dir) {
        for (AABB b : shape.m_83299_()) {
            boolean touches = switch (dir) {
                case DOWN -> b.f_82289_ <= 0;
                case UP -> b.f_82292_ >= 1;
                case NORTH -> b.f_82290_ <= 0;
                case SOUTH -> b.f_82293_ >= 1;
                case WEST -> b.f_82288_ <= 0;
                case EAST -> b.f_82291_ >= 1;
            };
            boolean covers = switch (dir.m_122434_()) {
                case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
            };
            if (touches && covers) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (key != null ? key : getClass().getSimpleName()) + "}";
    }
}
