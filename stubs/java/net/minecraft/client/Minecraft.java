/* Host stand-in for Minecraft's Minecraft client (see README): the singleton with its level, player,
   current screen, options, font, renderers, particle engine and task queue. When the game starts
   (host.Launcher.start, after the options are loaded) it opens the default OpenAL device through LWJGL
   as the game's sound engine does: context current, per-source distance models enabled, listener gain
   at the master volume; each rendered frame puts the listener at the camera (no device: the client
   runs without sound). */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTSourceDistanceModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import host.Sides;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    /** level. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** screen. */
    public Screen f_91080_;
    /** options. */
    public final Options f_91066_;
    /** font. */
    public final Font f_91062_ = new Font();
    /** gameRenderer. */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** particleEngine. */
    public final ParticleEngine f_91061_;

    private final Window window = new Window(1280, 720, 2);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ClientPacketListener connection = new ClientPacketListener();
    private long soundDevice;
    private long soundContext;

    private Minecraft() {
        Path gameDir = Paths.get(System.getProperty("voicespeakers.run", "run"));
        this.f_91066_ = new Options(gameDir);
        this.f_91061_ = new ParticleEngine(textureManager);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    }

    /** getInstance. */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Host: opens the sound device unless it is open (again after m_91395_, for the next game). */
    public void openSound() {
        if (soundContext != 0L) return;
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                LOGGER.warn("No OpenAL device: the client runs without sound");
                return;
            }
            ALCCapabilities alcCapabilities = ALC.createCapabilities(device);
            long context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L) {
                ALC10.alcCloseDevice(device);
                LOGGER.warn("No OpenAL context: the client runs without sound");
                return;
            }
            ALC10.alcMakeContextCurrent(context);
            if (AL.createCapabilities(alcCapabilities).AL_EXT_source_distance_model) {
                AL10.alEnable(EXTSourceDistanceModel.AL_SOURCE_DISTANCE_MODEL);
            }
            AL10.alListenerf(AL10.AL_GAIN, f_91066_.m_92147_(SoundSource.MASTER));
            soundDevice = device;
            soundContext = context;
            LOGGER.info("Sound engine started on {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (Throwable t) {
            LOGGER.warn("OpenAL failed to start: the client runs without sound", t);
        }
    }

    /** Host: the sound listener at the camera, facing along its look vector with its up vector. */
    public void moveListener(Camera camera) {
        if (soundContext == 0L) return;
        Vec3 at = camera.m_90583_();
        Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F).rotate(camera.m_253121_());
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.m_253121_());
        AL10.alListener3f(AL10.AL_POSITION, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_);
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[] {look.x, look.y, look.z, up.x, up.y, up.z});
    }

    /** stop: closes the sound device (which finishes its output). */
    public void m_91395_() {
        if (soundContext != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(soundContext);
            ALC10.alcCloseDevice(soundDevice);
            soundContext = 0L;
            soundDevice = 0L;
        }
    }

    /** setScreen: the old screen is removed, the new one initialised at the window's GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.m_90855_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** execute: runs the task on the client thread at its next tick. */
    public void execute(Runnable task) {
        Sides.CLIENT_TASKS.add(task);
    }

    /** isPaused: single player pauses while a pause screen is open. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /** getConnection: present while a player is in a game. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : connection;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockRenderer. */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getModelManager. */
    public ModelManager m_91304_() {
        return modelManager;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }
}
