/*
 * Edits the output mode, threshold, pulse divider and delay of one or more beat detectors. The
 * starting values come from the one detector passed in. Button clicks change a local field and
 * send a BeatSettingsC2S with all four values to every target at once. Slider moves only set a
 * dirty flag, which the per-tick method flushes within ten ticks and the close path flushes before
 * leaving. The layout method rebuilds the widgets and ends with updateWidgets, which refreshes
 * labels and locks the settings for players without edit rights. Each tick the screen closes
 * itself when the first target stops being a detector or, for a non-remote screen, when the player
 * is too far away.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.network.BeatSettingsC2S;
import de.zennolor.voicespeakers.network.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Translator configuration: the output, when it reacts and what the redstone pulse does.
 * Can also edit several translators at once.
 */
public class BeatScreen extends Screen {

    /**
     * Width of full-width rows; two half-width widgets of 113 plus a 4-pixel gap also add up to
     * 230.
     */
    private static final int WIDTH = 230;

    /**
     * Immutable copy of the positions sent with every packet; only the first one is checked each
     * tick.
     */
    private final List<BlockPos> targets;
    /**
     * Remote screens skip the distance check and hand their targets to Highlight.
     */
    private final boolean remote;
    private final String ownerName;
    private final String networkChannel;
    /**
     * Ownership and edit rights are read once when the screen is built and are not refreshed while
     * it stays open.
     */
    private final boolean ownedByMe;
    private final boolean hasOwner;
    private final boolean editable;

    /**
     * Local copies of the settings; every packet carries all four, so the first send writes these
     * values to every target.
     */
    private BeatDetectorBlockEntity.Output output;
    /**
     * 0 means off; see the threshold slider callback.
     */
    private int threshold;
    private int divider;
    private int delay;

    private Button outputButton;
    private Button dividerButton;
    private Widgets.IntSlider delaySlider;
    /**
     * Widgets whose active flag follows editable; the Done button is never added here, so
     * view-only players can still leave.
     */
    private final List<AbstractWidget> settingWidgets = new ArrayList<>();

    /**
     * Set by the sliders and cleared only by send.
     */
    private boolean dirty;
    /**
     * Counts up only while dirty and is never reset, so a pending change is sent between 1 and 10
     * ticks after it is made.
     */
    private int ticks;
    /**
     * Vertical anchor set in the layout method and reused by the render method for its text rows.
     */
    private int top;

    public BeatScreen(BlockPos pos, BeatDetectorBlockEntity detector) {
        // A single-target screen is never remote, so the distance check applies.
        this(List.of(pos), detector, false);
    }

    /** Edits several translators at once; settings are sent to all. */
    public BeatScreen(List<BlockPos> targets, BeatDetectorBlockEntity detector, boolean remote) {
        // For example, three targets give the title "3 Translators".
        super(Component.m_237113_(targets.size() > 1 ? targets.size() + " Translators" : "Translator"));
        this.targets = List.copyOf(targets);
        this.remote = remote;
        if (remote) Highlight.set(this.targets);
        // With several targets the values shown are those of this one detector, not of each
        // target.
        this.output = detector.getOutput();
        this.threshold = detector.getThreshold();
        this.divider = detector.getDivider();
        this.delay = detector.getDelay();
        this.ownerName = detector.getOwnerName();
        this.networkChannel = detector.getNetworkChannel();
        this.hasOwner = detector.getOwner() != null;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // A missing local player leaves both ownedByMe and editable false, which makes the screen
        // view-only.
        this.ownedByMe = me != null && me.m_20148_().equals(detector.getOwner());
        // Operators edit the settings of foreign translators too.
        this.editable = me != null && detector.canEdit(me);
    }

    @Override
    protected void m_7856_() {
        // Builds all widgets centred horizontally; the rows sit at top+26, +50, +74 and +140.
        int x = (this.f_96543_ - WIDTH) / 2;
        int halfWidth = 113;
        this.top = this.f_96544_ / 2 - 80;

        // Cleared first so rebuilding the layout does not leave old widgets in the lock list.
        this.settingWidgets.clear();
        this.outputButton = setting(Button.m_253074_(Component.m_237119_(), b -> {
            BeatDetectorBlockEntity.Output[] all = BeatDetectorBlockEntity.Output.values();
            // Steps to the next Output constant and wraps to the first one after the last.
            this.output = all[(this.output.ordinal() + 1) % all.length];
            send();
        }).m_252987_(x, this.top + 26, WIDTH, 20).m_253136_());

        this.dividerButton = setting(Button.m_253074_(Component.m_237119_(), b -> {
            int[] all = BeatDetectorBlockEntity.DIVIDERS;
            int idx = 0;
            // If the current divider is not in DIVIDERS, idx stays 0 and the click jumps to the
            // second entry.
            for (int i = 0; i < all.length; i++) if (all[i] == this.divider) idx = i;
            this.divider = all[(idx + 1) % all.length];
            send();
        }).m_252987_(x, this.top + 50, halfWidth, 20).m_253136_());

        // The delay runs from 0 to 10 ticks at 50 ms each; for example, 3 shows "Delay: 3 ticks
        // (150 ms)".
        this.delaySlider = setting(new Widgets.IntSlider(x + halfWidth + 4, this.top + 50, halfWidth, 0, 10, this.delay,
                t -> "Delay: " + t + (t == 1 ? " tick" : " ticks") + " (" + t * 50 + " ms)",
                t -> {
                    this.delay = t;
                    this.dirty = true;
                }));

        setting(new Widgets.IntSlider(x, this.top + 74, WIDTH, 0, 15, this.threshold,
                t -> t <= 1 ? "Threshold: off (any strength)" : "Threshold: only from " + t + " / 15",
                t -> {
                    // A slider value of 1 is stored as 0, so both 0 and 1 mean "off".
                    this.threshold = t <= 1 ? 0 : t;
                    this.dirty = true;
                }));

        // Registered directly rather than through setting, so it stays active without edit rights.
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(x, this.top + 140, WIDTH, 20).m_253136_());

        // Labels and active flags can only be set once the widgets exist.
        updateWidgets();
    }

    /** Registers a setting widget so it can be locked for players without edit rights. */
    private <T extends AbstractWidget> T setting(T widget) {
        this.settingWidgets.add(widget);
        // Returns the same widget, so callers can keep a typed reference to it.
        return m_142416_(widget);
    }

    private void updateWidgets() {
        this.outputButton.m_93666_(Component.m_237113_("Output: " + this.output.label()));
        // The divider label counts kicks or beats depending on the output.
        boolean kick = this.output == BeatDetectorBlockEntity.Output.KICK;
        String unit = kick ? "kick" : "beat";
        this.dividerButton.m_93666_(Component.m_237113_(this.divider == 1
                ? "Pulse: every " + unit
                : "Pulse: every " + this.divider + ". " + unit));
        // Without edit rights nothing reacts: the widgets only show the current values.
        for (AbstractWidget widget : this.settingWidgets) widget.f_93623_ = this.editable;
        // The pulse settings only matter for pulsing outputs.
        boolean usesPulse = this.output.pulses();
        // Divider and delay stay greyed out for outputs that do not pulse, even for editors.
        this.dividerButton.f_93623_ = this.editable && usesPulse;
        this.delaySlider.f_93623_ = this.editable && usesPulse;
    }

    private void send() {
        // View-only players never send; in that case dirty is also left unchanged.
        if (!this.editable) return;
        long[] posArray = new long[this.targets.size()];
        // Each target position is converted to a long so the packet can carry them all.
        for (int i = 0; i < posArray.length; i++) posArray[i] = this.targets.get(i).m_121878_();
        Net.CHANNEL.sendToServer(new BeatSettingsC2S(
                posArray, this.output, this.threshold, this.divider, this.delay));
        this.dirty = false;
        // The output or divider may have changed, so the labels and locks are refreshed.
        updateWidgets();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Only the first target decides whether the screen stays open.
        BlockPos pos = this.targets.get(0);
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null
                || this.f_96541_.f_91073_ == null
                || !(this.f_96541_.f_91073_.m_7702_(pos) instanceof BeatDetectorBlockEntity)
                || (!this.remote && this.f_96541_.f_91074_.m_20238_(Vec3.m_82512_(pos)) > 64.0)) {
            // The screen closes when the client, player or level is gone, when the block is no
            // longer a detector, or, for non-remote screens, when the player's distance value to
            // the block centre exceeds 64.0.
            m_7379_();
            return;
        }
        // The short-circuit means ticks only advances while a change is pending.
        if (this.dirty && ++this.ticks % 10 == 0) send(); // a moment after the last change
    }

    @Override
    public void m_7861_() {
        // Send the last pending change immediately before closing.
        if (this.dirty) send();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int cx = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, cx, this.top, 0xFFFFFF);
        String who;
        int color = 0xA0A0A0;
        // Checked in this order: a multi-target screen shows no owner details at all.
        if (this.targets.size() > 1) {
            who = "Changes apply to all " + this.targets.size() + " (only those you may edit)";
        } else if (!this.hasOwner) {
            who = "No owner yet - changing it makes it yours";
        } else if (this.ownedByMe) {
            who = "Your translator";
        } else if (this.editable) {
            who = "Owner: " + this.ownerName + " (you can edit as operator)";
        } else {
            who = "Owner: " + this.ownerName + " - view only";
            color = 0xFFAA00;
        }
        g.m_280653_(this.f_96547_, Component.m_237113_(who), cx, this.top + 12, color);
        // This switch expression has no default, so every Output constant needs a case here.
        String what = switch (this.output) {
            case BEAT -> "Redstone pulse on the beat - comparator: lows 0-15";
            case KICK -> "Pulse only on real kicks (sudden bass hit 40-120 Hz)";
            case ENERGY -> "Redstone 0-15 = energy of the track (loudest part = 15)";
            case LOWS -> "Redstone 0-15 = lows below 250 Hz (kick, bass)";
            case MIDS -> "Redstone 0-15 = mids 250 Hz - 2 kHz (snare, vocals)";
            case HIGHS -> "Redstone 0-15 = highs above 2 kHz (hi-hats)";
        };
        g.m_280653_(this.f_96547_, Component.m_237113_(what), cx, this.top + 100, 0x808080);
        // The channel line is only shown for a single target, because networkChannel comes from
        // the one detector.
        if (this.targets.size() == 1) {
            boolean linked = !this.networkChannel.isEmpty();
            g.m_280653_(this.f_96547_, Component.m_237113_(linked
                    ? "Follows channel \"" + this.networkChannel + "\""
                    : "Not wired to a Controller - off"),
                    cx, this.top + 114, linked ? 0x55FF55 : 0xFFAA00);
        }
    }

    @Override
    public void m_7379_() {
        // Falls back to the default close only when ScreenStack.back returns false.
        if (!ScreenStack.back(this.f_96541_)) super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
