/*
 * Builds a settings screen for the remote with a two-column grid of eight preset slots, seven
 * action buttons, a footer for hand and HUD, and a Done button. Every button starts with an empty
 * label. Its text comes from a Runnable in refreshers, and refresh() reruns them all after any
 * click or key capture, so labels follow RemoteClient state and the listening field. Clicking a
 * key button stores that KeyMapping in listening, and the next key press binds it. Closing saves
 * through RemoteClient.save().
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Key settings for the DJ remote: preset slots, one-shot actions, which hand
 * it works in and the HUD. While the remote is held, these keys run the light
 * show instead of their normal use.
 */
public class RemoteScreen extends Screen {

    /**
     * Panel width in pixels. Two preset columns of 176 pixels each sit 182 apart (182 + 176 =
     * 358), and three action buttons fit across it.
     */
    private static final int WIDTH = 360;

    /** The controller this remote is paired with, as shown in the pairing line. */
    @Nullable
    private final BlockPos paired;
    /** The key mapping currently waiting for a key press, if any. */
    @Nullable
    private KeyMapping listening;
    /**
     * Panel origin. It is set when the layout is built and reused by the render method to place
     * the text lines.
     */
    private int top, left;
    /** Label updaters, run by refresh(). */
    private final List<Runnable> refreshers = new ArrayList<>();

    public RemoteScreen(@Nullable BlockPos paired) {
        super(Component.m_237113_("DJ Remote"));
        this.paired = paired;
    }

    /** Update all button labels. */
    public void refresh() {
        for (Runnable r : refreshers) r.run();
    }

    @Override
    protected void m_7856_() {
        left = (this.f_96543_ - WIDTH) / 2;
        top = this.f_96544_ / 2 - 138;
        // Emptied first, so building the layout again does not keep updaters bound to the previous
        // buttons.
        refreshers.clear();

        int y = top + 40;
        // Preset slots: extra key + which preset the slot fires.
        for (int i = 0; i < RemoteClient.SLOTS; i++) {
            final int slot = i;
            // Slots fill the first column top to bottom, then the second. Slot 5 gives col 1 and
            // row 1, so x = left + 182 and ry = y + 22.
            final int col = i / 4, row = i % 4;
            int x = left + col * 182;
            int ry = y + row * 22;
            KeyMapping key = RemoteClient.PRESET_KEYS[i];
            Button keyButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                // Clicking the button that is already listening cancels the capture. Clicking
                // another key button moves the single listening target there, since slot and
                // action buttons share the field.
                listening = listening == key ? null : key;
                refresh();
            }).m_252987_(x, ry, 50, 20).m_253136_());
            Button preset = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                List<String> names = RemoteClient.presetNames();
                // Slot values are -1 for off, 0 to names.size() - 1 for a preset, and -2 for the
                // next-preset action. With three presets a slot cycles -1, 0, 1, 2, -2, -1. A
                // stored value past the list, such as 4, jumps straight to -2.
                int current = RemoteClient.slotPreset(slot);
                // off -> presets -> "next" -> off -> ...
                int next = current == -2 ? -1
                        : current + 1 >= names.size() ? -2 : current + 1;
                RemoteClient.setSlotPreset(slot, next);
                refresh();
            }).m_252987_(x + 52, ry, 124, 20).m_253136_());
            refreshers.add(() -> {
                // Show the hotbar key, plus the extra key if one is bound.
                Component hotbar = this.f_96541_.f_91066_.f_92056_[slot].m_90863_();
                // While listening, the button shows a cyan prompt. When m_90862_ is true only the
                // hotbar key text shows; otherwise the extra key's name follows a slash.
                keyButton.m_93666_(listening == key
                        ? Component.m_237113_("> ? <").m_130940_(ChatFormatting.AQUA)
                        : key.m_90862_() ? hotbar
                        : hotbar.m_6881_().m_130946_(" / ").m_7220_(key.m_90863_()));
                List<String> names = RemoteClient.presetNames();
                // Indexes past the preset list read as not set up: p = 4 with three names shows
                // "Preset 5 (not set up)". Negative values other than -2 read off.
                int p = RemoteClient.slotPreset(slot);
                String text = p == -2 ? "Next preset"
                        : p >= 0 && p < names.size() ? names.get(p)
                        : p >= 0 ? "Preset " + (p + 1) + " (not set up)" : "off";
                preset.m_93666_(Component.m_237113_(InputScreen.clip(this.f_96547_, text, 120 - 6)));
            });
        }

        // One-shot actions.
        y += 4 * 22 + 16;
        KeyMapping[] holds = {RemoteClient.BLACKOUT, RemoteClient.STROBE, RemoteClient.FLASH,
                RemoteClient.NEXT, RemoteClient.TAP, RemoteClient.TEMPO_DOWN, RemoteClient.TEMPO_UP};
        String[] holdNames = {"Blackout", "Strobe", "Flash", "Next", "Tap BPM", "BPM -", "BPM +"};
        // Three buttons per row: w = (360 - 8) / 3 = 117, and 3 * 117 plus two 4-pixel gaps is
        // 359. The seventh action sits alone on the third row.
        int w = (WIDTH - 8) / 3;
        for (int i = 0; i < holds.length; i++) {
            final KeyMapping key = holds[i];
            final String name = holdNames[i];
            Button b = this.m_142416_(Button.m_253074_(Component.m_237119_(), btn -> {
                listening = listening == key ? null : key;
                refresh();
            }).m_252987_(left + (i % 3) * (w + 4), y + (i / 3) * 22, w, 20).m_253136_());
            refreshers.add(() -> b.m_93666_(listening == key
                    ? Component.m_237113_(name + ": ?").m_130940_(ChatFormatting.AQUA)
                    : Component.m_237113_(name + ": ").m_7220_(key.m_90863_())));
        }

        // Footer: hand and HUD.
        y += 3 * 22 + 12;
        Button hand = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // Cycles 0, 1, 2 and back to 0. The label switch maps 0 to main hand, 1 to off hand
            // and anything else to both hands.
            RemoteClient.setHand((RemoteClient.hand() + 1) % 3);
            refresh();
        }).m_252987_(left, y, (WIDTH - 4) / 2, 20).m_253136_());
        Button hud = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            RemoteClient.setHud(!RemoteClient.hud());
            refresh();
        }).m_252987_(left + (WIDTH - 4) / 2 + 4, y, (WIDTH - 4) / 2, 20).m_253136_());
        refreshers.add(() -> {
            String where = switch (RemoteClient.hand()) {
                case RemoteClient.HAND_MAIN -> "main hand";
                case RemoteClient.HAND_OFF -> "off hand";
                default -> "both hands";
            };
            hand.m_93666_(Component.m_237113_("Works in: " + where));
            hud.m_93666_(Component.m_237113_("HUD while held: " + (RemoteClient.hud() ? "on" : "off")));
        });

        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left + WIDTH - 80, top + 254, 80, 20).m_253136_());
        // Runs every updater once, so the new buttons start with real labels instead of the empty
        // text they were built with.
        refresh();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While a key is being captured, every key press is consumed here and never reaches the
        // super handler. Escape binds InputConstants.f_84822_ instead of itself, matching the
        // on-screen hint that Esc means none.
        if (listening != null) {
            if (this.f_96541_ != null) {
                this.f_96541_.f_91066_.m_92159_(listening, key == GLFW.GLFW_KEY_ESCAPE
                        ? InputConstants.f_84822_ : InputConstants.m_84827_(key, scan));
                // After the binding is stored, KeyMapping.m_90854_ and the options' m_92169_ run.
                // Without a client instance the mapping stays unchanged, but listening still ends.
                KeyMapping.m_90854_();
                this.f_96541_.f_91066_.m_92169_();
            }
            listening = null;
            refresh();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int center = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, center, top, 0xFFFFFF);
        g.m_280137_(this.f_96547_, paired == null
                        ? "Not paired - Shift + right-click a Light Controller"
                        : "Paired: Light Controller at " + paired.m_123341_() + ", " + paired.m_123342_() + ", " + paired.m_123343_(),
                center, top + 12, paired == null ? 0xFFAA00 : 0x55FF55);

        g.m_280056_(this.f_96547_, "Remote in hand: keys 1-8 fire presets \u00b7 click = add an extra key (Esc = none)",
                left, top + 28, 0xA0A0A0, false);

        // Group labels.
        int y = top + 40 + 88 + 5;
        // The tapped tempo is appended only while RemoteClient.tapBpm() is positive, and it is
        // rounded to a whole number.
        g.m_280056_(this.f_96547_, "Flash: on while held, dark after \u00b7 Tap 3x \u00b7 BPM -/+"
                + (RemoteClient.tapBpm() > 0 ? " \u00b7 " + Math.round(RemoteClient.tapBpm()) + " BPM" : ""),
                left, y, 0xA0A0A0, false);
        // Placed at top + 248, past the action rows and the footer row that starts at top + 222.
        g.m_280056_(this.f_96547_, "While held, these keys run the light show instead of their normal use.",
                left, top + 40 + 88 + 16 + 78 + 26, 0x707070, false);
    }

    @Override
    public void m_7379_() {
        // Settings are saved before the super call every time the screen closes through this
        // method.
        RemoteClient.save();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
