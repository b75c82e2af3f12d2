/*
 * Dialog for setting three rotation angles on one or more party lights, starting from the given
 * light's values. Every change goes through set. set snaps to the current step and clamps to
 * -180..180. It then marks the screen dirty, applies the rotation to each target's block entity
 * for a live view and moves the matching slider. While the screen is open, pending angles are sent
 * to the server at most every fourth tick, and once more on close. The screen closes itself when
 * the first target loses its light or the player moves out of range.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.network.LightRotationC2S;
import de.zennolor.voicespeakers.network.Net;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The alignment dialog for party lights. Does not pause the game.
 */
public class WrenchScreen extends Screen {

    private static final int WIDTH = 240;
    private static final int PREVIEW = 150;

    /** Abfolge der Angle-Snapping-Stufen, 0 = aus */
    private static final int[] SNAP_STEPS = {0, 5, 15, 45, 90};
    /**
     * Slider labels, indexed by axis in the same way as angles and sliders.
     */
    private static final String[] AXES = {"X (tilt)", "Y (pan)", "Z (roll)"};

    /** remembered across openings */
    private static int snapIndex = 2;

    /**
     * The first entry drives the preview, the range check and self-closing.
     */
    private final List<BlockPos> targets;
    private final LightPreview preview;
    /**
     * set keeps these rounded to the snap step within -180..180; the initial values are taken from
     * the light unchanged.
     */
    private final float[] angles = new float[3];
    private final AngleSlider[] sliders = new AngleSlider[3];

    private Button snapButton;
    /**
     * True while angles hold changes not yet sent; send clears it.
     */
    private boolean dirty;
    /**
     * Advances only while dirty and serves to throttle sends.
     */
    private int ticks;
    private int top;
    private int left;

    public WrenchScreen(List<BlockPos> targets, PartyLightBlockEntity light) {
        super(Component.m_237113_(targets.size() > 1 ? "Turn " + targets.size() + " Lights" : "Turn Light"));
        this.targets = List.copyOf(targets);
        this.preview = new LightPreview(this.targets.get(0));
        angles[0] = light.getRotX();
        angles[1] = light.getRotY();
        angles[2] = light.getRotZ();
    }

    private static int snap() {
        return SNAP_STEPS[snapIndex];
    }

    @Override
    protected void m_7856_() {
        // Centres the control column, the 8-pixel gap and the preview panel horizontally.
        left = (f_96543_ - WIDTH - 8 - PREVIEW) / 2;
        top = f_96544_ / 2 - 70;
        for (int axis = 0; axis < 3; axis++) {
            int y = top + 24 + axis * 24;
            final int a = axis;
            m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> nudge(a, -1)).m_252987_(left, y, 20, 20).m_253136_());
            // sliders must be filled before any set call, because set updates sliders[axis].
            sliders[axis] = m_142416_(new AngleSlider(left + 22, y, WIDTH - 44, axis));
            m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> nudge(a, 1)).m_252987_(left + WIDTH - 20, y, 20, 20).m_253136_());
        }
        int half = (WIDTH - 4) / 2;
        int y = top + 24 + 3 * 24 + 4;
        snapButton = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            snapIndex = (snapIndex + 1) % SNAP_STEPS.length;
            // Turning snapping on re-snaps the existing angles; for example, 37 becomes 45 when
            // the step goes from 15 to 45. Switching to Off leaves them as they are.
            if (snap() > 0) {
                for (int axis = 0; axis < 3; axis++) {
                    set(axis, angles[axis]); // rechnet die aktuellen Werte auf das neue Raster
                }
            }
            updateSnapLabel();
        }).m_252987_(left, y, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Reset"), b -> {
            for (int axis = 0; axis < 3; axis++) {
                set(axis, 0);
            }
        }).m_252987_(left + half + 4, y, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(left, y + 24, WIDTH, 20).m_253136_());
        // Called after the builders because snapButton is only assigned above.
        updateSnapLabel();
    }

    private void updateSnapLabel() {
        snapButton.m_93666_(Component.m_237113_(snap() > 0 ? "Snapping: " + snap() + "\u00B0" : "Snapping: Off"));
    }

    private void nudge(int axis, int direction) {
        // With snapping off, a nudge moves the angle by one degree.
        int step = snap() > 0 ? snap() : 1;
        float value = angles[axis] + direction * step;
        // Wraps past ±180 so that nudging beyond an end continues from the other side: 180 + 15 =
        // 195 becomes -165.
        if (value > 180) {
            value -= 360;
        } else if (value < -180) {
            value += 360;
        }
        set(axis, value);
    }

    private void set(int axis, float degrees) {
        int step = snap();
        // Example: a step of 15 and 37.4 degrees give round(2.49) * 15 = 30; a step of 0 rounds to
        // whole degrees.
        float value = step > 0 ? Math.round(degrees / step) * step : Math.round(degrees);
        value = Math.max(-180, Math.min(180, value));
        // Unchanged values skip dirtying and the preview, but the slider is still re-shown, so a
        // dragged slider jumps back to the snapped spot.
        if (value != angles[axis]) {
            angles[axis] = value;
            dirty = true;
            preview();
        }
        sliders[axis].show(value);
    }

    /** Live-Vorschau am Block */
    private void preview() {
        // Without a client level there is nothing to update live; the angles are still kept and
        // sent.
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        for (BlockPos pos : targets) {
            // Positions without a party light entity are skipped.
            if (f_96541_.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                light.setRotation(angles[0], angles[1], angles[2]);
            }
        }
    }

    private void send() {
        long[] positions = new long[targets.size()];
        for (int i = 0; i < positions.length; i++) {
            // Each position is packed by m_121878_ into a long for LightRotationC2S.
            positions[i] = targets.get(i).m_121878_();
        }
        Net.CHANNEL.sendToServer(new LightRotationC2S(positions, angles[0], angles[1], angles[2]));
        dirty = false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        BlockPos pos = targets.get(0);
        // Closes when the client lacks a player or level, when the first target no longer holds a
        // party light, or when the m_20238_ value for its centre exceeds 64*64.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity)
                || f_96541_.f_91074_.m_20238_(Vec3.m_82512_(pos)) > 64 * 64) {
            m_7379_();
            return;
        }
        // Because ticks only advances while dirty, the first send comes on the fourth dirty tick,
        // which limits packets while a slider is dragged.
        if (dirty && ++ticks % 4 == 0) {
            send();
        }
    }

    @Override
    public void m_7861_() {
        if (dirty) {
            send(); // make sure the last value reaches the server
        }
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int center = left + WIDTH / 2;
        // The preview receives the pending angles through setPreviewRotation every frame,
        // separately from the block entity updates made by preview().
        preview.render(graphics, f_96547_, left + WIDTH + 8, top, PREVIEW, PREVIEW - 2, partialTick,
                light -> light.setPreviewRotation(angles[0], angles[1], angles[2]));
        graphics.m_280653_(f_96547_, f_96539_, center, top, 0xFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237113_("On top of the side it was placed on"), center, top + 11, 0x808080);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The preview gets the click first, and the widgets only see it when the preview does not
        // take it; dragging and scrolling below follow the same order.
        return preview.mouseClicked(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release always reaches the preview as well, so a drag started there ends even when a
        // widget also handles the release.
        preview.mouseReleased();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return preview.mouseDragged(dragX, dragY) || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return preview.mouseScrolled(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    /** Kein Pausieren */
    @Override
    public boolean m_7043_() {
        return false;
    }

    private class AngleSlider extends AbstractSliderButton {

        private final int axis;

        AngleSlider(int x, int y, int width, int axis) {
            // Maps -180..180 onto the slider's 0..1 range; 90 degrees gives 0.75.
            super(x, y, width, 20, Component.m_237119_(), (angles[axis] + 180.0) / 360.0);
            this.axis = axis;
            m_5695_();
        }

        void show(float degrees) {
            // The position is assigned directly without calling m_5697_, so show does not loop
            // back into set.
            f_93577_ = (degrees + 180.0) / 360.0;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // The label reads angles rather than the slider position, so it shows the snapped
            // value.
            m_93666_(Component.m_237113_(AXES[axis] + ": " + Math.round(angles[axis]) + "\u00B0"));
        }

        /**
         * Example: position 0.5 gives 0 degrees. set then snaps the value, and show moves the
         * slider to the snapped spot.
         */
        @Override
        protected void m_5697_() {
            set(axis, (float) (f_93577_ * 360 - 180));
        }
    }
}
