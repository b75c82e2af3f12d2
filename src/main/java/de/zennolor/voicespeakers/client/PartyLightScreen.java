/*
 * Edits the settings of one or more party lights and sends them to the server as a single packet
 * that carries every target position. The constructor copies the starting values from one block
 * entity, taking laser-only values from the first laser found among the targets. Widget callbacks
 * change the copied fields and then either send at once or, for the colour sliders, only mark the
 * state dirty. The tick method then flushes dirty state every fourth tick, and closing the screen
 * flushes whatever is still pending. Rendering pushes the unsent fields into the 3D preview, so
 * the preview always shows the edits before the server has confirmed them.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.network.PartyLightSettingsC2S;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Settings screen for one or more party lights, with a live 3D preview.
 * Changes are sent to the server; slider edits are batched every few ticks.
 */
public class PartyLightScreen extends Screen {

    /**
     * Width of the control column; the preview column of PREVIEW pixels sits 8 pixels to its
     * right.
     */
    private static final int WIDTH = 230;
    private static final int PREVIEW = 150;
    /**
     * Eight preset colours; at 25 pixels each plus 4 pixels of gap, the row spans 228 pixels and
     * fits inside WIDTH.
     */
    private static final int[] PRESETS = {
            0xFF2A2A, 0xFFB028, 0x3CFF6B, 0x2FE6FF, 0x2F6BFF,
            0x9B3BFF, 0xFF3BB0, 0xFFFFFF
    };

    private final List<BlockPos> targets; // all selected lights (usually just one)
    private final boolean remote; // opened from afar; skips the distance check
    /**
     * The fields from here down are a local copy of the settings; send() always transmits all of
     * them together.
     */
    private PartyLightBlockEntity.Mode mode;
    private int color1;
    private int color2;
    private boolean emitLight;
    private boolean beam;
    private boolean idleGlow;
    private boolean mirror;
    private PartyLightBlockEntity.Movement movement;
    private PartyLightBlockEntity.Source source;
    private boolean hasLaser;

    /** Which endpoint of the fade is edited right now. */
    private boolean editSecond;
    /**
     * Set by colour edits that are not sent at once; send() clears it, and the tick method and the
     * close hook check it.
     */
    private boolean dirty;
    /**
     * Counts only the ticks on which dirty was set, so the batching interval runs across several
     * separate edits.
     */
    private int ticks;
    private int top;
    private int left;

    private final LightPreview preview;

    public PartyLightScreen(BlockPos pos, PartyLightBlockEntity light) {
        this(List.of(pos), light, false);
    }

    /**
     * List.copyOf rejects null elements, and an empty list fails at targets.get(0); the first
     * target drives the preview, the tick checks and the title.
     */
    public PartyLightScreen(List<BlockPos> targets, PartyLightBlockEntity light, boolean remote) {
        super(Component.m_237113_(title(targets, light)));
        this.targets = List.copyOf(targets);
        this.remote = remote;
        if (remote) {
            Highlight.set(this.targets);
        }
        this.preview = new LightPreview(this.targets.get(0));
        this.mode = light.getMode();
        this.color1 = light.getColor1();
        this.color2 = light.getColor2();
        this.emitLight = light.emitsLight();
        this.beam = light.hasBeam();
        this.idleGlow = light.glowsWithoutMusic();
        this.movement = light.getMovement();
        this.source = light.getSource();
        // Without a loaded level, no laser can be found, so the laser controls stay hidden and
        // mirror stays false.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        PartyLightBlockEntity laser = null;
        if (level != null) {
            for (BlockPos target : this.targets) {
                if (level.m_7702_(target) instanceof PartyLightBlockEntity be && be.type().isLaser()) {
                    laser = be;
                    break;
                }
            }
        }
        this.hasLaser = laser != null;
        if (laser != null) {
            // laser-only settings are taken from the first laser among the targets
            this.movement = laser.getMovement();
            this.mirror = laser.isMirrored();
        }
    }

    /**
     * A single light is named after the type of the light that was passed in; with several
     * targets, only the count is shown, for example "3 lights".
     */
    private static String title(List<BlockPos> targets, PartyLightBlockEntity light) {
        if (targets.size() > 1) {
            return targets.size() + " lights";
        }
        return switch (light.type()) {
            case PAR -> "PAR Light";
            case STROBE_BAR -> "Strobe Bar";
            case LED_PANEL -> "LED Panel";
            case LASER -> "Laser";
            case FOG -> "Fog Machine";
        };
    }

    /**
     * color2 is returned only while editing the second endpoint in FADE mode, so a leftover
     * editSecond value in any other mode still edits color1.
     */
    private int editedColor() {
        return editSecond && mode == PartyLightBlockEntity.Mode.FADE ? color2 : color1;
    }

    private void setEditedColor(int rgb) {
        if (editSecond && mode == PartyLightBlockEntity.Mode.FADE) {
            color2 = rgb;
        } else {
            color1 = rgb;
        }
        dirty = true;
    }

    @Override
    protected void m_7856_() {
        // Centres the whole group: 230 + 8 + 150 = 388 pixels wide, and half becomes 113, so two
        // buttons and a 4-pixel gap fill WIDTH.
        int groupWidth = WIDTH + 8 + PREVIEW;
        this.left = (this.f_96543_ - groupWidth) / 2;
        this.top = this.f_96544_ / 2 - 110;
        int half = (WIDTH - 4) / 2;

        this.m_142416_(Button.m_253074_(
                        Component.m_237113_("Reacts: " + source.label()), b -> {
                    PartyLightBlockEntity.Source[] all = PartyLightBlockEntity.Source.values();
                    // The modulo wraps from the last source back to the first; the mode, movement
                    // and laser cycles below work the same way.
                    source = all[(source.ordinal() + 1) % all.length];
                    send();
                    // The button labels and enabled states are fixed when the widgets are built,
                    // so m_232761_ follows every change that affects them.
                    m_232761_();
                }).m_252987_(left, top + 182, half, 20)
                .m_253136_());

        this.m_142416_(new Widgets.Toggle(left + half + 4, top + 182,
                half, "Glow w/o music", idleGlow, v -> {
            idleGlow = v;
            send();
        }));

        this.m_142416_(Button.m_253074_(Component.m_237113_("Mode: " + mode.label()), b -> {
                    PartyLightBlockEntity.Mode[] all = PartyLightBlockEntity.Mode.values();
                    mode = all[(mode.ordinal() + 1) % all.length];
                    // Leaving FADE resets the endpoint choice, so the colour controls go back to
                    // editing color1.
                    if (mode != PartyLightBlockEntity.Mode.FADE) {
                        editSecond = false;
                    }
                    send();
                    m_232761_();
                }).m_252987_(left, top + 16, hasLaser ? half : WIDTH, 20)
                .m_253136_());

        if (hasLaser) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("Laser: " + movement.label()), b -> {
                        PartyLightBlockEntity.Movement[] all = PartyLightBlockEntity.Movement.values();
                        movement = all[(movement.ordinal() + 1) % all.length];
                        send();
                        m_232761_();
                    }).m_252987_(left + half + 4, top + 16, half - 24, 20)
                    .m_253136_());
            // The label is tinted AQUA while mirroring is on, and the tooltip text switches to
            // match.
            Button mirrorBtn = this.m_142416_(Button.m_253074_(
                            mirror ? Component.m_237113_("⇄").m_130940_(ChatFormatting.AQUA) : Component.m_237113_("⇄"),
                            b -> {
                                mirror = !mirror;
                                send();
                                m_232761_();
                            }).m_252987_(left + WIDTH - 20, top + 16, 20, 20)
                    .m_253136_());
            mirrorBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    mirror ? "Mirrored: moves the other way (click: normal)" : "Mirror: move the other way")));
        }

        // endpoint tabs (only relevant for fade)
        boolean fade = mode == PartyLightBlockEntity.Mode.FADE;
        Button tab1 = this.m_142416_(Button.m_253074_(
                        Component.m_237113_(fade ? "Color at 1" : "Color"), b -> {
                    editSecond = false;
                    m_232761_();
                }).m_252987_(left, top + 42, half, 20)
                .m_253136_());
        Button tab2 = this.m_142416_(Button.m_253074_(
                        Component.m_237113_("Color at 15"), b -> {
                    editSecond = true;
                    m_232761_();
                }).m_252987_(left + half + 4, top + 42, half, 20)
                .m_253136_());
        // The tab for the endpoint currently being edited gets f_93623_ false and the other tab
        // gets true; outside FADE both get false.
        tab1.f_93623_ = fade && editSecond;
        tab2.f_93623_ = fade && !editSecond;
        tab2.f_93624_ = fade;
        if (!fade) {
            // Outside FADE the second tab is not shown, so the first tab takes the full width.
            tab1.m_93674_(WIDTH);
        }

        // RAINBOW ignores the stored colours, so the sliders and swatches are switched off in that
        // mode.
        boolean colorsUsed = mode != PartyLightBlockEntity.Mode.RAINBOW;
        // The 24-bit colour splits into red, green and blue, for example 0x3CFF6B gives 60, 255
        // and 107.
        int[] channels = {editedColor() >> 16 & 0xFF, editedColor() >> 8 & 0xFF, editedColor() & 0xFF};
        for (int i = 0; i < 3; i++) {
            ColorSlider slider = this.m_142416_(
                    new ColorSlider(left, top + 66 + i * 22, WIDTH, i, channels[i]));
            slider.f_93623_ = colorsUsed;
        }

        int swatch = 25;
        for (int i = 0; i < PRESETS.length; i++) {
            Swatch presetButton = this.m_142416_(
                    new Swatch(left + i * (swatch + 4), top + 134, swatch, PRESETS[i]));
            presetButton.f_93623_ = colorsUsed;
        }

        this.m_142416_(new Widgets.Toggle(left, top + 160, half,
                "Emit light", emitLight, v -> {
            emitLight = v;
            send();
        }));
        this.m_142416_(new Widgets.Toggle(left + half + 4, top + 160,
                half, "Beam", beam, v -> {
            beam = v;
            send();
        }));

        // Done goes through m_7379_, the same path as ESC, so it may return to an earlier screen
        // instead of closing.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left, top + 206, WIDTH, 20)
                .m_253136_());
    }

    /**
     * Positions are packed into longs with m_121878_, so one packet covers every selected light.
     */
    private void send() {
        long[] poss = new long[targets.size()];
        for (int i = 0; i < poss.length; i++) {
            poss[i] = targets.get(i).m_121878_();
        }
        Net.CHANNEL.sendToServer(new PartyLightSettingsC2S(poss, mode, color1, color2,
                emitLight, beam, movement, source, idleGlow, mirror));
        dirty = false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        BlockPos target = targets.get(0);
        // The screen is closed when the client state is missing or the first target is no longer a
        // party light. Unless the screen was opened remotely, it also closes when m_20238_ from
        // the player to the target exceeds 64.0.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(target) instanceof PartyLightBlockEntity)
                || (!remote && f_96541_.f_91074_.m_20238_(Vec3.m_82512_(target)) > 64.0)) {
            m_7379_();
            return;
        }
        // While edits are pending, send fires on every fourth dirty tick, so a slider drag
        // produces at most one packet per four ticks.
        if (dirty && ++ticks % 4 == 0) {
            send();
        }
    }

    @Override
    public void m_7861_() {
        // Flushes slider edits that the four-tick batching has not sent yet, so they are never
        // lost when the screen goes away.
        if (dirty) {
            send();
        }
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // live 3D preview of the first selected light on the right side
        preview.render(g, f_96547_, left + WIDTH + 8, top, PREVIEW, 226, partialTick,
                light -> {
                    // Applies the local, unsent settings to the preview light, so slider drags
                    // show up before any packet goes out.
                    light.setPreviewSettings(mode, color1, color2, beam, movement, source);
                    light.setPreviewMirror(mirror);
                });
        int columnCx = left + WIDTH / 2;
        // The title is centred over the control column, not over the preview.
        g.m_280653_(f_96547_, f_96539_, columnCx, top, 0xFFFFFF);
        // signal legend: shows what each of the 15 signal levels looks like right now
        int legendTop = top + 232;
        int cell = 15;
        // Fifteen cells of 15 pixels span 225 pixels, so the legend starts 2 pixels inside the
        // 230-pixel column.
        int startX = left + (WIDTH - cell * 15) / 2;
        for (int power = 1; power <= 15; power++) {
            // Each cell leaves one pixel blank on both sides and is painted fully opaque with the
            // colour for that signal level.
            g.m_280509_(startX + (power - 1) * cell + 1, legendTop,
                    startX + power * cell - 1, legendTop + 8, 0xFF000000 | preview(power));
        }
        String hint = switch (mode) {
            case BRIGHTNESS -> "Signal 1-15 = brightness";
            case FADE -> "Signal 1-15 fades between the two colors";
            case RAINBOW -> "Signal 1-15 picks the hue";
            case STROBE -> "More signal = faster, harder strobe";
        };
        g.m_280653_(f_96547_, Component.m_237113_(hint), columnCx, legendTop + 10, 0x808080);
        if (hasLaser) {
            String move = switch (movement) {
                case STATIC -> "Laser stays still";
                case SWEEP -> mirror ? "Laser sweeps slowly (mirrored)" : "Laser sweeps slowly";
                case FOLLOW -> "Laser fan opens from the middle as the signal rises";
                case STEP -> mirror ? "Laser jumps on every signal (mirrored)"
                        : "Laser jumps to the next position on every new signal (beat / kick)";
            };
            g.m_280653_(f_96547_, Component.m_237113_(move), columnCx, legendTop + 22, 0x808080);
        }
    }

    /** Color a power level shows with the current settings (brightness scales it). */
    private int preview(int power) {
        // colorAt gives the base colour for a level, and two modes then change it for display. In
        // BRIGHTNESS the colour is scaled by power/15, so level 3 shows at 0.2 and level 15 at
        // full strength. In STROBE, odd levels show the colour and even levels show near-black
        // 0x101010, which suggests flashing.
        int rgb = PartyLightBlockEntity.colorAt(mode, color1, color2, power);
        return switch (mode) {
            case BRIGHTNESS -> PartyLightBlockEntity.scaleColor(rgb, power / 15f);
            case STROBE -> power % 2 == 1 ? rgb : 0x101010;
            default -> rgb;
        };
    }

    /** ESC goes back first, then closes. */
    @Override
    public void m_7379_() {
        // The tick method's auto-close also ends up here, so a lost target may return to a
        // previous screen instead of closing.
        if (!ScreenStack.back(f_96541_)) {
            super.m_7379_();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The preview gets the first chance at each click and drag, and a consumed event never
        // reaches the widgets; a release always reaches both.
        return preview.mouseClicked(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        preview.mouseReleased();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return preview.mouseDragged(dragX, dragY) || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        return preview.mouseScrolled(mouseX, mouseY, scroll) || super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Small colored square that applies a preset color. */
    private class Swatch extends AbstractButton {

        private final int color;

        /**
         * Each swatch is size pixels wide and 16 pixels tall, with an empty label.
         */
        Swatch(int x, int y, int size, int color) {
            super(x, y, size, 16, Component.m_237119_());
            this.color = color;
        }

        @Override
        public void m_5691_() {
            // Preset clicks go out immediately, unlike slider moves, which wait for the tick
            // batching.
            setEditedColor(color);
            send();
            m_232761_();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The swatch counts as selected only on an exact RGB match with the endpoint being
            // edited.
            boolean selected = editedColor() == color;
            int frame = !f_93623_ ? 0xFF303030
                    : selected ? 0xFFFFFFFF
                    : m_198029_() ? 0xFFA0A0A0 : 0xFF505050;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, frame);
            // Disabled swatches draw the preset dimmed to 0.3 inside a dark frame.
            int swatch = f_93623_ ? color : PartyLightBlockEntity.scaleColor(color, 0.3f);
            g.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + f_93618_ - 2, m_252907_() + f_93619_ - 2,
                    0xFF000000 | swatch);
        }
    }

    private class ColorSlider extends AbstractSliderButton {

        private final int channel; // 0 red, 1 green, 2 blue

        private static final String[] NAMES = {"Red", "Green", "Blue"};

        ColorSlider(int x, int y, int width, int channel, int value) {
            // The slider value is the channel scaled into the range 0 to 1, and current() reverses
            // this by rounding.
            super(x, y, width, 20, Component.m_237119_(), value / 255.0);
            this.channel = channel;
            // Sets the label text right away, so it reads "Red: 60" before the slider has ever
            // moved.
            m_5695_();
        }

        private int current() {
            return (int) Math.round(f_93577_ * 255);
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(NAMES[channel] + ": " + current()));
        }

        @Override
        protected void m_5697_() {
            // The shift is 16, 8 or 0 for red, green and blue. For example, green set to 128 on
            // 0x3CFF6B clears bits 8 to 15 and gives 0x3C806B.
            int shift = 16 - channel * 8;
            int rgb = (editedColor() & ~(0xFF << shift)) | (current() << shift);
            // This only marks the state dirty; the packet goes out on a later tick or when the
            // screen is closed.
            setEditedColor(rgb);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(g, mouseX, mouseY, partialTick);
            // thin bar in the channel's color, as long as the current value
            int shift = 16 - channel * 8;
            int top = m_252907_() + m_93694_() - 3;
            // The bar is (width - 6) times the slider value long and is drawn in the channel's
            // pure colour, for example 0xFF0000 for red.
            g.m_280509_(m_252754_() + 3, top, m_252754_() + 3 + (int) ((m_5711_() - 6) * f_93577_), top + 1,
                    0xFF000000 | (0xFF << shift));
        }
    }
}
