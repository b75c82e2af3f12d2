/*
 * The light controller block: a model-rendered block whose light groups, analysis and presets live
 * in the LightControllerBlockEntity made for each placed block. It carries the cable network like
 * a cable but is not a controller; the entity registers itself with ControllerNetwork when loaded.
 * A player who places it becomes its owner on the server, and a main-hand use without the block
 * tool makes the server send that player the full light controller info with the open flag.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.item.BlockTool;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Light controller: runs the light show of the network it is cabled into, with its state in
 * {@link LightControllerBlockEntity}.
 */
public class LightControllerBlock extends BaseEntityBlock {

    public LightControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LightControllerBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a placing player on the server becomes owner; otherwise the block stays unowned
        // and editable by anyone.
        if (!level.f_46443_ && placer instanceof Player player
                && level.m_7702_(pos) instanceof LightControllerBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks and clicks with a block tool are passed on.
        if (hand != InteractionHand.MAIN_HAND || BlockTool.held(player, hand)) {
            return InteractionResult.PASS;
        }
        // The server sends the full info with open set; the client opens the screen when it
        // arrives.
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof LightControllerBlockEntity be) {
            be.sendInfo(serverPlayer, true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
