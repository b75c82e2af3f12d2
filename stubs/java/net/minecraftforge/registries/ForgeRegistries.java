/* Host stand-in for Forge's ForgeRegistries (see README): the registries the mod fills. */
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    /**
     * Only these four registries and the creative tabs exist in this stub; Forge's ForgeRegistries
     * declares many more, such as entity types and sound events.
     */
    public static final IForgeRegistry<Block> BLOCKS = make(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = make(Keys.ITEMS);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make(Keys.BLOCK_ENTITY_TYPES);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make(Keys.PARTICLE_TYPES);

    static {
        make(Registries.f_279569_);
    }

    private ForgeRegistries() {}

    private static <V> ForgeRegistry<V> make(ResourceKey<Registry<V>> key) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    /** The registry behind a registry key (also the creative tabs, Registries.f_279569_); null if unknown. */
    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        return (IForgeRegistry<V>) BY_KEY.get(key);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = ResourceKey.m_135788_(new ResourceLocation("block"));
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.m_135788_(new ResourceLocation("item"));
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES =
            ResourceKey.m_135788_(new ResourceLocation("block_entity_type"));
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES =
            ResourceKey.m_135788_(new ResourceLocation("particle_type"));

        private Keys() {}
    }
}
