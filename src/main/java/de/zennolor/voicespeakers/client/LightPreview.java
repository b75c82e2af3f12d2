/*
 * Draws an interactive 3D preview of one party light inside a GUI rectangle. Each render call
 * looks up the real block entity at pos, keeps a client-side copy in sync with it, and feeds the
 * copy either the real power and steps or a synthetic beat. It then draws the copy, its mount
 * block and side cables at an auto-fitted scale. View offsets and zoom are static, so every
 * preview shares them; they are read once from a properties file and written back after a drag
 * ends or the wheel turns. The mouse handlers hit-test against the box stored by the last render
 * call, so render must run before input is routed here.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import de.zennolor.voicespeakers.block.CableBlock;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Interactive light preview box: a real party light block (client-side copy of the TE, so colour, mode,
 * rotation and mirror always match the editor) plus its surroundings (mount block + adjacent cables).
 * Drag with the mouse to orbit (persisted between opens), scroll to zoom (persisted), click to snap back.
 *
 * Two modes: while the real light receives music power (and for 2 s after the last signal) the
 * preview follows it; otherwise a demo 120 BPM loop runs.
 */
public final class LightPreview {

    /** No music power for this long -> back to the demo loop. */
    private static final int LIVE_TIMEOUT_TICKS = 40;
    /** Default view: slightly from above and to the left. */
    private static final float VIEW_YAW = -35f;
    /**
     * Negated for lights facing DOWN (see basePitch), so those are seen from below.
     */
    private static final float VIEW_PITCH = 20f;

    /** Ray length for auto-framing. */
    private static final float BEAM_SHOWN = 2.5f;
    /** Title strip above the preview. */
    private static final int HEADER = 14;
    /** Hint strip below the preview. */
    private static final int FOOTER = 12;

    /**
     * World position of the previewed light; every lookup in render goes through it.
     */
    private final BlockPos pos;
    /** Client-side copy of the light's TE - setPreview* feed the actual rendering. */
    private PartyLightBlockEntity copy;
    /**
     * State the copy was built from, compared by reference; any other instance from clean()
     * rebuilds the copy.
     */
    private BlockState copyState;
    /** Game time of the last music power signal - see LIVE_TIMEOUT_TICKS. */
    private long lastSignalTick = Long.MIN_VALUE / 2;
    /** Zoom factor, persisted between opens. */
    private static float zoom = 1f;
    /** Preview box on screen (set in render, for the input hit-test). */
    private int x0, y0, x1, y1;
    /** True when this frame followed the real music signal - header text. */
    private boolean live;

    /**
     * Only the first preview of the session reads the file; later ones reuse the static values.
     */
    public LightPreview(BlockPos pos) {
        this.pos = pos;
        loadView();
    }

    /** True while the light receives music power (otherwise demo loop). */
    public boolean isLive() {
        return live;
    }

    /**
     * Two signal paths. Live: the copy takes power and steps from the real block, so what you see
     * here matches the world. Demo (no music): a simulated 120 BPM pulse, one beat every 10 ticks.
     *
     * MOUSE: dragging orbits the view (default view + offset), clicking resets it; both are remembered
     * between opens. The rotation only changes where we LOOK at the light - the light itself stays in
     * the block's actual orientation.
     */
    public void render(GuiGraphics g, Font font, int x, int y, int w, int h,
            float partialTick, Consumer<PartyLightBlockEntity> configure) {
        // Stored before any early return, so input hit-tests work even when no light is found.
        x0 = x;
        y0 = y;
        x1 = x + w;
        y1 = y + h;
        // Frame + grid ruler as a reference while turning the view.
        g.m_280509_(x - 1, y - 1, x1 + 1, y1 + 1, 0xFF505050);
        g.m_280509_(x, y, x1, y1, 0xFF0C0C10);
        // Ruler lines every 10 px, starting 10 px in from the left and top edges.
        for (int gx = x + 10; gx < x1; gx += 10) {
            g.m_280509_(gx, y, gx + 1, y1, 0xFF15151C);
        }
        for (int gy = y + 10; gy < y1; gy += 10) {
            g.m_280509_(x, gy, x1, gy + 1, 0xFF15151C);
        }
        var mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        // Without a level or a party light block entity at pos, only the empty frame is drawn.
        if (level == null || !(level.m_7702_(pos) instanceof PartyLightBlockEntity real)) {
            return;
        }
        // Client-side copy.
        BlockState state = clean(real.m_58900_());
        // A new copy is built on the first frame and whenever the cleaned state changes; otherwise
        // the same copy and its animation state persist.
        if (copy == null || copyState != state) {
            copy = new PartyLightBlockEntity(pos, state);
            copy.m_142339_(level);
            copyState = state;
        }
        // Settings are copied every frame, and configure runs afterwards, so the caller's changes
        // override the real block's values.
        copy.setPreviewRotation(real.getRotX(), real.getRotY(), real.getRotZ());
        copy.setPreviewSettings(real.getMode(), real.getColor1(), real.getColor2(),
                real.hasBeam(), real.getMovement(), real.getSource());
        copy.setPreviewMirror(real.isMirrored());
        configure.accept(copy);
        // Signal: power > 0 = music signal from the real block.
        long tick = level.m_46467_();
        // Any positive power refreshes the timestamp; zero power leaves it untouched so the
        // timeout can run out.
        if (real.getPower() > 0) {
            lastSignalTick = tick;
        }
        // No music power for 2 s - the preview returns to the demo loop.
        live = tick - lastSignalTick < LIVE_TIMEOUT_TICKS;
        // Example: last signal at tick 1000 keeps live true through tick 1039 and switches to the
        // demo at 1040. The initial Long.MIN_VALUE / 2 keeps the subtraction from overflowing
        // while still starting out non-live.
        if (live) {
            copy.setClientPower(real.getPower(), real.getSteps());
        } else {
            // Ten ticks per beat at 20 ticks per second is 120 BPM. Decaying sources at phase 0
            // give 15, phase 4 gives round(15·e^-1) = 6, and phase 9 gives 2, which is raised to
            // the floor of 3.
            int phase = (int) (tick % 10);
            int beat = (int) (tick / 10);
            // Pulsing sources flash for 2 ticks per beat, others decay from each beat.
            int power = copy.getSource().pulses() ? (phase < 2 ? 15 : 0)
                    : Math.max(3, Math.round(15 * (float) Math.exp(-(phase + partialTick) / 4f)));
            copy.setClientPower(power, beat);
        }

        // Mount block and cables adjacent to the light (in world coords).
        Direction facing = state.m_61138_(PartyLightBlock.FACING)
                ? state.m_61143_(PartyLightBlock.FACING) : Direction.NORTH;
        // Mount block is read one block toward back; cables are read one block toward each
        // qualifying side.
        Direction back = facing.m_122424_();
        BlockState mount = level.m_8055_(pos.m_121945_(back));
        List<Direction> cableSides = new ArrayList<>();
        // Sides whose m_122434_ value equals the facing's are skipped, so cables are never looked
        // for there.
        for (Direction side : Direction.values()) {
            if (side.m_122434_() != facing.m_122434_()
                    && level.m_8055_(pos.m_121945_(side)).m_60734_() instanceof CableBlock) {
                // Positions are not stored; the states are read again when drawing.
                cableSides.add(side);
            }
        }

        // View system: world -> "straight ahead" (baseView, framing what you SEE),
        // then the drag offset (view).
        Quaternionf align = new Quaternionf();
        // Only horizontal facings get the extra turn; DOWN and UP are framed by pitch alone.
        if (facing.m_122434_().m_122479_()) {
            // Horizontal wall light: bring the local x axis into the view direction.
            float phi = (float) Math.atan2(facing.m_122429_(), facing.m_122431_());
            // The turn comes from the facing's x and z steps: (0, 1) gives phi 0 and a turn of π,
            // and (1, 0) gives phi π/2 and a turn of π/2.
            align.rotateY(3.1415927f - phi);
        }
        float basePitch = facing == Direction.DOWN ? -VIEW_PITCH : VIEW_PITCH;
        // Framing uses the view without drag offsets, so the scale does not pump while the user
        // orbits.
        Quaternionf baseView = new Quaternionf()
                .rotateX((float) Math.toRadians(basePitch))
                .rotateY((float) Math.toRadians(VIEW_YAW))
                .mul(align);
        // The pitch clamp matters because base 20 plus an offset of 80 gives 100, which is cut to
        // 89.
        Quaternionf view = new Quaternionf()
                .rotateX((float) Math.toRadians(
                        Mth.m_14036_(basePitch + pitchOffset, -89f, 89f)))
                .rotateY((float) Math.toRadians(VIEW_YAW + yawOffset))
                .mul(align);

        // Stage fit: bounds of the set in "straight ahead" (baseView), plus the current view's bounds
        // for centring. The beam direction follows the light's rotation and is part of the fit.
        Vector3f beamDir = new Vector3f(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        // A null rotation leaves the beam along the facing vector.
        if (copy.rotation() != null) {
            copy.rotation().transform(beamDir);
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        List<Vector3f> points = new ArrayList<>();
        // Fit set: the light cube at the origin, the mount cube when the mount is not air, and the
        // beam tip 2.5 blocks out; cables are left out of the fit.
        addCube(points, 0, 0, 0);
        if (!mount.m_60795_()) {
            addCube(points, back.m_122429_(), back.m_122430_(), back.m_122431_());
        }
        // Copied first, so beamDir itself is not scaled.
        points.add(new Vector3f(beamDir).mul(BEAM_SHOWN));
        float cMinX = Float.MAX_VALUE, cMaxX = -Float.MAX_VALUE;
        float cMinY = Float.MAX_VALUE, cMaxY = -Float.MAX_VALUE;
        for (Vector3f p : points) {
            // Framing transforms a copy; view.transform then overwrites p in place, which is
            // harmless because points is discarded afterwards.
            Vector3f b = baseView.transform(new Vector3f(p));
            minX = Math.min(minX, b.x);
            maxX = Math.max(maxX, b.x);
            minY = Math.min(minY, b.y);
            maxY = Math.max(maxY, b.y);
            view.transform(p);
            cMinX = Math.min(cMinX, p.x);
            cMaxX = Math.max(cMaxX, p.x);
            cMinY = Math.min(cMinY, p.y);
            cMaxY = Math.max(cMaxY, p.y);
        }
        // Stage area between the title strip and the hint strip.
        int areaTop = y + HEADER;
        int areaH = h - HEADER - FOOTER;
        // Pixels per block, with 12 px and 8 px margins; spans below 0.5 are raised to 0.5 so a
        // tiny set cannot blow up the scale. Example: w 200 and span 2 give 94, areaH 94 and span
        // 2 give 43, so fit is 43.
        float fit = Math.min((w - 12) / Math.max(0.5f, maxX - minX),
                (areaH - 8) / Math.max(0.5f, maxY - minY));
        // 70 = upper bound for the fitted scale.
        float scale = Math.min(fit, 70f) * zoom;
        // Shifts the model so the middle of the current view's bounds lands in the box centre; Y
        // adds instead of subtracting because of the flip below.
        float cx = x + w / 2f - (cMinX + cMaxX) / 2f * scale;
        float cy = areaTop + areaH / 2f + (cMinY + cMaxY) / 2f * scale;

        g.m_280262_();
        // The bounds are the stage area only, so geometry cannot draw over the header or footer;
        // m_280618_ below closes it.
        g.m_280588_(x, areaTop, x1, y1 - FOOTER);

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 400f);
        // Flip Y: GUI space points down, block space up.
        pose.m_252931_(new Matrix4f().scaling(1f, -1f, 1f));
        // Vertices see these steps in reverse order: centre the 0..1 block on the origin, rotate
        // by view, scale, flip Y, then move to the box centre.
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(view);
        pose.m_252880_(-0.5f, -0.5f, -0.5f); // block centre to the rotation pivot

        // GUI lighting avoids a dark preview.
        Lighting.m_166384_();
        // Neighbours, model and block entity renderer all write into this buffer source before the
        // m_280262_ flush below.
        var buffers = g.m_280091_();
        // Some models or block entity renderers throw - keep the screen alive.
        try {
            // world neighbours (wall mount + cables) - otherwise the light hangs in the void
            if (!mount.m_60795_()) {
                // Neighbours are offset in block units from the light, using the same pose.
                renderNeighbour(mc, pose, buffers, mount, back);
            }
            for (Direction side : cableSides) {
                renderNeighbour(mc, pose, buffers, level.m_8055_(pos.m_121945_(side)), side);
            }
            // Static model of the cleaned state, drawn at the origin before the block entity
            // renderer adds the copy's dynamic parts.
            mc.m_91289_().m_110912_(state, pose,
                    buffers, 0xF000F0, OverlayTexture.f_118083_);
            // The renderer draws the copy, so it shows the preview values set above rather than
            // the real block's.
            BlockEntityRenderer<PartyLightBlockEntity> renderer = mc.m_167982_().m_112265_(copy);
            if (renderer != null) {
                renderer.m_6922_(copy, partialTick, pose, buffers, 0xF000F0, OverlayTexture.f_118083_);
            }
        } catch (RuntimeException broken) {
            // Model or renderer broke - keep the screen running.
        }
        // Runs after the try, so an exception caught above still leaves the pose pop matched with
        // the m_85836_ push above.
        g.m_280262_();
        LaserBatch.flush();
        Lighting.m_84931_();
        pose.m_85849_();

        g.m_280618_();
        // Title bar with the data source; the hint goes into the bottom strip.
        g.m_280509_(x, y, x1, y + HEADER, 0xFF16161C);
        if (live) {
            // The dot toggles every 10 ticks, in step with the demo beat.
            boolean blink = (tick / 10) % 2 == 0;
            g.m_280488_(font, (blink ? "● " : "  ") + "LIVE - music", x + 4, y + 4, 0xFF5555);
        } else {
            g.m_280488_(font, "DEMO - no music, 120 BPM", x + 4, y + 4, 0x909090);
        }
        String hint = "drag: turn · scroll: zoom · click: reset";
        // The hint is centred horizontally on the box's measured width.
        g.m_280488_(font, hint, x + (w - font.m_92895_(hint)) / 2, y1 - FOOTER + 2, 0x505050);
    }

    /** Cube corners (±0.5) in block units, block centre at the local origin. */
    private static void addCube(List<Vector3f> out, float cx, float cy, float cz) {
        // Bits 0, 1 and 2 of i pick the x, y and z sides; i = 5 (binary 101) gives (+0.5, -0.5,
        // +0.5) around the centre.
        for (int i = 0; i < 8; i++) {
            out.add(new Vector3f(
                    cx + ((i & 1) == 0 ? -0.5f : 0.5f),
                    cy + ((i & 2) == 0 ? -0.5f : 0.5f),
                    cz + ((i & 4) == 0 ? -0.5f : 0.5f)));
        }
    }

    private static void renderNeighbour(Minecraft mc, PoseStack pose,
            MultiBufferSource buffers, BlockState state, Direction side) {
        // States whose render shape is not MODEL draw nothing here.
        if (state.m_60799_() != RenderShape.MODEL) {
            return; // only blocks with a baked model are drawn
        }
        pose.m_85836_();
        // One block toward side, relative to the light at the pose origin.
        pose.m_252880_(side.m_122429_(), side.m_122430_(), side.m_122431_());
        mc.m_91289_().m_110912_(state, pose,
                buffers, LightTexture.m_109885_(10, 10), OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /** Strip the cable-join props so the preview shows the bare light. */
    private static BlockState clean(BlockState state) {
        // Only boolean properties whose name starts with "join_" are forced false; all other
        // properties keep their values.
        for (Property<?> prop : state.m_61147_()) {
            if (prop instanceof BooleanProperty bool && bool.m_61708_().startsWith("join_")) {
                state = state.m_61124_(bool, false);
            }
        }
        return state;
    }

    // --- rotation --------------------------------------------------------

    /** Persisted view offsets and zoom - loaded when the first preview starts. */
    private static final java.nio.file.Path FILE =
            net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                    .resolve("voicespeakers-preview.properties");
    /**
     * Static, so all previews share one view; an orbit made in one editor shows in the next.
     */
    private static float yawOffset;
    private static float pitchOffset;
    /**
     * Set before reading, so a missing or broken file is not read again this session.
     */
    private static boolean loaded;
    /**
     * Per-instance click state: a press sets dragging, and any non-zero drag sets moved.
     */
    private boolean dragging;
    private boolean moved;

    private static void loadView() {
        if (loaded) {
            return;
        }
        loaded = true;
        var props = new java.util.Properties();
        try (var in = java.nio.file.Files.newBufferedReader(FILE)) {
            props.load(in);
            // Yaw is not clamped; pitch and zoom get the same ranges the input handlers use. A
            // parse error partway through keeps the values already read.
            yawOffset = Float.parseFloat(props.getProperty("yaw", "0"));
            pitchOffset = Mth.m_14036_(Float.parseFloat(props.getProperty("pitch", "0")), -80f, 80f);
            zoom = Mth.m_14036_(Float.parseFloat(props.getProperty("zoom", "1")), 0.4f, 3f);
        } catch (Exception e) {
            // No/corrupt config - default view is fine.
        }
    }

    /**
     * Writes all three values every time and replaces the previous file.
     */
    private static void saveView() {
        var props = new java.util.Properties();
        props.setProperty("yaw", Float.toString(yawOffset));
        props.setProperty("pitch", Float.toString(pitchOffset));
        props.setProperty("zoom", Float.toString(zoom));
        try (var out = java.nio.file.Files.newBufferedWriter(FILE)) {
            props.store(out, "Voice Speakers light preview view");
        } catch (Exception e) {
            // Read-only config dir - rotation works for this session only.
        }
    }

    private boolean inside(double mx, double my) {
        // Half-open bounds matching the box stored by render.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /** A press in the box starts a drag; releasing without movement resets the view. */
    public boolean mouseClicked(double mx, double my) {
        if (!inside(mx, my)) {
            return false;
        }
        // Returning true consumes the click even before any drag happens.
        dragging = true;
        moved = false;
        return true;
    }

    public void mouseReleased() {
        // A press and release without any movement resets yaw, pitch and zoom, including zoom set
        // with the wheel.
        if (dragging && !moved) {
            yawOffset = 0f;
            pitchOffset = 0f;
            zoom = 1f;
        }
        if (dragging) {
            saveView();
        }
        dragging = false;
    }

    /** Dragging turns the view by 1.2 degrees per pixel; pitch stays within ±80. */
    public boolean mouseDragged(double dx, double dy) {
        if (!dragging) {
            return false;
        }
        // Example: dx 10 adds 12 degrees of yaw; dy 100 would add 120 degrees of pitch, which is
        // then cut at 80.
        if (Math.abs(dx) + Math.abs(dy) > 0) {
            moved = true;
        }
        yawOffset += (float) dx * 1.2f;
        pitchOffset = Mth.m_14036_(pitchOffset + (float) dy * 1.2f, -80f, 80f);
        return true;
    }

    /** Zoom with the mouse wheel (persisted); eats the event when the wheel turned over the preview. */
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!inside(mx, my)) {
            return false;
        }
        // One notch up multiplies by 1.15 (1 to 1.15), one down divides (1 to about 0.87), clamped
        // to 0.4..3; each notch rewrites the file.
        zoom = Mth.m_14036_(zoom * (delta > 0 ? 1.15f : 1f / 1.15f), 0.4f, 3f);
        saveView();
        return true;
    }
}
