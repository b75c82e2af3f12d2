/* Host stand-in for Minecraft's Item with Forge's onItemUseFirst (see README): use callbacks and their defaults. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    /** BY_BLOCK: the item that places each block. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** Forge onItemUseFirst: runs before the clicked block's own use. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** useOn: the item is used on a block. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** use: the item is used in the air. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** appendHoverText. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** getName: the stack's display name. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** getDescriptionId(stack). */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getDescriptionId: item.namespace.path from the registry name. */
    public String m_5524_() {
        if (descriptionId == null) descriptionId = descriptionId("item", ForgeRegistries.ITEMS.getKey(this));
        return descriptionId;
    }

    /** Host: makeDescriptionId. */
    public static String descriptionId(String kind, @Nullable ResourceLocation key) {
        return key == null ? kind + ".unregistered_sadface" : kind + "." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        return key != null ? key.m_135815_() : getClass().getSimpleName();
    }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo. */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }
    }
}
