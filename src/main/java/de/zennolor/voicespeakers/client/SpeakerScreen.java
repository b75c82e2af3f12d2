/*
 * Builds a speaker settings panel. Edits live in plain int and enum fields, first filled from one
 * SpeakerBlockEntity, and are sent to the server as one SpeakerSettingsC2S covering every selected
 * position. Each setting widget records its field in the changed bitmask. Sliders only set dirty,
 * which the tick handler flushes at most every 10 ticks, while mode buttons send at once. Closing
 * flushes pending edits, then returns through ScreenStack when a parent is remembered. The screen
 * closes itself when the anchor's block entity is gone or, unless opened remotely, when m_20238_
 * to it exceeds 64.0.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.SpeakerMath;
import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerMode;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.network.SpeakerSettingsC2S;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Settings panel for a speaker (mode, volume, range, frequency filters).
 * Changes are sent to the server, at most every 10 ticks while sliders move.
 *
 * Can also manage several selected speakers at once ("batch"): only the fields
 * that have been touched since opening apply to all of them.
 */
public class SpeakerScreen extends Screen {

    /**
     * half = (230 - 4) / 2 = 113 for paired sliders and third = (230 - 8) / 3 = 74 for mode
     * buttons, so each row fills the width with 4-pixel gaps.
     */
    private static final int WIDTH = 230;

    /** Selected speakers; [0] is the anchor for range checks and status lines. */
    private final List<BlockPos> targets;
    /**
     * Same as targets.get(0). Used for the tick-time existence and distance check and for the
     * redstone check.
     */
    private final BlockPos pos;
    /** Opened remotely: highlights the targets and skips the distance check. */
    private final boolean remote;

    /** Which fields were touched since opening (batch = only these are applied). */
    private int changed;
    /**
     * One bit per field; ALL is 31, with all five bits set. Touching volume and range gives
     * changed = 3, so a batch send carries only those two values.
     */
    private static final int F_VOLUME = 1, F_RANGE = 2, F_MODE = 4,
            F_LOW = 8, F_HIGH = 16, ALL = 31;

    private final String ownerName;
    private final String networkChannel;
    private final boolean ownedByMe;     // only in single mode meaningful
    private final boolean hasOwner;

    /**
     * Decided once in the constructor from be.canEdit(player), and false without a local player.
     * When false, every setting widget is disabled and send() does nothing.
     */
    private boolean editable;

    /**
     * Working copies of the speaker values. They are taken from the block entity at construction,
     * overwritten by the widgets, and are what send() transmits.
     */
    private int volume;
    private int range;
    private SpeakerMode mode;
    private int lowCut;
    private int highCut;

    private FrequencySlider lowCutSlider;
    private FrequencySlider highCutSlider;

    private final Map<SpeakerMode, Button> modeButtons = new EnumMap<>(SpeakerMode.class);
    private final List<AbstractWidget> settingWidgets = new ArrayList<>();

    /**
     * Set by slider moves and cleared by each send. The tick handler and the close path flush only
     * while it is set.
     */
    private boolean dirty;
    /**
     * Counts only ticks in which dirty is set and is never reset, so a pending slider change goes
     * out within 1 to 10 ticks.
     */
    private int ticks;
    private int top;

    public SpeakerScreen(BlockPos pos, SpeakerBlockEntity be) {
        this(List.of(pos), be, false);
    }

    /** @param targets the speakers to manage, [0] is the anchor */
    public SpeakerScreen(List<BlockPos> targets, SpeakerBlockEntity be, boolean remote) {
        super(Component.m_237113_(targets.size() > 1 ? targets.size() + " Speakers" : "Speaker"));
        // Copied so later changes to the caller's list do not alter the selection. At least one
        // position is needed, since get(0) on an empty list throws.
        this.targets = List.copyOf(targets);
        this.pos = this.targets.get(0);
        this.remote = remote;
        if (remote) Highlight.set(this.targets);
        this.volume = be.getVolume();
        this.range = be.getRange();
        this.mode = be.getMode();
        this.lowCut = be.getLowCut();
        this.highCut = be.getHighCut();
        this.ownerName = be.getOwnerName();
        this.networkChannel = be.getNetworkChannel();
        this.hasOwner = be.getOwner() != null;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // equals with a null owner is false, so an unowned speaker is never reported as owned by
        // the player.
        this.ownedByMe = player != null && player.m_20148_().equals(be.getOwner());
        this.editable = player != null && be.canEdit(player);
    }

    @Override
    protected void m_7856_() {
        int left = (this.f_96543_ - WIDTH) / 2;
        int half = (WIDTH - 4) / 2;
        top = this.f_96544_ / 2 - 125;
        settingWidgets.clear();

        // Volume and range side by side.
        setting(new Widgets.IntSlider(left, top + 24, half, 0, 100, volume,
                v -> "Volume: " + v + "%", v -> { volume = v; changed |= F_VOLUME; dirty = true; }));
        setting(new Widgets.IntSlider(left + half + 4, top + 24, half, SpeakerMath.MIN_RANGE, SpeakerMath.MAX_RANGE, range,
                v -> "Range: " + v + (v == 1 ? " block" : " blocks"), v -> { range = v; changed |= F_RANGE; dirty = true; }));

        // Frequency sliders are logarithmic, so low frequencies get finer steps.
        lowCutSlider = setting(new FrequencySlider(left, top + 48, half, "Low Cut", SpeakerMath.MIN_HZ, SpeakerMath.LOW_CUT_MAX, lowCut, true,
                v -> { lowCut = v; changed |= F_LOW; }));
        // The frequency setters do not set dirty themselves; FrequencySlider's m_5697_ does after
        // calling them.
        highCutSlider = setting(new FrequencySlider(left + half + 4, top + 48, half, "High Cut", SpeakerMath.HIGH_CUT_MIN, SpeakerMath.MAX_HZ, highCut, false,
                v -> { highCut = v; changed |= F_HIGH; }));

        // Mode buttons: front left/center/right, below surround left/sub/
        // surround right, below that back left/both/back right.
        int third = (WIDTH - 8) / 3;
        modeButtons.clear();
        // Each row holds three buttons: x advances by 74 + 4 and the row by 22. The grid spans top
        // + 88 to top + 152, and Done sits below at top + 166.
        SpeakerMode[][] layout = {
                {SpeakerMode.LEFT, SpeakerMode.CENTER, SpeakerMode.RIGHT},
                {SpeakerMode.SURROUND_LEFT, SpeakerMode.SUB, SpeakerMode.SURROUND_RIGHT},
                {SpeakerMode.BACK_LEFT, SpeakerMode.BOTH, SpeakerMode.BACK_RIGHT}};
        int row = top + 88;
        for (SpeakerMode[] rowModes : layout) {
            int x = left;
            for (SpeakerMode m : rowModes) {
                // Each mode button is also a setting widget, so it is disabled with the rest when
                // the speaker cannot be edited.
                modeButtons.put(m, setting(Button.m_253074_(Component.m_237113_(m.label()), b -> setMode(m))
                        .m_252987_(x, row, third, 20).m_253136_()));
                x += third + 4;
            }
            row += 22;
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left, top + 166, WIDTH, 20).m_253136_());
        updateWidgets();
    }

    /**
     * Every widget passed here is listed in settingWidgets for updateWidgets(). The Done button
     * skips this path and is never switched off there.
     */
    private <T extends AbstractWidget> T setting(T widget) {
        settingWidgets.add(widget);
        return this.m_142416_(widget);
    }

    /** Changing the mode also sets the matching default frequency cuts and
     *  sends the change right away. */
    private void setMode(SpeakerMode newMode) {
        this.mode = newMode;
        // Low and high are marked too because the mode resets them, so a batch send carries the
        // new defaults along with the mode.
        this.changed |= F_MODE | F_LOW | F_HIGH;
        this.lowCut = SpeakerMath.defaultLowCut(newMode);
        this.highCut = SpeakerMath.defaultHighCut(newMode);
        // setFrequency only moves the slider and redraws its label through m_5695_. It never calls
        // the setter, so the defaults assigned just above are kept.
        lowCutSlider.setFrequency(lowCut);
        highCutSlider.setFrequency(highCut);
        send();
    }

    /**
     * Called after the layout is built and after every send, so for a single speaker the disabled
     * button moves to the mode just chosen.
     */
    private void updateWidgets() {
        // f_93623_ on every setting widget follows editable. When not editable, the mode rule
        // below is skipped, so all stay off.
        for (AbstractWidget w : settingWidgets) w.f_93623_ = editable;
        if (!editable) return;
        // In batch mode no button is greyed out as "current", since the
        // selected speakers may use different modes.
        modeButtons.forEach((m, b) -> b.f_93623_ = targets.size() > 1 || m != mode);
    }

    /**
     * Send the current values to the server. Batch: only the touched fields
     * apply to all selected speakers (rest stays untouched). A single speaker
     * always gets all fields.
     */
    private void send() {
        if (!editable) return;
        long[] poses = new long[targets.size()];
        for (int i = 0; i < poses.length; i++) poses[i] = targets.get(i).m_121878_();
        // A single speaker gets all five fields even when nothing was touched, while a batch with
        // no touched field sends nothing. changed is never cleared, so each batch send repeats
        // every field touched since opening.
        int fields = targets.size() > 1 ? changed : ALL;
        if (fields == 0) return;
        Net.CHANNEL.sendToServer(new SpeakerSettingsC2S(
                poses, fields, volume, range, mode, lowCut, highCut));
        dirty = false;
        updateWidgets();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Leave the screen when speaker is gone or too far away.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(pos) instanceof SpeakerBlockEntity)
                || !remote && f_96541_.f_91074_.m_20238_(Vec3.m_82512_(pos)) > 64.0) {
            // The existence check always applies. The distance check uses m_20238_ against the
            // Vec3 built from pos and is skipped for remote screens.
            m_7379_();
            return;
        }
        // Example: if dirty is set while ticks is 7, the first send happens three ticks later,
        // when ticks reaches 10.
        if (dirty && ++ticks % 10 == 0) send();
    }

    @Override
    public void m_7861_() {
        // Flushes an unsent slider change before the super call.
        if (dirty) send();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Return to the screen this one was opened from, if any.
        if (ScreenStack.back(f_96541_)) return;
        // Only reached when ScreenStack has no remembered parent or no client.
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int center = this.f_96543_ / 2;

        g.m_280653_(this.f_96547_, this.f_96539_, center, top, 0xFFFFFF);
        String owner;
        int ownerColor = 0xA0A0A0;
        // The status line picks the first matching case: batch, no owner, own speaker, editable as
        // someone else's, then view only, which alone is orange.
        if (targets.size() > 1) {
            owner = "Only what you change applies to all " + targets.size();
        } else if (!hasOwner) {
            owner = "No owner yet - changing it makes it yours";
        } else if (ownedByMe) {
            owner = "Your speaker";
        } else if (editable) {
            owner = "Owner: " + ownerName + " (you can edit as operator)";
        } else {
            owner = "Owner: " + ownerName + " - view only";
            ownerColor = 0xFFAA00;
        }
        g.m_280653_(this.f_96547_, Component.m_237113_(owner), center, top + 12, ownerColor);

        g.m_280653_(this.f_96547_, Component.m_237113_("Audio Channel"), center, top + 76, 0xFFFFFF);
        // isMuted reads the anchor block only, so in batch mode the redstone line reflects
        // targets.get(0).
        if (isMuted()) {
            g.m_280653_(this.f_96547_, Component.m_237113_("Off - redstone signal"), center, top + 192, 0xFF5555);
        } else if (targets.size() > 1) {
            // Batch: no single channel to show.
        } else if (networkChannel.isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237113_("Not wired to a Controller - silent"), center, top + 192, 0xFFAA00);
        } else {
            g.m_280653_(this.f_96547_, Component.m_237113_("Plays channel \"" + networkChannel + "\""), center, top + 192, 0x55FF55);
        }
    }

    /** Whether this speaker is muted by a redstone signal. */
    private boolean isMuted() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return false;
        BlockState state = f_96541_.f_91073_.m_8055_(pos);
        // m_61138_ is checked first, so a block state without the POWERED property reads as not
        // muted instead of reaching m_61143_.
        return state.m_61138_(SpeakerBlock.POWERED) && state.m_61143_(SpeakerBlock.POWERED);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Frequency slider with logarithmic scaling: a steady slider step results
     * in equal frequency ratios. Display value is snapped to round increments;
     * the end of the range that cuts nothing means off.
     */
    private class FrequencySlider extends AbstractSliderButton {

        private final String name;
        private final int min, max;
        /**
         * True for low cut, where the bottom end means off. False for high cut, where the top end
         * means off.
         */
        private final boolean offAtMin;
        private final IntConsumer setter;

        FrequencySlider(int x, int y, int width, String name, int min, int max,
                         int hz, boolean offAtMin, IntConsumer setter) {
            super(x, y, width, 20, Component.m_237119_(), 0.0);
            this.name = name;
            this.min = min;
            this.max = max;
            this.offAtMin = offAtMin;
            this.setter = setter;
            setFrequency(hz);
        }

        void setFrequency(int hz) {
            int clamped = Math.max(min, Math.min(max, hz));
            // Position is ln(hz / min) / ln(max / min). For low cut (20 to 500), 100 Hz gives ln 5
            // / ln 25 = 0.5. Out-of-range values are clamped first, so 10 Hz lands at 0 and reads
            // Off.
            this.f_93577_ = Math.log((double) clamped / min) / Math.log((double) max / min);
            this.m_5695_();
        }

        private int current() {
            // Inverse of setFrequency: at position 0.5 the high cut (1000 to 20000) gives 1000 *
            // sqrt(20) ≈ 4472, which the 100 Hz raster turns into 4500.
            double hz = min * Math.pow((double) max / min, this.f_93577_);
            // Raster: 1 Hz under 100, 5 Hz up to 1000, 100 Hz beyond.
            if (hz < 100) return (int) Math.round(hz);
            if (hz < 1000) return (int) (Math.round(hz / 5) * 5);
            return (int) (Math.round(hz / 100) * 100);
        }

        @Override
        protected void m_5695_() {
            int hz = current();
            // Low cut at 20 Hz or high cut at 20000 Hz reads Off. Values from 1000 up switch to
            // kHz with one decimal, so 4500 shows as 4.5 kHz.
            boolean off = offAtMin ? hz <= min : hz >= max;
            String text = off ? "Off" : hz >= 1000
                    ? String.format("%.1f kHz", hz / 1000.0) : hz + " Hz";
            this.m_93666_(Component.m_237113_(name + ": " + text));
        }

        @Override
        protected void m_5697_() {
            // Passes the rastered value, not the raw position, so the stored frequency matches the
            // label. Setting dirty lets the tick handler send it.
            setter.accept(current());
            dirty = true;
        }
    }
}
