/* Host stand-in for Minecraft's UseOnContext (see README): who used which item on which block face. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class UseOnContext {
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = stack;
        this.hitResult = hit;
    }

    /** Host: the hit this context was made from. */
    protected BlockHitResult hitResult() {
        return hitResult;
    }

    /** getClickedPos. */
    public BlockPos m_8083_() {
        return hitResult.m_82425_();
    }

    /** getClickedFace. */
    public Direction m_43719_() {
        return hitResult.m_82434_();
    }

    /** getItemInHand. */
    public ItemStack m_43722_() {
        return itemStack;
    }

    /** getPlayer. */
    @Nullable
    public Player m_43723_() {
        return player;
    }

    /** getHand. */
    public InteractionHand m_43724_() {
        return hand;
    }

    /** getLevel. */
    public Level m_43725_() {
        return level;
    }

    /** getHorizontalDirection: the way the player faces (north without a player). */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : player.getDirection();
    }
}
