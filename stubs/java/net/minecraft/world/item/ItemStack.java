/* Host stand-in for Minecraft's ItemStack with Forge's onItemUseFirst (see README): item, count and tag. */
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** getItem (air when empty). */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** is(item). */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount. */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** shrink. */
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    /** getTag (null when it has none). */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** Forge onItemUseFirst. */
    public InteractionResult onItemUseFirst(UseOnContext context) {
        return m_41720_().onItemUseFirst(this, context);
    }

    /** useOn. */
    public InteractionResult m_41661_(UseOnContext context) {
        // Unlike the game, which first gives PASS to a player who may not build there and counts a
        // consuming use in statistics, this stub only hands the call to the item.
        return m_41720_().m_6225_(context);
    }

    /** use. */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** matches: same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        // The game's match also compares Forge capabilities; this stub does not.
        return !a.m_41619_() && !b.m_41619_() && a.item == b.item && a.count == b.count && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
