/* Host part (not Minecraft): the client's verbs. setup posts the client registration events in the
   game's order and keeps what was registered; the other verbs press keys, read and work the current
   screen through its own input handlers, render one frame and tick the client. */
package host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClientHost {
    /** The player model layers the game registers itself. */
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(new ResourceLocation("player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation(new ResourceLocation("player_slim"), "main");

    /** What the mod registered. */
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BLOCK_ENTITY_RENDERERS = new LinkedHashMap<>();
    public static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYER_DEFINITIONS = new LinkedHashMap<>();
    public static final Set<ResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();
    public static final Map<String, PlayerRenderer> SKINS = new LinkedHashMap<>();

    private static final float PARTIAL_TICK = 0.0F;
    private static GuiGraphics lastGui;
    private static Screen lastGuiScreen;
    private static double mouseX;
    private static double mouseY;

    private ClientHost() {}

    // ---- setup

    /** Posts the client registration events on the mod bus in the game's order and applies them. */
    public static void setup(IEventBus modBus) {
        Minecraft mc = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        mc.f_91066_.m_92140_();

        modBus.post(new RegisterParticleProvidersEvent(mc.f_91061_));
        mc.f_91061_.reloadSprites(ForgeRegistries.PARTICLE_TYPES::getKey);

        LAYER_DEFINITIONS.put(PLAYER, PlayerModel::createLayer);
        LAYER_DEFINITIONS.put(PLAYER_SLIM, PlayerModel::createLayer);
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(LAYER_DEFINITIONS));
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        LAYER_DEFINITIONS.forEach((layer, supplier) -> roots.put(layer, supplier.get()));
        mc.m_167973_().setRoots(roots);

        modBus.post(new EntityRenderersEvent.RegisterRenderers(BLOCK_ENTITY_RENDERERS));
        mc.m_167982_().createRenderers(BLOCK_ENTITY_RENDERERS);

        modBus.post(new ModelEvent.RegisterAdditional(ADDITIONAL_MODELS));
        Map<ResourceLocation, BakedModel> baked = bakeModels(mc);
        modBus.post(new ModelEvent.ModifyBakingResult(baked));
        mc.m_91304_().apply(baked);

        SKINS.put("default", new PlayerRenderer(mc.m_167973_().m_171103_(PLAYER), false));
        SKINS.put("slim", new PlayerRenderer(mc.m_167973_().m_171103_(PLAYER_SLIM), true));
        modBus.post(new EntityRenderersEvent.AddLayers(new LinkedHashMap<String, EntityRenderer<? extends Player>>(SKINS),
                mc.m_167973_()));
    }

    /** Every block state's model, every item's inventory model and the additional models; there are
        no model files, so each bakes to the missing model. */
    private static Map<ResourceLocation, BakedModel> bakeModels(Minecraft mc) {
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        BakedModel missing = mc.m_91304_().m_119409_();
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            for (BlockState state : allStates(block)) {
                baked.put(BlockRenderDispatcher.modelLocation(state), missing);
            }
        }
        for (ResourceLocation item : ForgeRegistries.ITEMS.getKeys()) {
            baked.put(new ModelResourceLocation(item, "inventory"), missing);
        }
        for (ResourceLocation extra : ADDITIONAL_MODELS) {
            baked.put(extra, missing);
        }
        return baked;
    }

    private static List<BlockState> allStates(Block block) {
        StateDefinition<Block, BlockState> definition = block.m_49965_();
        List<Property<?>> properties = new ArrayList<>(definition.m_61092_());
        List<BlockState> states = new ArrayList<>();
        collect(definition, properties, new Comparable<?>[properties.size()], 0, states);
        return states;
    }

    private static void collect(StateDefinition<Block, BlockState> definition, List<Property<?>> properties,
                                Comparable<?>[] values, int index, List<BlockState> out) {
        if (index == properties.size()) {
            out.add(definition.state(values));
            return;
        }
        for (Comparable<?> value : properties.get(index).m_6908_()) {
            values[index] = value;
            collect(definition, properties, values, index + 1, out);
        }
    }

    /** The baked model the game would draw for a block state. */
    public static BakedModel blockModel(BlockState state) {
        return Minecraft.m_91087_().m_91289_().m_110910_(state);
    }

    // ---- keys

    /** Holds a key down: a screen gets it as a key press, otherwise its key mappings count a click. */
    public static void pressKey(int keyCode) {
        Minecraft mc = Minecraft.m_91087_();
        InputConstants.PRESSED.add(keyCode);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_7933_(keyCode, 0, modifiers());
        } else {
            KeyMapping.m_90837_(key, true);
            KeyMapping.m_90835_(key);
        }
    }

    /** Lets a key go. */
    public static void releaseKey(int keyCode) {
        InputConstants.PRESSED.remove(keyCode);
        KeyMapping.m_90837_(InputConstants.Type.KEYSYM.getOrCreate(keyCode), false);
    }

    /** Presses a key mapping by name ("key.voicespeakers.open_input"): its key, or itself when unbound. */
    public static void press(String name) {
        press(mapping(name));
    }

    public static void press(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0) {
            pressKey(key.m_84873_());
        } else {
            mapping.m_7249_(true);
            mapping.click();
        }
    }

    public static void release(String name) {
        release(mapping(name));
    }

    public static void release(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0) {
            releaseKey(key.m_84873_());
        } else {
            mapping.m_7249_(false);
        }
    }

    /** Press and release. */
    public static void tap(String name) {
        press(name);
        release(name);
    }

    public static KeyMapping mapping(String name) {
        KeyMapping mapping = KeyMapping.all().get(name);
        if (mapping == null) throw new IllegalArgumentException("No key mapping " + name);
        return mapping;
    }

    private static int modifiers() {
        int mods = 0;
        if (Screen.m_96638_()) mods |= 1;
        if (Screen.m_96637_()) mods |= 2;
        return mods;
    }

    // ---- screens

    public static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Opens a screen as the game does (Minecraft.setScreen). */
    public static void open(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
    }

    /** The current screen printed: title, widgets with their labels and values, and the text drawn by
        the last frame (a frame is rendered first if this screen has not been drawn yet). */
    public static String printScreen() {
        Screen screen = screen();
        if (screen == null) return "(no screen)";
        if (lastGuiScreen != screen) renderFrame();
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(screen.m_96636_().getString())
                .append(" (").append(screen.getClass().getSimpleName()).append(")\n");
        List<AbstractWidget> widgets = screen.m_6702_();
        for (int i = 0; i < widgets.size(); i++) {
            out.append("  [").append(i).append("] ").append(describe(widgets.get(i))).append('\n');
        }
        out.append("Text:\n");
        for (GuiGraphics.Text text : lastGui.texts) {
            out.append("  (").append(text.x()).append(',').append(text.y()).append(") ").append(text.text()).append('\n');
        }
        return out.toString();
    }

    public static String describe(AbstractWidget w) {
        StringBuilder s = new StringBuilder();
        String kind = w instanceof AbstractSliderButton ? "Slider" : w instanceof Checkbox ? "Checkbox"
                : w instanceof EditBox ? "EditBox" : w.getClass().getSimpleName().isEmpty() ? "Widget" : w.getClass().getSimpleName();
        s.append(kind).append(" \"").append(w.m_6035_().getString()).append('"');
        if (w instanceof AbstractSliderButton slider) s.append(String.format(" value=%.3f", slider.value()));
        if (w instanceof Checkbox box) s.append(box.m_93840_() ? " [x]" : " [ ]");
        if (w instanceof EditBox box) {
            s.append(" value=\"").append(box.m_94155_()).append('"');
            if (box.hint() != null) s.append(" hint=\"").append(box.hint().getString()).append('"');
            if (!box.editable()) s.append(" not-editable");
        }
        if (!w.f_93623_) s.append(" inactive");
        if (!w.f_93624_) s.append(" hidden");
        if (w.m_278622_() != null) s.append(" tooltip=\"").append(w.m_278622_().message().getString().replace("\n", "\\n")).append('"');
        return s.toString();
    }

    /** The visible widget whose label is the text (exactly, else the first that starts with it). */
    public static AbstractWidget widget(String label) {
        Screen screen = requireScreen();
        for (AbstractWidget w : screen.m_6702_()) {
            if (w.f_93624_ && w.m_6035_().getString().equals(label)) return w;
        }
        for (AbstractWidget w : screen.m_6702_()) {
            if (w.f_93624_ && w.m_6035_().getString().startsWith(label)) return w;
        }
        throw new IllegalArgumentException("No widget \"" + label + "\" on " + printScreen());
    }

    /** Clicks (press and release) the middle of the widget with this label; true if the click was taken. */
    public static boolean click(String label) {
        AbstractWidget w = widget(label);
        return clickAt(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
    }

    /** Clicks a point of the current screen. */
    public static boolean clickAt(double x, double y) {
        Screen screen = requireScreen();
        mouseX = x;
        mouseY = y;
        boolean taken = screen.m_6375_(x, y, 0);
        Screen now = screen();
        if (now != null) now.m_6348_(x, y, 0);
        return taken;
    }

    /** Drags with the left button from one point of the screen to another (press, drag, release). */
    public static boolean dragAt(double fromX, double fromY, double toX, double toY) {
        Screen screen = requireScreen();
        mouseX = toX;
        mouseY = toY;
        screen.m_6375_(fromX, fromY, 0);
        boolean taken = screen.m_7979_(toX, toY, 0, toX - fromX, toY - fromY);
        Screen now = screen();
        if (now != null) now.m_6348_(toX, toY, 0);
        return taken;
    }

    /** Turns the mouse wheel over a point of the screen. */
    public static boolean scrollAt(double x, double y, double delta) {
        return requireScreen().m_6050_(x, y, delta);
    }

    /** Sets the slider whose label starts with the text by clicking at the place for the value (0..1). */
    public static boolean setSlider(String label, double value) {
        AbstractWidget w = widget(label);
        if (!(w instanceof AbstractSliderButton)) throw new IllegalArgumentException(label + " is no slider");
        return clickAt(w.m_252754_() + 4 + value * (w.m_5711_() - 8), w.m_252907_() + w.m_93694_() / 2.0);
    }

    /** The edit boxes of the screen, in order. */
    public static List<EditBox> editBoxes() {
        List<EditBox> boxes = new ArrayList<>();
        for (AbstractWidget w : requireScreen().m_6702_()) {
            if (w instanceof EditBox box) boxes.add(box);
        }
        return boxes;
    }

    /** The edit box with this label or hint. */
    public static EditBox editBox(String labelOrHint) {
        for (EditBox box : editBoxes()) {
            if (box.m_6035_().getString().equals(labelOrHint)
                    || box.hint() != null && box.hint().getString().equals(labelOrHint)) {
                return box;
            }
        }
        throw new IllegalArgumentException("No edit box \"" + labelOrHint + "\"");
    }

    /** Clicks into the box, moves to its end and types the text, key by key. */
    public static void type(EditBox box, String text) {
        focus(box);
        Screen screen = requireScreen();
        for (char c : text.toCharArray()) {
            screen.m_5534_(c, 0);
        }
    }

    public static void type(int index, String text) {
        type(editBoxes().get(index), text);
    }

    public static void type(String labelOrHint, String text) {
        type(editBox(labelOrHint), text);
    }

    /** Clicks into the box and deletes its text with Backspace. */
    public static void clear(EditBox box) {
        focus(box);
        for (int i = box.m_94155_().length(); i > 0; i--) {
            requireScreen().m_7933_(259, 0, 0);
        }
    }

    private static void focus(EditBox box) {
        clickAt(box.m_252754_() + box.m_5711_() / 2.0, box.m_252907_() + box.m_93694_() / 2.0);
        requireScreen().m_7933_(269, 0, 0);
    }

    /** Closes the screen with Escape, as a player would. */
    public static void close() {
        pressKey(256);
        releaseKey(256);
    }

    private static Screen requireScreen() {
        Screen screen = screen();
        if (screen == null) throw new IllegalStateException("No screen open");
        return screen;
    }

    // ---- frames and ticks

    /** The GuiGraphics of the last frame (its recorded text). */
    public static GuiGraphics lastGui() {
        return lastGui;
    }

    /** Renders one frame: render tick START, the level (players with their layers, block entity
        renderers, particles and the level stages the mod uses), the HUD (RenderGuiEvent.Post), the
        screen, render tick END. What was drawn is in BufferBuilder.FRAME and lastGui(). */
    public static void renderFrame() {
        Minecraft mc = Minecraft.m_91087_();
        BufferBuilder.FRAME.clear();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        ClientLevel level = mc.f_91073_;
        if (level != null && mc.f_91074_ != null) {
            Camera camera = setupCamera(mc);
            mc.m_167982_().f_112249_ = camera;
            mc.moveListener(camera);
            PoseStack pose = new PoseStack();
            Vec3 cam = camera.m_90583_();
            for (Player player : level.m_6907_()) {
                if (!(player instanceof AbstractClientPlayer client)) continue;
                if (client == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
                pose.m_85836_();
                pose.m_85837_(client.m_20185_() - cam.f_82479_, client.m_20186_() - cam.f_82480_, client.m_20189_() - cam.f_82481_);
                BlockPos at = new BlockPos((int) Math.floor(client.m_20185_()), (int) Math.floor(client.m_20186_()),
                        (int) Math.floor(client.m_20189_()));
                SKINS.get("default").m_7392_(client, client.m_6080_(), PARTIAL_TICK, pose, buffers, LevelRenderer.m_109541_(level, at));
                pose.m_85849_();
            }
            for (BlockEntity be : level.blockEntities()) {
                mc.m_167982_().m_112267_(be, PARTIAL_TICK, pose, buffers);
            }
            stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, camera);
            buffers.m_109911_();
            stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, camera);
            mc.f_91061_.render(camera, PARTIAL_TICK);
            stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, camera);
            buffers.m_109911_();
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, camera);
        }
        GuiGraphics gui = new GuiGraphics(buffers);
        if (level != null && !mc.f_91066_.f_92062_) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));
        }
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_88315_(gui, (int) mouseX, (int) mouseY, PARTIAL_TICK);
        }
        gui.m_280262_();
        lastGui = gui;
        lastGuiScreen = mc.f_91080_;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Camera camera) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, camera));
    }

    private static Camera setupCamera(Minecraft mc) {
        Camera camera = mc.f_91063_.m_109153_();
        camera.setup(mc.f_91074_, mc.f_91074_.getXRot(), mc.f_91074_.m_6080_());
        return camera;
    }

    /** One client tick: queued client tasks, ClientTickEvent START, the screen tick (with no screen:
        the hotbar key clicks left over select their slot), particles tick, ClientTickEvent END. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        Sides.drain(Sides.CLIENT_TASKS);
        if (mc.f_91074_ != null) setupCamera(mc);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_86600_();
        } else if (mc.f_91074_ != null) {
            for (int slot = 0; slot < mc.f_91066_.f_92056_.length; slot++) {
                while (mc.f_91066_.f_92056_[slot].m_90859_()) Host.select(slot);
            }
        }
        if (mc.f_91073_ != null && !mc.m_91104_()) mc.f_91061_.m_107388_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The client leaves the game: ClientPlayerNetworkEvent.LoggingOut, then no screen, level or player. */
    public static void loggingOut() {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.m_91152_(null);
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.f_91061_.m_107301_();
    }

    /** Stops the client: closes the sound device (which finishes the wave file). */
    public static void stop() {
        Minecraft.m_91087_().m_91395_();
    }
}
