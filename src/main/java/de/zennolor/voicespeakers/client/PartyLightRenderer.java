/*
 * Draws a party light's lens, light cone or laser fan each frame on the client, after optionally
 * redrawing its block model tilted. The main entry point reads power, mode, colours and controller
 * state from the PartyLightBlockEntity and turns them into a target brightness. It eases the
 * light's own fields (displayLevel, displayReach, lastFrameNanos) toward that target on wall-clock
 * time, so decay does not depend on frame rate. It then sets one shared pose (tilt, then facing)
 * and hands colour and level to renderLens and to either renderBeam or renderLasers. Laser aim,
 * spread, directions and per-tick raycast hits also live in fields of the block entity, so each
 * light keeps its own smoothing state between frames.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.block.LedPanelBlock;
import de.zennolor.voicespeakers.block.LightType;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Leuchtlinse als texturiertes Quad, Lichtkegel bzw. Laserstrahlen als transparente Flächen. */
public class PartyLightRenderer implements BlockEntityRenderer<PartyLightBlockEntity> {

    /**
     * Textures for the round lens, the grid lens and the cone; the choice between the two lens
     * textures follows LightType.roundLens().
     */
    static final ResourceLocation PAR_LENS =
            new ResourceLocation("voicespeakers", "textures/block/par_lens_glow.png");
    static final ResourceLocation LED_LENS =
            new ResourceLocation("voicespeakers", "textures/block/led_glow_grid.png");
    static final ResourceLocation BEAM =
            new ResourceLocation("voicespeakers", "textures/block/light_beam.png");

    /**
     * Cone segment count for round beams; CIRCLE holds the unit-circle x,y pairs for it, 16 floats
     * for 8 sides.
     */
    private static final int BEAM_SIDES = 8;
    private static final float[] CIRCLE = new float[BEAM_SIDES * 2];
    /**
     * Scratch rings reused by every renderBeam call and fully overwritten first, so they carry
     * nothing between calls; the 4-sided case only writes the first 8 entries.
     */
    private static final float[] BEAM_NEAR = new float[BEAM_SIDES * 2];
    private static final float[] BEAM_FAR = new float[BEAM_SIDES * 2];
    static {
        // Fills CIRCLE once at class load with angles 0°, 45°, …, 315°, e.g. i = 2 gives (cos 90°,
        // sin 90°) ≈ (0, 1).
        for (int i = 0; i < BEAM_SIDES; i++) {
            double a = 2 * Math.PI * i / BEAM_SIDES;
            CIRCLE[i * 2] = (float) Math.cos(a);
            CIRCLE[i * 2 + 1] = (float) Math.sin(a);
        }
    }

    /** Anzahl der Laserstrahlen im Fächer. */
    private static final int LASER_BEAMS = 7;
    /**
     * Laser geometry in block units and radians: a 60° fan, ±18° sweep at 0.2 Hz (one cycle every
     * 5 s), beam half-width 0.012 and end-dot half-size 0.05.
     */
    private static final float LASER_FAN = (float) Math.toRadians(60);
    private static final float LASER_SWEEP = (float) Math.toRadians(18);
    private static final float LASER_SWEEP_HZ = 0.2f;
    private static final float LASER_WIDTH = 0.012f;
    private static final float LASER_DOT = 0.05f;

    /** Stationäre Lasershow: reihum angesteuerte Positionen (Yaw, Pitch in Grad). */
    private static final float[][] STEP_POSITIONS = {
            {-28, 0}, {28, 0}, {0, 18}, {0, -14},
            {-18, 12}, {18, -10}, {-22, -12}, {22, 14}
    };
    /**
     * Exponential time constants in seconds for brightness and cone-length fall-off; rises are
     * never smoothed.
     */
    private static final float DECAY_SECONDS = 0.07f;
    private static final float REACH_DECAY_SECONDS = 0.12f;

    /**
     * Holds no state of its own; everything that must persist per light is stored on the block
     * entity.
     */
    public PartyLightRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Order matters: the tilted body is drawn before the fog check so fog machines still get their
     * housing, and all smoothing fields are updated before the below-0.01 early return so decay
     * stays continuous while the light is dark.
     */
    @Override
    public void m_6922_(PartyLightBlockEntity light, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Gedreht montiert: Gehäuse aus dem Blockmodell gedreht zeichnen.
        BlockState bodyState = light.m_58900_();
        // Maßgeblich ist der Block-Property ROTATED, daneben die BE-Rotation.
        boolean drawnTurned = bodyState.m_61138_(PartyLightBlock.ROTATED)
                && bodyState.m_61143_(PartyLightBlock.ROTATED);
        // turned stays null unless the block state has ROTATED set or the entity has a rotation;
        // null means the plain block model already shows the housing and no extra tilt is applied
        // to the pose.
        Quaternionf turned = null;
        if (drawnTurned || light.rotation() != null) {
            turned = light.displayRotation();
        }
        if (turned != null) {
            renderTurnedBody(light, turned, pose, buffers, packedLight);
        }
        // Nebelmaschine zeichnet ausschließlich das Gehäuse.
        if (light.type().isFog()) return;
        // power 0 or less counts as off; otherwise colorAt picks the colour from both configured
        // colours, the mode and the power.
        int power = light.getPower();
        PartyLightBlockEntity.Mode mode = light.getMode();
        // Ziel-Helligkeit und Farbe je Modus. Strobe ist binär: an oder aus.
        float target;
        int color;
        if (power <= 0) {
            // Ausgeschaltet: dunkel, Farbe 1.
            target = 0f;
            color = light.getColor1();
        } else {
            color = PartyLightBlockEntity.colorAt(mode, light.getColor1(), light.getColor2(), power);
            target = switch (mode) {
                // BRIGHTNESS scales linearly, e.g. power 6 gives 0.4.
                case BRIGHTNESS -> power / 15f;
                case STROBE -> {
                    // Ohne Welt wird mit Zeit 0 gerechnet.
                    long time = light.m_58904_() != null ? light.m_58904_().m_46467_() : 0L;
                    // Game ticks plus partialTick divided by 20 gives seconds, so the flash timing
                    // stays smooth between ticks.
                    float t = (time + partialTick) / 20f;
                    // While the m_14187_ value of t times strobeRate(power) is below 0.18 the
                    // light is on at 0.35 + 0.65·power/15 (power 15 → 1.0, power 5 → about 0.567),
                    // otherwise fully dark.
                    yield Mth.m_14187_(t * PartyLightBlockEntity.strobeRate(power)) < 0.18f
                            ? 0.35f + 0.65f * power / 15f : 0f;
                }
                // Übrige Modi leuchten voll.
                default -> 1f;
            };
        }
        // Strobe-Gate des Controllers: 1 = voll an, 2 = aus.
        if (power > 0 && light.isDriven() && light.getLightController() != null) {
            // The gate is looked up with the controller's m_121878_ value and only overrides the
            // mode result when the light is driven and powered; any value other than 1 or 2 leaves
            // the target unchanged.
            int gate = LightStateCache.strobeGate(light.getLightController().m_121878_());
            if (gate == 1) target = 1f;
            else if (gate == 2) target = 0f;
        }
        // Zeitbasiertes Abklingen: exponentiell, unabhängig von der Bildrate.
        long now = System.nanoTime();
        // The first frame (lastFrameNanos still 0) and any gap over one second both use dt = 1,
        // which makes a stale level fall almost fully in one step instead of replaying a long
        // pause.
        float dt = light.lastFrameNanos == 0L ? 1f
                : Math.min((now - light.lastFrameNanos) / 1_000_000_000f, 1f);
        light.lastFrameNanos = now;
        float level = light.displayLevel;
        // Aufwärts sofort, abwärts weich; bei aktivem Halten springt der Pegel hart.
        boolean hardCut = light.getLightController() != null
                && LightStateCache.holdActive(light.getLightController().m_121878_());
        // Example at 60 fps: dt ≈ 0.0167, exp(-0.0167/0.07) ≈ 0.79, so a level of 1 heading for 0
        // drops to about 0.79, then 0.62, and is near zero after roughly a third of a second.
        if (target >= level || hardCut) level = target;
        else level = target + (level - target) * (float) Math.exp(-dt / DECAY_SECONDS);
        light.displayLevel = level;

        // Kegellänge folgt power/15 mit eigenem Abklingen.
        float reachTarget = power / 15f;
        // Same rise-instant, fall-smooth rule as the brightness, but with the slower 0.12 s
        // constant and power/15 as target regardless of mode.
        float reachLevel = light.displayReach;
        if (reachTarget >= reachLevel || hardCut) reachLevel = reachTarget;
        else reachLevel = reachTarget + (reachLevel - reachTarget) * (float) Math.exp(-dt / REACH_DECAY_SECONDS);
        light.displayReach = reachLevel;
        // Keeps a minimum cone length: reachLevel 0 gives 0.15 and power 15 gives 1.0.
        float reach = 0.15f + 0.85f * reachLevel;

        // Nothing beyond the body is drawn when this dark, which also skips laser raycasts for the
        // frame.
        if (level < 0.01f) {
            return;
        }

        // Unpacks 0xRRGGBB into 0–1 channels, e.g. 0xFF8000 gives r = 1, g ≈ 0.502, b = 0; bits
        // above 24 are ignored.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        LightType type = light.type();
        // States without a FACING property are drawn as NORTH, i.e. with no facing rotation.
        Direction facing = light.m_58900_().m_61138_(PartyLightBlock.FACING)
                ? light.m_58900_().m_61143_(PartyLightBlock.FACING) : Direction.NORTH;

        // Pushed here and popped at the end with no return in between; the tilt is applied before
        // the facing so it acts around the block centre in world axes, matching the order
        // rotation() and displayRotation() are combined for laser raycasts.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        // Gedreht: volle Neigung um das Blockzentrum.
        if (turned != null) pose.m_252781_(turned);
        // NORTH is the identity, so in local space the lens sits on the block face toward -Z and
        // all beams run toward -Z.
        switch (facing) {
            case SOUTH -> pose.m_252781_(Axis.f_252436_.m_252977_(180));
            case EAST -> pose.m_252781_(Axis.f_252436_.m_252977_(-90));
            case WEST -> pose.m_252781_(Axis.f_252436_.m_252977_(90));
            case UP -> pose.m_252781_(Axis.f_252529_.m_252977_(90));
            case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(-90));
            default -> {}
        }
        // Moving back by half a block lets the lens and cone code work in 0–1 block coordinates.
        pose.m_85837_(-0.5, -0.5, -0.5);

        // joins is read from the block state and may stretch the lens to the block edges.
        renderLens(type, LedPanelBlock.joins(light.m_58900_()), pose, buffers, r, g, b, level);
        if (light.hasBeam()) {
            if (type.isLaser()) {
                // Nebel verstärkt die Laser leicht.
                float laserHaze = FogClient.hazeAt(light.m_58899_());
                // Haze only varies laser strength between 0.85 and 1.0 times the configured value,
                // so a strength of 0 in config disables lasers regardless of fog.
                float strength = LightClientConfig.laserStrength()
                        * (0.85f + 0.15f * laserHaze);
                if (strength > 0f) {
                    renderLasers(light, facing, partialTick, pose, buffers,
                            r, g, b, level, reach, strength, dt, laserHaze);
                }
            } else {
                // Nebel verstärkt den Kegel und verlängert ihn (höchstens 1,4-fach).
                float haze = FogClient.hazeAt(light.m_58899_());
                // Haze multiplies the cone strength from 0.8 (no fog) up to 3.0 (haze 1) times the
                // configured beam strength.
                float strength = LightClientConfig.beamStrength()
                        * (0.8f + 2.2f * haze);
                // With haze 1 a full-power reach of 1.0 would become 1.4, which is also the cap.
                reach = Math.min(1.4f, reach * (1f + 0.4f * haze));
                if (strength > 0f) {
                    // Farbe mit der Wurzel der Stärke abdunkeln.
                    float lift = Math.min(1f, (float) Math.sqrt(strength));
                    // lift = min(1, sqrt(strength)), e.g. strength 0.64 dims the colour to 0.8
                    // while any strength of 1 or more keeps it unchanged; alpha still scales
                    // linearly with strength inside renderBeam.
                    renderBeam(type, pose, buffers, r * lift, g * lift, b * lift,
                            level, reach, strength);
                }
            }
        }
        pose.m_85849_();
    }

    /**
     * Lens rectangle values are in 1/16 block units as x0, y0, x1, y1, depth; the array is cloned
     * so stretching never alters the LightType's own data.
     */
    private static void renderLens(LightType type, boolean[] joins, PoseStack pose,
                                   MultiBufferSource buffers, float r, float g, float b, float level) {
        // Verbundene Nachbarpanele: Linse bis zur jeweiligen Blockkante strecken.
        float[] lens = type.lens().clone();
        // joins[0..3] push the right, left, top and bottom edge respectively out to the block
        // border so neighbouring panels form one surface.
        if (joins[0]) lens[2] = 16f;
        if (joins[1]) lens[0] = 0f;
        if (joins[2]) lens[3] = 16f;
        if (joins[3]) lens[1] = 0f;
        float x0 = lens[0] / 16f, y0 = lens[1] / 16f, x1 = lens[2] / 16f, y1 = lens[3] / 16f;
        // Sits 0.2 px in front of the lens depth (toward -Z) to avoid z-fighting with the block
        // model.
        float z = (lens[4] - 0.2f) / 16f;
        boolean par = type.roundLens();
        // Round lenses map the whole texture once; grid lenses mirror x so the texture aligns with
        // block coordinates, and shift v by 62.5/1000 = 1/16, e.g. y0 = 4/16 gives va = 0.8125.
        float ua = par ? 0f : 1f - x1, ub = par ? 1f : 1f - x0;
        float va = par ? 1f : 1f - y0 + 62.5f / 1000f;
        float vb = par ? 0f : 1f - y1 + 62.5f / 1000f;
        ResourceLocation lensTexture = par ? PAR_LENS : LED_LENS;
        // Mit Shadern der emissive Vanilla-Rendertype, sonst der eigene Linsen-Rendertype.
        VertexConsumer consumer = buffers.m_6299_(LightClientConfig.shadersOn()
                ? RenderType.m_234338_(lensTexture)
                : ModRenderTypes.lens(lensTexture));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // Alpha erreicht ab ~70 % Pegel das Maximum.
        float intensity = Math.min(1f, level * 1.4f);
        // Vertex colour is pre-multiplied by level while alpha is min(1, level·1.4), so level 0.5
        // gives alpha 0.7 and alpha is full from about level 0.714 up.
        lensVertex(consumer, matrix, normal, x1, y0, z, ua, va, r * level, g * level, b * level, intensity);
        lensVertex(consumer, matrix, normal, x0, y0, z, ub, va, r * level, g * level, b * level, intensity);
        lensVertex(consumer, matrix, normal, x0, y1, z, ub, vb, r * level, g * level, b * level, intensity);
        lensVertex(consumer, matrix, normal, x1, y1, z, ua, vb, r * level, g * level, b * level, intensity);
    }

    /**
     * Full-bright lightmap 0xF000F0 and a fixed -Z normal make the lens ignore world lighting.
     */
    private static void lensVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                   float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        consumer.m_252986_(matrix, x, y, z).m_85950_(r, g, b, a)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normal, 0f, 0f, -1f).m_5752_();
    }

    /** Kegel rund (8 Seiten) oder rechteckig (4 Seiten): farbig an der Linse, transparent am Ende. */
    private static void renderBeam(LightType type, PoseStack pose, MultiBufferSource buffers,
                                   float r, float g, float b, float level, float reach, float strength) {
        // z0 starts 0.3 px in front of the lens, just ahead of the lens quad at 0.2 px, and the
        // cone extends toward -Z by beamLength·reach.
        float[] lens = type.lens();
        float z0 = (lens[4] - 0.3f) / 16f;
        float z1 = z0 - type.beamLength() * reach;
        // Example: beamAlpha 0.5, level 1, strength 1 gives 0.5; at level 0 the alpha still keeps
        // 40 % of that, capped at 1.
        float alpha = Math.min(1f, type.beamAlpha() * (0.4f + 0.6f * level) * strength);
        float[] near = BEAM_NEAR;
        float[] far = BEAM_FAR;
        int sides;
        if (type.roundBeam()) {
            float cx = (lens[0] + lens[2]) / 32f;
            float cy = (lens[1] + lens[3]) / 32f;
            // Radius is 80 % of half the smaller lens side, e.g. lens 4..12 px gives 8/32·0.8 =
            // 0.2 blocks around centre (0.5, 0.5).
            float startRadius = Math.min(lens[2] - lens[0], lens[3] - lens[1]) / 32f * 0.8f;
            // The cone widens linearly with reach, so a shorter beam is also narrower at its end.
            float endRadius = startRadius + type.beamSpread() * reach;
            sides = BEAM_SIDES;
            for (int i = 0; i < BEAM_SIDES; i++) {
                near[i * 2] = cx + CIRCLE[i * 2] * startRadius;
                near[i * 2 + 1] = cy + CIRCLE[i * 2 + 1] * startRadius;
                far[i * 2] = cx + CIRCLE[i * 2] * endRadius;
                far[i * 2 + 1] = cy + CIRCLE[i * 2 + 1] * endRadius;
            }
        } else {
            float x0 = lens[0] / 16f, y0 = lens[1] / 16f, x1 = lens[2] / 16f, y1 = lens[3] / 16f;
            float spread = type.beamSpread() * reach;
            sides = 4;
            setRect(near, x0, y0, x1, y1);
            // The far rectangle grows by spread on every side, giving a frustum over the lens
            // rectangle.
            setRect(far, x0 - spread, y0 - spread, x1 + spread, y1 + spread);
        }
        // Translucent beam texture; alpha runs from the near ring to 0 at the far ring, so the
        // cone fades out along its length.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110460_(BEAM, true));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // Each segment joins ring vertex i to the next, wrapping with j = 0 after the last so the
        // mantle is closed.
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            float ax = near[i * 2], ay = near[i * 2 + 1];
            float bx = near[j * 2], by = near[j * 2 + 1];
            float dx = far[j * 2], dy = far[j * 2 + 1];
            float ex = far[i * 2], ey = far[i * 2 + 1];
            // Vorder- und Rückseite jeder Mantelfläche.
            beamVertex(consumer, matrix, normal, ax, ay, z0, 0f, 0f, r, g, b, alpha);
            beamVertex(consumer, matrix, normal, bx, by, z0, 1f, 0f, r, g, b, alpha);
            beamVertex(consumer, matrix, normal, dx, dy, z1, 1f, 1f, r, g, b, 0f);
            beamVertex(consumer, matrix, normal, ex, ey, z1, 0f, 1f, r, g, b, 0f);
            // Same four corners in reverse winding, so the face stays visible from inside the cone
            // when face culling is on.
            beamVertex(consumer, matrix, normal, ex, ey, z1, 0f, 1f, r, g, b, 0f);
            beamVertex(consumer, matrix, normal, dx, dy, z1, 1f, 1f, r, g, b, 0f);
            beamVertex(consumer, matrix, normal, bx, by, z0, 1f, 0f, r, g, b, alpha);
            beamVertex(consumer, matrix, normal, ax, ay, z0, 0f, 0f, r, g, b, alpha);
        }
    }

    /**
     * Writes the four corners counter-clockwise into the first eight slots in the order
     * bottom-left, bottom-right, top-right, top-left.
     */
    private static void setRect(float[] out, float x0, float y0, float x1, float y1) {
        out[0] = x0; out[1] = y0; out[2] = x1; out[3] = y0;
        out[4] = x1; out[5] = y1; out[6] = x0; out[7] = y1;
    }

    /**
     * Unlike the lens, the normal here is a fixed +Y; combined with full-bright light the cone is
     * drawn the same at any light level.
     */
    private static void beamVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                                   float x, float y, float z, float u, float v,
                                   float r, float g, float b, float a) {
        consumer.m_252986_(matrix, x, y, z).m_85950_(r, g, b, a)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normal, 0f, 1f, 0f).m_5752_();
    }

    /**
     * Lights without a beam return false and get normal visibility culling.
     */
    @Override
    public boolean m_5932_(PartyLightBlockEntity light) {
        // Never skip for being off-camera: the beam reaches far along the axis.
        return light.hasBeam();
    }

    /**
     * 96 blocks is both the returned distance and the radius used by the camera check below.
     */
    @Override
    public int m_142163_() {
        return 96;
    }

    /**
     * Measures from the block centre, so the range is a sphere of radius m_142163_() around the
     * light.
     */
    @Override
    public boolean m_142756_(PartyLightBlockEntity light, Vec3 camera) {
        return Vec3.m_82512_(light.m_58899_()).m_82509_(camera, m_142163_());
    }

    // Gedrehte Montage: Blockmodell ohne ROTATED-Flag zeichnen, die Drehung kommt aus der Pose.
    private static void renderTurnedBody(PartyLightBlockEntity light, Quaternionf turned,
                                         PoseStack pose, MultiBufferSource buffers, int packedLight) {
        BlockState state = light.m_58900_();
        // Without the ROTATED property there is no flat variant to draw, so nothing is added even
        // if the entity carries a rotation.
        if (!state.m_61138_(PartyLightBlock.ROTATED)) return;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(turned);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // Redraws the block state with ROTATED cleared, which the block model is expected to show
        // untilted; the tilt then comes only from the quaternion applied around the centre.
        BlockState flat = state.m_61124_(PartyLightBlock.ROTATED, false);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(flat, pose, buffers,
                packedLight, OverlayTexture.f_118083_, ModelData.EMPTY, null);
        pose.m_85849_();
    }

    /**
     * Same facing rotations as the pose switch in the main method, returned as a quaternion so
     * raycasts can rotate local vectors into world space.
     */
    private static Quaternionf rotation(Direction facing) {
        return switch (facing) {
            case SOUTH -> Axis.f_252436_.m_252977_(180);
            case EAST -> Axis.f_252436_.m_252977_(-90);
            case WEST -> Axis.f_252436_.m_252977_(90);
            case UP -> Axis.f_252529_.m_252977_(90);
            case DOWN -> Axis.f_252529_.m_252977_(-90);
            default -> new Quaternionf();
        };
    }

    // ── Laser: sieben Strahlen im Fächer ─────────────────────────────────────
    /** Zeitkonstante für das weiche Nachführen der Laserbewegung. */
    private static final float MOVE_SECONDS = 0.07f;

    /**
     * Works in the already rotated pose (local block space) and returns without drawing when the
     * entity has no level, since aim and raycasts need game time and world access.
     */
    private static void renderLasers(PartyLightBlockEntity light, Direction facing,
                                     float partialTick, PoseStack pose, MultiBufferSource buffers,
                                     float r, float g, float b, float level, float reach, float strength,
                                     float dt, float haze) {
        Level world = light.m_58904_();
        if (world == null) return;
        LightType type = light.type();
        float[] lens = type.lens();
        // Austrittspunkt in Blockkoordinaten, knapp vor der Linse.
        float ox = (lens[0] + lens[2]) / 32f;
        float oy = (lens[1] + lens[3]) / 32f;
        float oz = (lens[4] - 0.3f) / 16f;
        // The drawn length is capped by reach, while the raycast further down always uses the full
        // beamLength.
        float maxLength = type.beamLength() * reach;

        long gt = world.m_46467_();
        float t = (gt + partialTick) / 20f;
        // Sollwert der Bewegung.
        float targetYaw = 0f;
        float targetPitch = 0f;
        switch (light.getMovement()) {
            // One cycle every 5 seconds between -18° and +18° of yaw.
            case SWEEP -> targetYaw = LASER_SWEEP * Mth.m_14031_(t * LASER_SWEEP_HZ * 6.2831855f);
            case STEP -> {
                // getSteps() picks one of the eight preset aims, wrapping after the eighth, e.g.
                // step 9 uses {28, 0}.
                float[] pos = STEP_POSITIONS[light.getSteps() % STEP_POSITIONS.length];
                targetYaw = (float) Math.toRadians(pos[0]);
                targetPitch = (float) Math.toRadians(pos[1]);
            }
            default -> {}
        }

        // Mirroring flips only yaw, so paired fixtures sweep in opposite directions at the same
        // pitch.
        if (light.isMirrored()) targetYaw = -targetYaw;
        // Yaw, Pitch und Fächerbreite folgen dem Sollwert exponentiell.
        float alpha = 1f - (float) Math.exp(-dt / MOVE_SECONDS);
        // alpha = 1 - exp(-dt/0.07); at 60 fps that is about 0.21, so each frame closes about a
        // fifth of the gap to the target, and a one-second gap snaps almost fully.
        light.laserYaw += (targetYaw - light.laserYaw) * alpha;
        light.laserPitch += (targetPitch - light.laserPitch) * alpha;
        // FOLLOW: die Fächerbreite folgt der Leistung, sonst voller Fächer.
        float targetSpread = light.getMovement() == PartyLightBlockEntity.Movement.FOLLOW
                ? 0.08f + 0.92f * light.getPower() / 15f : 1f;
        // FOLLOW narrows the fan with power: power 0 gives 0.08 (about 4.8° total), power 15 gives
        // the full 60°.
        light.laserSpread += (targetSpread - light.laserSpread) * alpha;

        float spread = light.laserSpread;
        float yaw = light.laserYaw;
        float pitch = light.laserPitch;

        // Lokale Strahlrichtungen; pitch kippt die ganze Fächerebene um die X-Achse.
        float cosPitch = Mth.m_14089_(pitch);
        // Fan angle a turns in the XZ plane and pitch tilts that plane about X; a = 0 with pitch 0
        // gives direction (0, 0, -1), straight out of the lens.
        float sinPitch = Mth.m_14031_(pitch);
        float[] dirs = light.laserDirs;
        // The results go into the entity's laserDirs, 3 floats per beam, and are reused by both
        // drawing passes below.
        for (int i = 0; i < LASER_BEAMS; i++) {
            float a = beamAngle(i, yaw, spread);
            float dx = -Mth.m_14089_(a);
            dirs[i * 3] = Mth.m_14031_(a);
            dirs[i * 3 + 1] = -dx * sinPitch;
            dirs[i * 3 + 2] = dx * cosPitch;
        }

        // Blockkollision nur einmal pro Spieltick (sieben Raycasts).
        if (light.laserHitTick != gt) {
            // Raycasts run only once per game tick; between ticks the cached laserHits are drawn
            // while directions keep moving smoothly, so hits can lag the aim by up to one tick.
            light.laserHitTick = gt;
            // Combines tilt then facing, the same order as the pose, so the world-space start
            // point and directions match what is drawn.
            Quaternionf rot = rotation(facing);
            // Gedrehte Montage: Austrittspunkt und Strahlen mitdrehen.
            if (light.rotation() != null
                    || (light.m_58900_().m_61138_(PartyLightBlock.ROTATED)
                    && light.m_58900_().m_61143_(PartyLightBlock.ROTATED))) {
                rot = new Quaternionf(light.displayRotation()).mul(rot);
            }
            BlockPos pos = light.m_58899_();
            // The exit point is taken relative to the block centre, rotated, then placed at the
            // block's world position plus 0.5.
            Vector3f startLocal = rot.transform(new Vector3f(ox - 0.5f, oy - 0.5f, oz - 0.5f));
            Vec3 eye = new Vec3(pos.m_123341_() + 0.5 + startLocal.x,
                    pos.m_123342_() + 0.5 + startLocal.y, pos.m_123343_() + 0.5 + startLocal.z);
            // Without a local player entity no raycast runs and every beam gets its full
            // beamLength.
            Entity cam = Minecraft.m_91087_().f_91074_;
            for (int i = 0; i < LASER_BEAMS; i++) {
                Vector3f dv = rot.transform(new Vector3f(dirs[i * 3], dirs[i * 3 + 1], dirs[i * 3 + 2]));
                // Default when nothing is hit or the ray never leaves the block.
                float full = type.beamLength();
                if (cam != null) {
                    // Erst ab dem Austritt aus dem eigenen Block prüfen.
                    float inside = exitDistance(eye, pos, dv);
                    // Starting just outside the light's own cell keeps the ray from hitting the
                    // light block itself.
                    Vec3 start = eye.m_82520_(dv.x * inside, dv.y * inside, dv.z * inside);
                    Vec3 end = eye.m_82520_(dv.x * type.beamLength(), dv.y * type.beamLength(), dv.z * type.beamLength());
                    // A beam that would end inside its own block skips the raycast and keeps full
                    // length.
                    if (inside < type.beamLength()) {
                        BlockHitResult hit = world.m_45547_(new ClipContext(
                                start, end, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, cam));
                        if (hit.m_6662_() == HitResult.Type.BLOCK) {
                            // Distance is measured from eye, not from start, so it is comparable
                            // to the local length measured from the exit point.
                            full = (float) hit.m_82450_().m_82554_(eye);
                        }
                    }
                }
                light.laserHits[i] = full;
            }
        }

        // Lasers use the batch's own buffer, separate from the textured beam; these quads carry
        // only position and colour.
        VertexConsumer consumer = LaserBatch.consumer(buffers);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Laser alpha keeps 55 % even at very low level, e.g. level 0 and strength 1 gives 0.55.
        float lA = Math.min(1f, (0.55f + 0.45f * level) * strength);
        float lr = r * level, lg = g * level, lb = b * level;
        for (int i = 0; i < LASER_BEAMS; i++) {
            float dx = dirs[i * 3], dy = dirs[i * 3 + 1], dz = dirs[i * 3 + 2];
            // Zwei Querachsen senkrecht zur Strahlrichtung.
            float ax = -dz, az = dx;
            // a = (-dz, 0, dx) is the horizontal axis perpendicular to the beam; for a
            // near-vertical beam its length is about 0, so the X axis is used instead to avoid
            // dividing by zero.
            float aLen = (float) Math.sqrt(ax * ax + az * az);
            if (aLen < 1.0e-4f) { ax = 1f; az = 0f; aLen = 1f; }
            ax /= aLen; az /= aLen;
            // c is the cross product of direction and a, perpendicular to both, so the two quads
            // form a cross that looks solid from any side.
            float cx = dy * az, cy = dz * ax - dx * az, cz = -dy * ax;

            float hit = light.laserHits[i];
            // Length is the nearer of the cached hit and the reach-limited maximum.
            float length = Math.min(hit, maxLength);
            float ex = ox + dx * length, ey = oy + dy * length, ez = oz + dz * length;
            float w = LASER_WIDTH;
            // Zwei gekreuzte Flächen je Strahl.
            laserQuad(consumer, matrix, ox - ax * w, oy, oz - az * w,
                    ox + ax * w, oy, oz + az * w,
                    ex + ax * w, ey, ez + az * w, ex - ax * w, ey, ez - az * w,
                    lr, lg, lb, lA);
            laserQuad(consumer, matrix, ox - cx * w, oy - cy * w, oz - cz * w,
                    ox + cx * w, oy + cy * w, oz + cz * w,
                    ex + cx * w, ey + cy * w, ez + cz * w, ex - cx * w, ey - cy * w, ez - cz * w,
                    lr, lg, lb, lA);
            // Bei Nebel eine zusätzliche, nebelabhängig gewichtete Fläche.
            if (haze > 0.02f) {
                laserQuad(consumer, matrix, ox - ax * w, oy, oz - az * w,
                        ox + ax * w, oy, oz + az * w,
                        ex + ax * w, ey, ez + az * w, ex - ax * w, ey, ez - az * w,
                        lr, lg, lb, lA * 0.8f * haze);
            }
            // Leuchtpunkt am Strahlende.
            if (hit < maxLength) {
                // The dot sits 0.01 short of the hit point so it stays in front of the struck
                // surface, and spans ±(a + c)·LASER_DOT as a diamond facing the beam.
                float sx = ox + dx * (hit - 0.01f), sy = oy + dy * (hit - 0.01f), sz = oz + dz * (hit - 0.01f);
                float d = LASER_DOT;
                laserQuad(consumer, matrix, sx - (ax + cx) * d, sy - cy * d, sz - (az + cz) * d,
                        sx + (ax - cx) * d, sy - cy * d, sz + (az - cz) * d,
                        sx + (ax + cx) * d, sy + cy * d, sz + (az + cz) * d,
                        sx - (ax - cx) * d, sy + cy * d, sz - (az - cz) * d, lr, lg, lb, lA);
            }
        }

        // Nebelglühen: breite, zum Rand transparente Flächen um jeden Strahl.
        if (haze > 0.02f) {
            VertexConsumer glow = LaserBatch.glowConsumer(buffers);
            // Glow half-width grows with haze: 0.012·(4 + 6·haze), e.g. 0.084 at haze 0.5 and 0.12
            // at haze 1.
            float wPerp = LASER_WIDTH * (4f + 6f * haze);
            // Peak glow alpha is 45 % of the beam alpha times haze, so it fades out entirely as
            // fog clears.
            float peak = lA * 0.45f * haze;
            for (int i = 0; i < LASER_BEAMS; i++) {
                float dx = dirs[i * 3], dy = dirs[i * 3 + 1], dz = dirs[i * 3 + 2];
                float ax = -dz, az = dx;
                float aLen = (float) Math.sqrt(ax * ax + az * az);
                if (aLen < 1.0e-4f) { ax = 1f; az = 0f; aLen = 1f; }
                ax /= aLen; az /= aLen;
                float cx = dy * az, cy = dz * ax - dx * az, cz = -dy * ax;

                // Same length rule and same two perpendicular axes as the core beams, so glow and
                // beam line up exactly.
                float gLength = Math.min(light.laserHits[i], maxLength);
                float ex = ox + dx * gLength, ey = oy + dy * gLength, ez = oz + dz * gLength;
                laserGlow(glow, matrix, ox, oy, oz, ex, ey, ez, ax, 0f, az, wPerp, lr, lg, lb, peak);
                laserGlow(glow, matrix, ox, oy, oz, ex, ey, ez, cx, cy, cz, wPerp, lr, lg, lb, peak);
            }
        }
    }

    /** Distanz von p entlang d bis zum nächsten Blockrand der BE-Zelle (+0,001). */
    private static float exitDistance(Vec3 p, BlockPos base, Vector3f d) {
        // A slab test against the unit cell: per axis, the distance to the face the direction
        // points toward, keeping the smallest.
        double t = Double.MAX_VALUE;
        double[] p0 = {p.f_82479_ - base.m_123341_(), p.f_82480_ - base.m_123342_(), p.f_82481_ - base.m_123343_()};
        float[] dd = {d.x, d.y, d.z};
        for (int i = 0; i < 3; i++) {
            // Example: p at (0.5, 0.5, 0.48) inside the cell and d = (0, 0, -1) gives t = (0 -
            // 0.48)/-1 = 0.48, returned as 0.481.
            if (dd[i] > 1.0e-6f) t = Math.min(t, (1 - p0[i]) / dd[i]);
            else if (dd[i] < -1.0e-6f) t = Math.min(t, (0 - p0[i]) / dd[i]);
        }
        // A zero direction never sets t and returns 0; negative t (start outside) is clamped to 0,
        // and 0.001 is added so the start lies just beyond the face.
        return t == Double.MAX_VALUE ? 0f : (float) Math.max(0, t) + 1.0e-3f;
    }

    /** Winkel von Strahl i im Fächer der Breite {@code spread}, um {@code yaw} verschoben. */
    private static float beamAngle(int i, float yaw, float spread) {
        // Spreads seven beams evenly: spread 1 gives width 60°, so beam 0 at -30°, beam 3 at 0°
        // and beam 6 at +30°, each shifted by yaw.
        float width = LASER_FAN * spread;
        return -width / 2f + width * i / (LASER_BEAMS - 1) + yaw;
    }

    /**
     * Weiche Glühfläche entlang der Querachse {@code (sx,sy,sz)} von der Düse bis zum
     * Strahlende, beidseitig; Alpha fällt zum Rand auf 0 und zum Ende auf die Hälfte.
     */
    private static void laserGlow(VertexConsumer consumer, Matrix4f m,
                                  float x0, float y0, float z0, float x1, float y1, float z1,
                                  float sx, float sy, float sz, float width,
                                  float r, float g, float b, float peak) {
        // Runs once per side of the axis (-1 and +1) so the glow extends on both sides of the beam
        // centre line.
        for (int side = -1; side <= 1; side += 2) {
            float ox = sx * width * side, oy = sy * width * side, oz = sz * width * side;
            // Each strip is emitted in both windings; alpha is peak on the centre line near the
            // lens, peak/2 at the far end, and 0 on the outer edge.
            consumer.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, peak).m_5752_();
            consumer.m_252986_(m, x0 + ox, y0 + oy, z0 + oz).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_252986_(m, x1 + ox, y1 + oy, z1 + oz).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, peak * 0.5f).m_5752_();
            consumer.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, peak * 0.5f).m_5752_();
            consumer.m_252986_(m, x1 + ox, y1 + oy, z1 + oz).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_252986_(m, x0 + ox, y0 + oy, z0 + oz).m_85950_(r, g, b, 0f).m_5752_();
            consumer.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, peak).m_5752_();
        }
    }

    /**
     * Doppelseitiges einfarbiges Quad ohne Textur; am Ende (Ecken 2 und 3) halbes Alpha.
     */
    private static void laserQuad(
            VertexConsumer consumer, Matrix4f m,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float r, float g, float b, float a) {
        // Corners 0 and 1 are the near end and keep full alpha while 2 and 3 get half, then the
        // same quad is repeated in reverse winding so it shows from both sides.
        consumer.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a * 0.5f).m_5752_();
        consumer.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a * 0.5f).m_5752_();
        consumer.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a * 0.5f).m_5752_();
        consumer.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a * 0.5f).m_5752_();
        consumer.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
    }
}
