/*
 * Holds the server-side state of a party light block and renders it on the client: look settings,
 * on/off switches, rotation offsets, fog settings and the current power level. The server sets
 * power through refresh, which advances the step counter and hands power and steps to LightSync;
 * clients get the rest through the level's block update and read it back in onDataPacket and
 * handleUpdateTag. A light driven by a controller reads power and steps on the client from
 * LightStateCache, keyed by the controller's packed position, instead of its own fields. Every
 * change ends in updateLight, which maps the state to the block's LIGHT property and spaces those
 * writes at least LIGHT_CHANGE_TICKS apart.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ClientDevices;
import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.audio.LightDriver;
import de.zennolor.voicespeakers.audio.LightNetwork;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.audio.LightSync;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class PartyLightBlockEntity extends BlockEntity {
    /**
     * Saved by ordinal in both saveLook and the block entity tag, so reordering or inserting
     * constants changes what existing saves load as.
     */
    public enum Mode {
        BRIGHTNESS("Brightness"),
        FADE("Color fade"),
        RAINBOW("Rainbow"),
        STROBE("Strobe");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Any ordinal outside the table, such as -1 or 4, falls back to BRIGHTNESS instead of
         * throwing, so a bad stored value still loads.
         */
        public static Mode byOrdinal(int ordinal) {
            Mode[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BRIGHTNESS;
        }
    }

    public enum Movement {
        SWEEP("Sweep"),
        STEP("Step on beat"),
        FOLLOW("Spread with signal"),
        STATIC("Static");

        private final String label;

        Movement(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static Movement byOrdinal(int ordinal) {
            Movement[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : SWEEP;
        }
    }

    public enum Source {
        BEAT("Beat"),
        KICK("Kick"),
        LOWS("Lows (bass)"),
        MIDS("Mids"),
        HIGHS("Highs"),
        ENERGY("Energy");

        private final String label;

        Source(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * True only for the two sources that arrive as discrete hits; LOWS, MIDS, HIGHS and ENERGY
         * return false.
         */
        public boolean pulses() {
            return this == BEAT || this == KICK;
        }

        public static Source byOrdinal(int ordinal) {
            Source[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BEAT;
        }
    }

    public enum FogMode {
        GROUND("Ground fog"),
        BURST("Burst"),
        HAZE("Haze");

        private final String label;

        FogMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static FogMode byOrdinal(int ordinal) {
            FogMode[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : GROUND;
        }
    }

    /**
     * Resolves the color for the given mode and power level.
     */
    public static int colorAt(Mode mode, int color1, int color2, int power) {
        // BRIGHTNESS and STROBE return color1 unchanged; FADE and RAINBOW scale the power level
        // 1..15 into their own ranges.
        return switch (mode) {
            default -> color1; // brightness and strobe keep the first color
            // fade: lowest level = color1, full power = color2
            case FADE -> lerpColor(color1, color2, (power - 1) / 14f);
            // The first argument runs from 0 at power 1 to 14/15 * 0.83 ≈ 0.775 at power 15, with
            // saturation and value fixed at 1.
            case RAINBOW -> Mth.m_14169_((power - 1) / 15f * 0.83f, 1f, 1f);
        };
    }

    /**
     * Strobe rate from the power level: slow at low levels, fast at full power.
     */
    public static float strobeRate(int power) {
        // Linear in power: power 0 gives 2, power 5 gives 5, power 15 gives 11.
        return 2f + power * 0.6f;
    }

    public static int lerpColor(int from, int to, float t) {
        // t is clamped to 0..1 first, so out-of-range inputs return one endpoint instead of
        // overshooting.
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is interpolated on its own; for example from 0x000000 to 0xFF0000 at t =
        // 0.5 red becomes round(127.5) = 128.
        int r = Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        // Only the low 24 bits are rebuilt, so any alpha byte in the inputs is dropped from the
        // result.
        return (r << 16) | (g << 8) | b;
    }

    public static int scaleColor(int color, float factor) {
        // Multiplies each channel and rounds; for example 0x804020 at factor 0.5 becomes 0x402010.
        return (Math.round(((color >> 16) & 255) * factor) << 16)
                | (Math.round(((color >> 8) & 255) * factor) << 8)
                | Math.round((color & 255) * factor);
    }

    /**
     * Minimum number of game ticks between two writes of the block's LIGHT property in
     * updateLight.
     */
    private static final int LIGHT_CHANGE_TICKS = 4;

    private Mode mode = Mode.BRIGHTNESS;
    private int color1 = 0xFF3B6E;
    private int color2 = 0x2F7BFF;
    /**
     * Whether the lamp may set a non-zero LIGHT property at all; desiredLightStep returns 0
     * whenever this is false.
     */
    private boolean emitLight;
    /**
     * The lamp can be switched off completely (no light) without having to destroy it.
     */
    private boolean enabled = true;
    /**
     * The lamp glows even when no music is playing.
     */
    private boolean idleGlow;
    /** Mirrored: the beam/spotlight/head is mounted hanging from below (ceiling). */
    private boolean mirror;
    /** The beam can be switched off independently. */
    private boolean beam = true;
    private Movement movement = Movement.SWEEP;
    private Source source = Source.BEAT;
    /**
     * Controlled by a light controller.
     */
    private boolean driven;
    /**
     * The light controller driving this light, or null.
     */
    @Nullable
    private BlockPos lightController;
    /**
     * Step counter, advanced each time the power goes from off to on (wraps at 256).
     */
    private int steps;
    /** Light level, server-authoritative, synced to the client for rendering (0 = dark). */
    private int power;
    /** Game tick of the last block-light change (changes are spaced by LIGHT_CHANGE_TICKS). */
    private long lastLightChange = -100;

    /**
     * Rotation offsets in degrees, each wrapped to -180..180.
     */
    private float rotX;
    private float rotY;
    private float rotZ;
    /** The rotation built from the three angles; null while all axes are 0. */
    @Nullable
    private org.joml.Quaternionf rotation;
    /**
     * Whether music is currently playing for this light.
     */
    private boolean musicOn;

    // fog settings (fog lights only)
    private FogMode fogMode = FogMode.GROUND;
    /**
     * The default of 60 matches the fallback used when loading a tag without FogAmount; the value
     * is always kept within 0..100.
     */
    private int fogAmount = 60;
    // client-side fog effect state, not saved to NBT
    public float fogOut;
    public float fogSpawnDebt;
    public int fogCooldown;
    public int fogBurstCooldown;
    public final int[] fogLive = new int[1];
    public float fogHaze;
    public int fogTicks;
    /**
     * Starts as a grey with a slight blue bias; like the fields above it, this is client-side only
     * and never saved.
     */
    public final float[] fogTint = {0.3f, 0.3f, 0.32f};

    // client-side display state for rendering
    public float displayLevel, laserYaw, laserPitch, laserSpread = 1f, displayReach;
    public long lastFrameNanos;
    // cached laser hit distances and their directions (xyz per entry)
    public final float[] laserHits = new float[8];
    /**
     * Flat xyz layout: the direction for laserHits[i] occupies laserDirs[3*i] to laserDirs[3*i +
     * 2].
     */
    public final float[] laserDirs = new float[8 * 3];
    /**
     * Long.MIN_VALUE marks the cached hits as stale; updateRotation and displayRotation reset it
     * to this value whenever the aim changes.
     */
    public long laserHitTick = Long.MIN_VALUE;

    public PartyLightBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.PARTY_LIGHT_BE.get(), pos, state);
    }

    public FogMode getFogMode() {
        return fogMode;
    }

    public int getFogAmount() {
        return fogAmount;
    }

    /** Applies the fog settings and syncs them to clients (like {@link #applySettings}). */
    public void applyFogSettings(FogMode newMode, int newAmount) {
        fogMode = newMode;
        // The amount is clamped to 0..100, so 150 is stored as 100 and -5 as 0.
        fogAmount = Math.max(0, Math.min(100, newAmount));
        m_6596_();
        // Only the server sends the block update; on the client the fields change locally.
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On the client the entity joins ClientDevices; on the server it asks LightDriver,
        // ControllerNetwork and LightNetwork to recheck this position.
        if (f_58857_ != null && f_58857_.f_46443_) {
            // client: register for client-side device updates
            ClientDevices.add(this);
        } else if (f_58857_ instanceof ServerLevel sl) {
            LightDriver.recheck(sl, f_58858_);
            ControllerNetwork.markDirty(sl);
            LightNetwork.markDirty(sl, f_58858_);
        }
    }

    /**
     * Updates the driving light controller and the block light.
     */
    public void reconcileDriven(@Nullable BlockPos controller) {
        // setDriven calls updateLight only indirectly when detaching while music was on, so this
        // second call makes sure the block light also follows an attach or a controller change.
        setDriven(controller);
        updateLight();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // On the client this leaves ClientDevices, balancing the registration done in onLoad.
        if (f_58857_ != null && f_58857_.f_46443_) {
            ClientDevices.remove(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ != null && f_58857_.f_46443_) {
            ClientDevices.remove(this);
        }
    }

    public LightType type() {
        BlockState st = m_58900_();
        // If the block at this position is not a PartyLightBlock, the light is treated as
        // LightType.PAR.
        return st.m_60734_() instanceof PartyLightBlock plb ? plb.type() : LightType.PAR;
    }

    public Mode getMode() {
        return mode;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public boolean emitsLight() {
        return emitLight;
    }

    public boolean hasBeam() {
        return beam;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Switches the lamp on or off; a disabled lamp reports zero power and emits no light.
     */
    public void setEnabled(boolean on) {
        // Repeating the current value returns early, so no save, sync or light update is
        // triggered.
        if (enabled == on) return;
        enabled = on;
        m_6596_();
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2);
        }
        // A disabled lamp makes desiredLightStep return 0, so the block light goes dark here,
        // subject to the change spacing.
        updateLight();
    }

    /** Mirrored mount: beam and moving head hang from the ceiling. */
    public boolean isMirrored() {
        return mirror;
    }

    public void setMirror(boolean on) {
        if (mirror == on) return;
        mirror = on;
        m_6596_();
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2); // sync the mount change to clients
        }
    }

    /** Sets the mirror flag locally for previews, without saving or syncing. */
    public void setPreviewMirror(boolean on) {
        // Changes the client copy only; the saved and server state keep the old mount.
        mirror = on;
    }

    /** The lamp body glows even when no music is playing. */
    public boolean glowsWithoutMusic() {
        return idleGlow;
    }

    public void setIdleGlow(boolean on) {
        if (idleGlow == on) return;
        idleGlow = on;
        m_6596_();
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2);
        }
        updateLight();
    }

    public int getPower() {
        // Checked before anything else, so a disabled lamp stays at 0 even while a controller is
        // driving it.
        if (!enabled) {
            return 0; // lamp switched off: stays dark
        }
        // All three conditions are needed: on the server, or without a known controller, the
        // method falls through to the stored power field.
        if (driven && lightController != null && f_58857_ != null && f_58857_.f_46443_) {
            // driven on the client: the controller's shared state decides
            long pos = lightController.m_121878_();
            // With idle glow on, an idle controller gives full power 15 regardless of the selected
            // source.
            if (idleGlow && LightStateCache.idle(pos)) {
                return 15; // idle glow: full power while the controller is idle
            }
            return LightStateCache.power(pos, source);
        }
        // Not driven, or on the server: the value set by refresh or setClientPower.
        return power;
    }

    @Nullable
    public BlockPos getLightController() {
        return lightController;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    /** The rotation from the three angles; null while unrotated. */
    @Nullable
    public org.joml.Quaternionf rotation() {
        return rotation;
    }

    // smooth display: the rendered rotation converges exponentially toward the target
    // (time constant TURN_SECONDS)
    private static final org.joml.Quaternionf NO_TURN = new org.joml.Quaternionf();
    /**
     * After TURN_SECONDS the remaining angle has shrunk to about 37 percent (1/e) of where it
     * started.
     */
    private static final float TURN_SECONDS = 0.15f;
    @Nullable
    private org.joml.Quaternionf shownRotation;
    /**
     * Set by setRotation so the next displayRotation call jumps straight to the target.
     */
    private boolean snapRotation;
    private long shownNanos;

    /** The rotation to render with this frame: smoothed while turning,
     *  {@link #rotation()} once settled. */
    public org.joml.Quaternionf displayRotation() {
        // An unrotated light aims toward the identity quaternion.
        org.joml.Quaternionf target = rotation != null ? rotation : NO_TURN;
        long now = System.nanoTime();
        if (shownRotation == null || snapRotation) {
            shownRotation = new org.joml.Quaternionf(target); // first frame or snap requested
            snapRotation = false;
        } else if (now != shownNanos) {
            // Elapsed time in seconds, capped at 0.25 so a long frame pause does not jump the
            // whole way at once.
            float dt = Math.min((now - shownNanos) / 1e9f, 0.25f); // frame hitch guard
            // Comparing the absolute dot product treats q and -q as the same orientation; once
            // this close, the target is copied exactly and smoothing stops.
            if (Math.abs(shownRotation.dot(target)) > 0.99999f) {
                shownRotation.set(target);
            } else {
                // At 60 fps dt ≈ 0.0167, giving a factor of 1 - exp(-0.111) ≈ 0.105 per frame; at
                // the 0.25 cap the factor is about 0.81.
                shownRotation.slerp(target, 1f - (float) Math.exp(-dt / TURN_SECONDS));
                laserHitTick = Long.MIN_VALUE; // aim moved: cached hit distance is stale
            }
        }
        shownNanos = now;
        // Returns the internal quaternion itself, so a caller that changes it also changes the
        // state carried into the next frame.
        return shownRotation;
    }

    /**
     * Sets the rotation offsets, saves and syncs them, and keeps the block's ROTATED
     * property in step.
     */
    public void setRotation(float x, float y, float z) {
        // Also stops a preview rotation that was smoothing from carrying over into the new angles.
        snapRotation = true; // jump without smoothing
        rotX = wrap(x);
        rotY = wrap(y);
        rotZ = wrap(z);
        updateRotation();
        m_6596_();
        // Without a level the angles are still stored and marked; nothing is synced.
        if (f_58857_ == null) return;
        // Runs on both sides, so whichever side sets the rotation also sets ROTATED on its own
        // block state.
        syncRotatedState();
        if (!f_58857_.f_46443_) {
            // The state is read from the level here rather than from the cached state.
            BlockState st = f_58857_.m_8055_(f_58858_);
            f_58857_.m_7260_(f_58858_, st, st, 2);
        }
    }

    /** Sets the block's ROTATED property once the light has a rotation. */
    private void syncRotatedState() {
        // Returns early when there is no level or the level check on this position fails.
        if (f_58857_ == null || !f_58857_.m_46749_(f_58858_)) return;
        BlockState st = f_58857_.m_8055_(f_58858_);
        boolean rotated = rotation != null;
        // The property is only ever switched on here; clearing the rotation back to zero leaves
        // ROTATED as it is.
        if (rotated && st.m_60734_() instanceof PartyLightBlock
                && st.m_61138_(PartyLightBlock.ROTATED)
                && !st.m_61143_(PartyLightBlock.ROTATED)) {
            f_58857_.m_7731_(f_58858_, st.m_61124_(PartyLightBlock.ROTATED, true), 2);
        }
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        super.onDataPacket(net, pkt);
        // The packet has just replaced the rotation fields, so ROTATED is brought in line on the
        // client.
        syncRotatedState(); // the rotation just arrived
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        syncRotatedState();
    }

    /**
     * Applies the rotation locally, without saving or syncing.
     */
    public void setPreviewRotation(float x, float y, float z) {
        float nx = wrap(x), ny = wrap(y), nz = wrap(z);
        // An unchanged wrapped rotation returns early, which keeps the cached laser hits valid.
        if (nx == rotX && ny == rotY && nz == rotZ) return;
        rotX = nx;
        rotY = ny;
        rotZ = nz;
        updateRotation();
    }

    /**
     * Applies look settings locally, without saving or syncing.
     */
    public void setPreviewSettings(Mode m, int c1, int c2, boolean beamOn, Movement mv, Source src) {
        mode = m;
        // Colors are masked to 24 bits, the same as in applySettings; emitLight is not touched by
        // previews.
        color1 = c1 & 0xFFFFFF;
        color2 = c2 & 0xFFFFFF;
        beam = beamOn;
        movement = mv;
        source = src;
    }

    /** Wraps degrees to -180..180; a non-finite value becomes 0. */
    private static float wrap(float degrees) {
        // For example 190 wraps to -170 and -190 to 170; NaN or infinity fails the finite check
        // and becomes 0.
        float d = Mth.m_14177_(degrees);
        return Float.isFinite(d) ? d : 0f;
    }

    private void updateRotation() {
        // Exactly zero on all three axes means no rotation; saving then omits the RotX, RotY and
        // RotZ keys.
        if (rotX == 0 && rotY == 0 && rotZ == 0) {
            rotation = null;
        } else {
            // Applied in the order yaw (Y), then pitch (X), then roll (Z); swapping the calls
            // changes the resulting orientation for combined angles.
            rotation = new org.joml.Quaternionf()
                    .rotateY((float) Math.toRadians(rotY))
                    .rotateX((float) Math.toRadians(rotX))
                    .rotateZ((float) Math.toRadians(rotZ));
        }
        laserHitTick = Long.MIN_VALUE; // aim changed: the cached hit distance is stale
    }

    public Source getSource() {
        return source;
    }

    public boolean isDriven() {
        return driven;
    }

    /**
     * Sets the driving light controller (null = not driven); detaching clears power
     * and music.
     */
    public void setDriven(@Nullable BlockPos controller) {
        boolean value = controller != null;
        // Computed before the fields are overwritten; moving from one controller to another also
        // counts as a change.
        boolean changed = value != driven || !Objects.equals(controller, lightController);
        driven = value;
        lightController = controller;
        // Detaching also clears music and power so the lamp does not keep a driven level;
        // attaching leaves both untouched.
        if (!value) {
            setMusicOn(false);
            power = 0;
        }
        // Clients are only updated when something actually changed, and only from the server.
        if (changed && f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2); // sync to clients
            // A released light takes its network's redstone input again.
            if (!value) LightNetwork.markDirty(sl, f_58858_);
        }
    }

    /** Whether music is playing for this light; updates the block light on change. */
    public void setMusicOn(boolean value) {
        // Only a real change triggers updateLight, because desiredLightStep depends on musicOn for
        // driven lamps.
        if (musicOn != value) {
            musicOn = value;
            updateLight();
        }
    }

    public Movement getMovement() {
        return movement;
    }

    public int getSteps() {
        // driven on the client: steps come from the controller's shared state
        if (driven && lightController != null && f_58857_ != null && f_58857_.f_46443_) {
            // Same client-side rule as getPower: the controller's shared steps for the selected
            // source replace the local counter.
            return LightStateCache.steps(lightController.m_121878_(), source);
        }
        return steps;
    }

    /**
     * Client-side update of the rendered state; does not mark the block entity changed.
     */
    public void setClientPower(int newPower, int newSteps) {
        // Stored as given, without the masking or the step advance that refresh applies.
        power = newPower;
        steps = newSteps;
    }

    /**
     * Sets the power level; on change syncs power and steps to nearby clients, then
     * refreshes the block light.
     */
    public void refresh(int newPower) {
        if (newPower != power) {
            // Only an off-to-on transition counts as a step, with the counter wrapping at 256: 255
            // goes to 0.
            if (power == 0 && newPower > 0) {
                steps = (steps + 1) & 255; // off -> on: advance the step counter
            }
            power = newPower;
            // A driven lamp's power is not marked for saving here; an undriven lamp's is.
            if (!driven) m_6596_();
            if (f_58857_ instanceof ServerLevel sl) {
                LightSync.markDirty(sl, f_58858_, power, steps);
            }
        }
        // Called even when the power did not change, so a light change that was held back by the
        // spacing is retried.
        updateLight();
    }

    /** Saves the look settings into a tag. */
    public CompoundTag saveLook() {
        // Unlike the block entity tag, this always writes rotation and fog keys and leaves out
        // power, steps and the controller link.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Mode", mode.ordinal());
        tag.m_128405_("Color1", color1);
        tag.m_128405_("Color2", color2);
        tag.m_128379_("EmitLight", emitLight);
        tag.m_128379_("Beam", beam);
        tag.m_128405_("Movement", movement.ordinal());
        tag.m_128405_("Source", source.ordinal());
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("IdleGlow", idleGlow);
        tag.m_128379_("Mirror", mirror);
        tag.m_128350_("RotX", rotX);
        tag.m_128350_("RotY", rotY);
        tag.m_128350_("RotZ", rotZ);
        tag.m_128405_("FogMode", fogMode.ordinal());
        tag.m_128405_("FogAmount", fogAmount);
        return tag;
    }

    /** Applies look settings saved by {@link #saveLook()}. */
    public void applyLook(CompoundTag tag) {
        // A tag without Enabled turns the lamp on.
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
        // tags without fog keys keep the current fog settings
        if (tag.m_128441_("FogMode")) {
            fogMode = FogMode.byOrdinal(tag.m_128451_("FogMode"));
            fogAmount = Math.max(0, Math.min(100, tag.m_128451_("FogAmount")));
        }
        // Missing IdleGlow or Mirror keys read as false here.
        idleGlow = tag.m_128471_("IdleGlow");
        mirror = tag.m_128471_("Mirror");
        // Compared after wrapping, so an equal rotation does not call setRotation, which would
        // trigger a snap and a resync.
        if (tag.m_128441_("RotX")
                && (wrap(tag.m_128457_("RotX")) != rotX || wrap(tag.m_128457_("RotY")) != rotY
                || wrap(tag.m_128457_("RotZ")) != rotZ)) {
            // only when the rotation actually changes
            setRotation(tag.m_128457_("RotX"), tag.m_128457_("RotY"), tag.m_128457_("RotZ"));
        }
        // Called last; it saves, syncs and updates the light once for all the values applied
        // above.
        applySettings(Mode.byOrdinal(tag.m_128451_("Mode")),
                tag.m_128451_("Color1"), tag.m_128451_("Color2"),
                tag.m_128471_("EmitLight"), tag.m_128471_("Beam"),
                Movement.byOrdinal(tag.m_128451_("Movement")),
                Source.byOrdinal(tag.m_128451_("Source")));
    }

    public void applySettings(Mode m, int c1, int c2, boolean light, boolean beamOn, Movement mv, Source src) {
        movement = mv;
        source = src;
        mode = m;
        // The top byte is masked off, so 0xFF123456 is stored as 0x123456.
        color1 = c1 & 0xFFFFFF;
        color2 = c2 & 0xFFFFFF;
        emitLight = light;
        beam = beamOn;
        m_6596_();
        // sync the new settings to the clients
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2);
        }
        updateLight();
    }

    private int desiredLightStep() {
        // Returns a LIGHT step from 0 to 3; fog lights and disabled lamps always get 0.
        if (!enabled || type().isFog()) {
            return 0; // lamp switched off or fog light: no light source
        }
        // A driven lamp ignores power and mode: it gets step 2 when emitLight is on and either
        // music plays or idle glow is set.
        if (driven) {
            // driven lamps glow while music plays, or always with idle glow
            return emitLight && (musicOn
                    || idleGlow) ? 2 : 0;
        }
        if (!emitLight || power <= 0) {
            return 0;
        }
        return switch (mode) {
            // Power 1..5 gives step 1, 6..10 step 2, 11..15 step 3; power 7 gives 2.
            case BRIGHTNESS -> power <= 5 ? 1 : power <= 10 ? 2 : 3;
            // STROBE uses the middle step 2; FADE and RAINBOW use the brightest step 3.
            default -> mode == Mode.STROBE ? 2 : 3;
        };
    }

    private void updateLight() {
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        BlockState st = m_58900_();
        // Blocks whose state lacks the LIGHT property get no light updates.
        if (!st.m_61138_(PartyLightBlock.LIGHT)) return;
        int desired = desiredLightStep();
        // Nothing is written when the state already shows the wanted step, which also leaves
        // lastLightChange untouched.
        if (st.m_61143_(PartyLightBlock.LIGHT) == desired) return;

        long now = sl.m_46467_();
        // With lastLightChange 100 and now 102, remaining is 2, so the write waits; at now 104
        // remaining is 0 and the write goes through.
        long remaining = lastLightChange + LIGHT_CHANGE_TICKS - now;
        if (remaining > 0) {
            // changes too close together: schedule a block tick for later
            sl.m_186460_(f_58858_, st.m_60734_(), (int) remaining);
            return;
        }
        // The initial value of -100 makes the first change always pass the spacing check.
        lastLightChange = now;
        sl.m_7731_(f_58858_, st.m_61124_(PartyLightBlock.LIGHT, desired), 2);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Mode", mode.ordinal());
        tag.m_128405_("Color1", color1);
        tag.m_128405_("Color2", color2);
        tag.m_128379_("EmitLight", emitLight);
        tag.m_128379_("Beam", beam);
        // Power and steps are written here but not by saveLook.
        tag.m_128405_("Power", power);
        tag.m_128405_("Movement", movement.ordinal());
        tag.m_128405_("Steps", steps);
        tag.m_128405_("Source", source.ordinal());
        if (!enabled) {
            tag.m_128379_("Enabled", false); // default true: only store the exception
        }
        if (idleGlow) {
            tag.m_128379_("IdleGlow", true); // default false: only store the exception
        }
        if (mirror) {
            tag.m_128379_("Mirror", true); // default false: only store the exception
        }
        // The controller link is only written while driven; loading derives driven from the key's
        // presence.
        if (driven && lightController != null) {
            tag.m_128356_("LightController", lightController.m_121878_());
        }
        // Fog keys are written only for fog light types; loading uses GROUND and 60 when they are
        // absent.
        if (type().isFog()) {
            tag.m_128405_("FogMode", fogMode.ordinal());
            tag.m_128405_("FogAmount", fogAmount);
        }
        // A zero rotation writes no keys; loading then reads 0 for all three.
        if (rotation != null) {
            tag.m_128350_("RotX", rotX);
            tag.m_128350_("RotY", rotY);
            tag.m_128350_("RotZ", rotZ);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mode = Mode.byOrdinal(tag.m_128451_("Mode"));
        // Both colors are read only when Color1 exists, so a tag without it keeps the field
        // defaults; loaded colors are not masked.
        if (tag.m_128441_("Color1")) {
            color1 = tag.m_128451_("Color1");
            color2 = tag.m_128451_("Color2");
        }
        emitLight = tag.m_128471_("EmitLight");
        beam = !tag.m_128441_("Beam") || tag.m_128471_("Beam"); // missing key: beam on
        // The power read here is the stored field; getPower still gives 0 for a disabled lamp.
        power = tag.m_128451_("Power");
        movement = Movement.byOrdinal(tag.m_128451_("Movement"));
        // Masked to 0..255, the same range that refresh keeps.
        steps = tag.m_128451_("Steps") & 255;
        source = Source.byOrdinal(tag.m_128451_("Source"));
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled"); // missing key: on
        idleGlow = tag.m_128471_("IdleGlow"); // missing key: off
        mirror = tag.m_128471_("Mirror"); // missing key: upright
        // The controller position is stored as a packed long, the same form used for
        // LightStateCache keys.
        lightController = tag.m_128441_("LightController") ? BlockPos.m_122022_(tag.m_128454_("LightController")) : null;
        // Derived from the controller key instead of being stored separately.
        driven = lightController != null;
        fogMode = FogMode.byOrdinal(tag.m_128451_("FogMode")); // missing key: ground fog
        // Clamped to 0..100 like the setters; a missing key gives 60.
        fogAmount = tag.m_128441_("FogAmount") ? Math.max(0, Math.min(100, tag.m_128451_("FogAmount")))
                : 60;
        rotX = wrap(tag.m_128457_("RotX")); // missing keys: 0
        rotY = wrap(tag.m_128457_("RotY"));
        rotZ = wrap(tag.m_128457_("RotZ"));
        // Rebuilds the quaternion from the loaded angles, resets the laser cache and clears
        // rotation when all three are 0.
        updateRotation();
    }

    @Override
    public CompoundTag m_5995_() {
        // Returns the tag built by m_187482_; handleUpdateTag receives such tags on the client and
        // then brings ROTATED up to date.
        return m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet carries this entity's data; on arrival onDataPacket reads it and then syncs
        // ROTATED.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        AABB box = new AABB(f_58858_);
        // Lights without a beam keep the plain block cube; with a beam the box grows by 24 for
        // lasers and by 8 for other types so the beam is not culled early.
        if (type().isFog()) return box; // fog light: no geometry beyond the block cube
        // grow the box to cover the beam
        return hasBeam() ? box.m_82400_(type().isLaser() ? 24 : 8) : box;
    }
}
