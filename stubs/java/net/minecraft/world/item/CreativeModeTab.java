/* Host stand-in for Minecraft's CreativeModeTab with Forge's builder (see README): title, icon and listed items. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
    }

    /** Forge: builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** getDisplayName. */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem. */
    public ItemStack m_40787_() {
        // The game computes the icon once and keeps it; here the supplier runs on every call.
        return iconGenerator.get();
    }

    /** Host: the tabs this one is listed after. */
    public List<ResourceKey<CreativeModeTab>> tabsBefore() {
        return tabsBefore;
    }

    /** buildContents: asks the generator for the items to list. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // The game's collector throws on a stack whose count is not 1 or on the same stack added
        // twice; this one keeps every stack it is given and ignores the visibility.
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> displayItems.add(stack));
    }

    /** getDisplayItems (after buildContents). */
    public Collection<ItemStack> m_260957_() {
        return List.copyOf(displayItems);
    }

    /** The host's stand-in for the game's item display parameters. */
    public record ItemDisplayParameters(boolean hasPermissions) {}

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        /** accept(stack, visibility). */
        void m_246267_(ItemStack stack, TabVisibility visibility);

        /** accept(item). */
        default void m_246326_(ItemLike item) {
            m_246267_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept(parameters, output). */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        /** title. */
        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        /** icon. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** Forge: withTabsBefore. */
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            this.tabsBefore.addAll(List.of(tabs));
            return this;
        }

        /** displayItems. */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
