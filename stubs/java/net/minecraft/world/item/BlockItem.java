/* Host stand-in for Minecraft's BlockItem (see README): places its block the way the game does. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** getBlock. */
    public Block m_40614_() {
        return block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** place: state for placement, setBlock (flags 11), setPlacedBy, and one item used up outside creative. */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Unlike the game, which also refuses a spot blocked by any entity that blocks building
        // (mobs too), this stub counts only the boxes of the level's players as an obstruction.
        if (state == null || !state.m_60734_().m_7898_(state, level, pos) || obstructed(level, state, pos)) {
            return InteractionResult.FAIL;
        }
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        // After a successful place the game also applies the stack's block-entity tag and plays
        // the place sound; this stub only calls setPlacedBy.
        if (placed.m_60713_(state.m_60734_())) placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** A player stands where the new block's collision shape would be. */
    private static boolean obstructed(Level level, BlockState state, BlockPos pos) {
        VoxelShape shape = state.m_60812_(level, pos);
        for (Player p : level.m_6907_()) {
            AABB box = p.getBoundingBox();
            for (AABB b : shape.m_83299_()) {
                if (b.f_82288_ + pos.m_123341_() < box.f_82291_ && b.f_82291_ + pos.m_123341_() > box.f_82288_
                    && b.f_82289_ + pos.m_123342_() < box.f_82292_ && b.f_82292_ + pos.m_123342_() > box.f_82289_
                    && b.f_82290_ + pos.m_123343_() < box.f_82293_ && b.f_82293_ + pos.m_123343_() > box.f_82290_) {
                    return true;
                }
            }
        }
        return false;
    }

    /** getDescriptionId: the block's, block.namespace.path. */
    @Override
    public String m_5524_() {
        return descriptionId("block", ForgeRegistries.BLOCKS.getKey(block));
    }
}
