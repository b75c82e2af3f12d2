/*
 * Declares the mod's content under the "voicespeakers" namespace: blocks, their block items, block
 * entity types, a particle type and one creative tab. Each entry goes into one of five deferred
 * registers as a supplier, and Forge only runs these suppliers when it fires the matching registry
 * event. Items and block entity types call RegistryObject.get() on blocks inside their suppliers,
 * so they rely on Forge filling the block registry before the item and block entity registries.
 * Nothing exists until register(modBus) has attached the deferred registers to the mod event bus.
 */
package de.zennolor.voicespeakers.registry;

import de.zennolor.voicespeakers.block.BeatDetectorBlock;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.CableBlock;
import de.zennolor.voicespeakers.block.CableBridgeBlock;
import de.zennolor.voicespeakers.block.ControllerBlock;
import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.LedPanelBlock;
import de.zennolor.voicespeakers.block.LightControllerBlock;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.LightType;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.TrussBlock;
import de.zennolor.voicespeakers.item.DjRemoteItem;
import de.zennolor.voicespeakers.item.GogglesItem;
import de.zennolor.voicespeakers.item.LightRemoteItem;
import de.zennolor.voicespeakers.item.Mp3PlayerItem;
import de.zennolor.voicespeakers.item.SpeakerRemoteItem;
import de.zennolor.voicespeakers.item.WrenchItem;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static holder only. Every field is filled during class initialization, which queues the
 * registrations without creating any game objects.
 */
public final class ModRegistry {

    /**
     * All five registers use the same namespace string, so "speaker" becomes
     * voicespeakers:speaker. A name must be unique within one register, but the same name may be
     * reused across registers, as "speaker" is for a block, an item and a block entity type.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "voicespeakers");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "voicespeakers");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "voicespeakers");
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "voicespeakers");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "voicespeakers");

    /**
     * A particle type that carries no extra data, registered as "fog".
     */
    public static final RegistryObject<SimpleParticleType> FOG_PARTICLE = PARTICLES.register("fog", () -> new SimpleParticleType(false));

    /**
     * The beat detector, controller and light controller build their properties with the same
     * chain. Each supplier starts a new Properties object, so changing one block's values leaves
     * the others untouched.
     */
    public static final RegistryObject<Block> SPEAKER = BLOCKS.register("speaker",
            () -> new SpeakerBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(1.5f, 6f)
                    .m_60918_(SoundType.f_56736_)));

    /**
     * SPEAKER.get() runs inside the supplier, after the block registry has been filled. Calling it
     * directly in a field initializer would fail, because at class-load time only the supplier has
     * been queued.
     */
    public static final RegistryObject<Item> SPEAKER_ITEM = ITEMS.register("speaker",
            () -> new BlockItem(SPEAKER.get(), new Item.Properties()));

    public static final RegistryObject<Block> BEAT_DETECTOR = BLOCKS.register("beat_detector",
            () -> new BeatDetectorBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(1.5f, 6f)
                    .m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Item> BEAT_DETECTOR_ITEM = ITEMS.register("beat_detector",
            () -> new BlockItem(BEAT_DETECTOR.get(), new Item.Properties()));

    /**
     * The constructor reference creates each block entity instance. The blocks passed after it are
     * the only blocks listed as valid holders of this type.
     */
    public static final RegistryObject<BlockEntityType<BeatDetectorBlockEntity>> BEAT_DETECTOR_BE =
            BLOCK_ENTITIES.register("beat_detector",
                    () -> BlockEntityType.Builder.m_155273_(BeatDetectorBlockEntity::new, BEAT_DETECTOR.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SpeakerBlockEntity>> SPEAKER_BE =
            BLOCK_ENTITIES.register("speaker",
                    () -> BlockEntityType.Builder.m_155273_(SpeakerBlockEntity::new, SPEAKER.get()).m_58966_(null));

    /**
     * Each LightType becomes its own block registered under type.id(). All five share the single
     * PARTY_LIGHT_BE type declared further down.
     */
    public static final RegistryObject<Block> PAR_LIGHT = partyLight(LightType.PAR);
    public static final RegistryObject<Block> STROBE_BAR = partyLight(LightType.STROBE_BAR);
    public static final RegistryObject<Block> LED_PANEL = partyLight(LightType.LED_PANEL);
    public static final RegistryObject<Block> LASER = partyLight(LightType.LASER);
    public static final RegistryObject<Block> FOG_MACHINE = partyLight(LightType.FOG);

    /**
     * The item names are literal strings, while the light block names come from LightType.id().
     * Renaming either side does not update the other.
     */
    public static final RegistryObject<Item> PAR_LIGHT_ITEM = ITEMS.register("par_light",
            () -> new BlockItem(PAR_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> STROBE_BAR_ITEM = ITEMS.register("strobe_bar",
            () -> new BlockItem(STROBE_BAR.get(), new Item.Properties()));
    public static final RegistryObject<Item> LED_PANEL_ITEM = ITEMS.register("led_panel",
            () -> new BlockItem(LED_PANEL.get(), new Item.Properties()));
    public static final RegistryObject<Item> LASER_ITEM = ITEMS.register("laser",
            () -> new BlockItem(LASER.get(), new Item.Properties()));
    public static final RegistryObject<Item> FOG_MACHINE_ITEM = ITEMS.register("fog_machine",
            () -> new BlockItem(FOG_MACHINE.get(), new Item.Properties()));

    /**
     * Unlike the other blocks, the cable's chain passes a single strength value, uses its own
     * sound type and two extra argument-free calls. It also sets PushReaction.DESTROY, so a piston
     * breaks the cable instead of moving it.
     */
    public static final RegistryObject<Block> CABLE = BLOCKS.register("cable",
            () -> new CableBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60978_(0.2f)
                    .m_60918_(SoundType.f_56745_)
                    .m_60910_()
                    .m_60955_()
                    .m_278166_(PushReaction.DESTROY)));

    public static final RegistryObject<Item> CABLE_ITEM = ITEMS.register("cable",
            () -> new BlockItem(CABLE.get(), new Item.Properties()));

    /**
     * Same numbers as the speaker, but with a different map colour and sound type.
     */
    public static final RegistryObject<Block> CABLE_BRIDGE = BLOCKS.register("cable_bridge",
            () -> new CableBridgeBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283818_)
                    .m_60913_(1.5f, 6f)
                    .m_60918_(SoundType.f_56742_)));

    public static final RegistryObject<Item> CABLE_BRIDGE_ITEM = ITEMS.register("cable_bridge",
            () -> new BlockItem(CABLE_BRIDGE.get(), new Item.Properties()));

    /**
     * Shares the controller's numbers and sound type but uses a different map colour.
     */
    public static final RegistryObject<Block> TRUSS = BLOCKS.register("truss",
            () -> new TrussBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(2f, 6f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()));

    public static final RegistryObject<Item> TRUSS_ITEM = ITEMS.register("truss",
            () -> new BlockItem(TRUSS.get(), new Item.Properties()));

    public static final RegistryObject<Block> CONTROLLER = BLOCKS.register("controller",
            () -> new ControllerBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(2f, 6f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()));

    public static final RegistryObject<Item> CONTROLLER_ITEM = ITEMS.register("controller",
            () -> new BlockItem(CONTROLLER.get(), new Item.Properties()));

    /**
     * Valid only on CONTROLLER, so a ControllerBlockEntity is tied to that one block.
     */
    public static final RegistryObject<BlockEntityType<ControllerBlockEntity>> CONTROLLER_BE =
            BLOCK_ENTITIES.register("controller",
                    () -> BlockEntityType.Builder.m_155273_(ControllerBlockEntity::new, CONTROLLER.get()).m_58966_(null));

    /**
     * The MP3 player and every remote, goggles and wrench item pass 1 to the same Item.Properties
     * call. None of them has a block behind it.
     */
    public static final RegistryObject<Item> MP3_PLAYER = ITEMS.register("mp3_player",
            () -> new Mp3PlayerItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Block> LIGHT_CONTROLLER = BLOCKS.register("light_controller",
            () -> new LightControllerBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(2f, 6f)
                    .m_60918_(SoundType.f_56743_)));

    public static final RegistryObject<Item> LIGHT_CONTROLLER_ITEM = ITEMS.register("light_controller",
            () -> new BlockItem(LIGHT_CONTROLLER.get(), new Item.Properties()));

    public static final RegistryObject<BlockEntityType<LightControllerBlockEntity>> LIGHT_CONTROLLER_BE =
            BLOCK_ENTITIES.register("light_controller",
                    () -> BlockEntityType.Builder.m_155273_(LightControllerBlockEntity::new, LIGHT_CONTROLLER.get()).m_58966_(null));

    public static final RegistryObject<Item> DJ_REMOTE = ITEMS.register("dj_remote",
            () -> new DjRemoteItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> SPEAKER_REMOTE = ITEMS.register("speaker_remote",
            () -> new SpeakerRemoteItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> LIGHT_REMOTE = ITEMS.register("light_remote",
            () -> new LightRemoteItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> GOGGLES = ITEMS.register("goggles",
            () -> new GogglesItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> WRENCH = ITEMS.register("wrench",
            () -> new WrenchItem(new Item.Properties().m_41487_(1)));

    /**
     * One type serves all five light blocks. A new LightType needs a partyLight field and an entry
     * in this list; otherwise its block is not among this type's valid blocks.
     */
    public static final RegistryObject<BlockEntityType<PartyLightBlockEntity>> PARTY_LIGHT_BE =
            BLOCK_ENTITIES.register("party_light",
                    () -> BlockEntityType.Builder.m_155273_(PartyLightBlockEntity::new,
                            PAR_LIGHT.get(), STROBE_BAR.get(), LED_PANEL.get(), LASER.get(), FOG_MACHINE.get()).m_58966_(null));

    /**
     * The icon is a supplier, so SPEAKER_ITEM.get() only runs when the tab is drawn, after items
     * exist. withTabsBefore places the tab after the vanilla tab given.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.voicespeakers"))
            .m_257737_(() -> new ItemStack(SPEAKER_ITEM.get()))
            .withTabsBefore(CreativeModeTabs.f_256731_)
            .m_257501_((parameters, out) -> {
                // The tab shows items in exactly this order, and only the items listed. All
                // eighteen registered items appear here once each, so a new item must be added
                // here to show up in the tab.
                out.m_246326_(SPEAKER_ITEM.get());
                out.m_246326_(CONTROLLER_ITEM.get());
                out.m_246326_(MP3_PLAYER.get());
                out.m_246326_(SPEAKER_REMOTE.get());
                out.m_246326_(LIGHT_CONTROLLER_ITEM.get());
                out.m_246326_(BEAT_DETECTOR_ITEM.get());
                out.m_246326_(PAR_LIGHT_ITEM.get());
                out.m_246326_(STROBE_BAR_ITEM.get());
                out.m_246326_(LED_PANEL_ITEM.get());
                out.m_246326_(LASER_ITEM.get());
                out.m_246326_(FOG_MACHINE_ITEM.get());
                out.m_246326_(DJ_REMOTE.get());
                out.m_246326_(LIGHT_REMOTE.get());
                out.m_246326_(GOGGLES.get());
                out.m_246326_(CABLE_ITEM.get());
                out.m_246326_(CABLE_BRIDGE_ITEM.get());
                out.m_246326_(TRUSS_ITEM.get());
                out.m_246326_(WRENCH.get());
            })
            .m_257652_());

    /**
     * Prevents instances; all access goes through the static fields and register.
     */
    private ModRegistry() {
    }

    /**
     * Called from static field initializers, so it reads BLOCKS at class-init time. BLOCKS is
     * declared before the light fields; if the light fields were moved above it, BLOCKS would
     * still be null and the call would throw. The per-state function indexes
     * PartyLightBlock.LIGHT_LEVELS with what state.m_61143_ returns for PartyLightBlock.LIGHT, so
     * every possible result must fall inside that array.
     */
    private static RegistryObject<Block> partyLight(LightType type) {
        return BLOCKS.register(type.id(), () -> lightBlock(type, BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(1f, 6f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60953_(state -> PartyLightBlock.LIGHT_LEVELS[state.m_61143_(PartyLightBlock.LIGHT)])));
    }

    // LED panels get their own block class; all other light types share PartyLightBlock
    private static PartyLightBlock lightBlock(LightType type, BlockBehaviour.Properties props) {
        // The return type is PartyLightBlock, so LedPanelBlock must extend it. For example,
        // LightType.LED_PANEL yields a LedPanelBlock and LightType.LASER yields a plain
        // PartyLightBlock.
        return type == LightType.LED_PANEL ? new LedPanelBlock(type, props) : new PartyLightBlock(type, props);
    }

    /**
     * Calling this static method first initializes the class, so every entry is already queued
     * before any register attaches to the bus. The call order here does not decide the order in
     * which registries fill; Forge fires each registry's event on its own. Call it once, from mod
     * construction, with the mod event bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        PARTICLES.register(modBus);
        TABS.register(modBus);
    }
}
