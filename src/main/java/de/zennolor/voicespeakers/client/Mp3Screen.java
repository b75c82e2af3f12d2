/*
 * Edits the settings of the MP3 player held in one hand. The constructor copies an Mp3Settings
 * into fields, and the widgets change those fields. Buttons and the toggle send at once, while the
 * sliders and the channel box only mark the screen dirty. Dirty changes are flushed every sixth
 * tick or when the screen is closed. Every send packs all fields into a new Mp3Settings and
 * refreshes the widgets through updateButtons. The screen closes itself when the item in that hand
 * stops being an MP3 player.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.item.Mp3PlayerItem;
import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.Mp3EngraveC2S;
import de.zennolor.voicespeakers.network.Mp3SettingsC2S;
import de.zennolor.voicespeakers.network.Net;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/** MP3 player: power, volume, speaker/headphones, range, channel, engraving. */
public class Mp3Screen extends Screen {

    private static final int WIDTH = 220;
    /**
     * Two halves plus a 4 px gap make up WIDTH (108 + 4 + 108 = 220).
     */
    private static final int HALF = 108;

    /**
     * Identifies the held item that packets, engraving lookups and the close check all refer to.
     */
    private final InteractionHand hand;
    private boolean on, headphones;
    private int volume, range;
    private boolean channelEnabled;
    private String channel;
    private boolean noiseCancelling, hearVoices;
    private Button powerButton;
    private Button engraveButton;
    /**
     * Set by slider and text changes, cleared by every send.
     */
    private boolean dirty;
    /**
     * Advances only while dirty, because the && short-circuits the increment.
     */
    private int ticks;
    private int top;
    private Button headphonesButton;
    private Button speakerButton;
    private Button ancButton;
    private Widgets.IntSlider rangeSlider;
    private EditBox channelBox;

    public Mp3Screen(InteractionHand hand, Mp3Settings settings) {
        super(Component.m_237113_("MP3 Player"));
        this.hand = hand;
        on = settings.on();
        headphones = settings.headphones();
        volume = settings.volume();
        range = settings.range();
        channelEnabled = settings.channelEnabled();
        channel = settings.channel();
        noiseCancelling = settings.noiseCancelling();
        hearVoices = settings.hearVoices();
    }

    @Override
    protected void m_7856_() {
        // Horizontally centred; top sits 95 px above mid-screen, and all widget offsets (30 to
        // 172) are relative to it.
        int left = (this.f_96543_ - WIDTH) / 2;
        top = this.f_96544_ / 2 - 95;

        // Starts with an empty label; updateButtons fills in the On/Off text.
        powerButton = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            on = !on;
            send();
        }).m_252987_(left, top + 30, HALF, 20).m_253136_());

        // Engraving: asks the server to put the player's name on this MP3 player.
        engraveButton = m_142416_(Button.m_253074_(Component.m_237113_("Engrave my name"), b -> {
            Net.CHANNEL.sendToServer(new Mp3EngraveC2S(hand));
            // Disabled right after sending; updateButtons later relabels it once the item carries
            // an engraving.
            b.f_93623_ = false; // one-shot
        }).m_252987_(left + HALF + 4, top + 30, HALF, 20).m_253136_());

        headphonesButton = m_142416_(Button.m_253074_(Component.m_237113_("Headphones"), b -> {
            headphones = true;
            send();
        }).m_252987_(left, top + 54, HALF, 20).m_253136_());

        speakerButton = m_142416_(Button.m_253074_(Component.m_237113_("Speaker"), b -> {
            headphones = false;
            send();
        }).m_252987_(left + HALF + 4, top + 54, HALF, 20).m_253136_());

        // Volume 0..100 only marks dirty; it reaches the server on the next flush.
        m_142416_(new Widgets.IntSlider(left, top + 78, HALF, 0, 100, volume,
                v -> "Volume: " + v + "%", v -> { volume = v; dirty = true; }));

        // Range slider (speaker) and ANC button (headphones) share this slot - only one is visible
        rangeSlider = m_142416_(new Widgets.IntSlider(left + HALF + 4, top + 78, HALF, Mp3Settings.MIN_RANGE, Mp3Settings.MAX_RANGE, range,
                v -> "Range: " + v + (v == 1 ? " block" : " blocks"), v -> { range = v; dirty = true; }));

        ancButton = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // Off -> full nc -> nc + talk-through -> off
            if (!noiseCancelling) {
                noiseCancelling = true;
                hearVoices = false;
            } else if (!hearVoices) {
                hearVoices = true;
            } else {
                noiseCancelling = false;
                hearVoices = false;
            }
            send();
        }).m_252987_(left + HALF + 4, top + 78, HALF, 20).m_253136_());

        // --- channel: also play what is broadcast on a named channel.
        m_142416_(new Widgets.Toggle(left, top + 106, WIDTH, "Play on Channel", channelEnabled, v -> {
            // The toggle sends immediately, and updateButtons then enables or disables the channel
            // box.
            channelEnabled = v;
            send();
        }));
        channelBox = m_142416_(new EditBox(f_96547_, left + 1, top + 131, WIDTH - 2, 18, Component.m_237113_("Channel")));
        channelBox.m_94199_(32);
        channelBox.m_257771_(Component.m_237113_("Channel name"));
        channelBox.m_94144_(channel);
        // Typing only marks dirty, so each keystroke does not cause a packet.
        channelBox.m_94151_(v -> {
            channel = v;
            dirty = true;
        });

        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> this.m_7379_())
                .m_252987_(left, top + 172, WIDTH, 20).m_253136_());
        // Must run after every widget exists, since it dereferences all of them.
        updateButtons();
    }

    private void updateButtons() {
        // Read from the live item on every call; once an engraving is found the button stays
        // disabled.
        String engraved = f_96541_ != null && f_96541_.f_91074_ != null
                ? Mp3PlayerItem.engraving(f_96541_.f_91074_.m_21120_(hand)) : null;
        if (engraved != null) {
            engraveButton.m_93666_(Component.m_237113_("Engraved: " + engraved));
            engraveButton.f_93623_ = false;
        }
        powerButton.m_93666_(Component.m_237113_(on ? "Power: On" : "Power: Off"));
        // Only the button for the other mode is active; the range slider shows for speaker and the
        // ANC button for headphones, in the same slot.
        headphonesButton.f_93623_ = !headphones;
        speakerButton.f_93623_ = headphones;
        rangeSlider.f_93624_ = !headphones;
        ancButton.f_93624_ = headphones;
        ancButton.m_93666_(Component.m_237113_(
                !noiseCancelling ? "Noise cancel: Off"
                        : hearVoices ? "ANC: Talk-through" : "ANC: Full"));
        // The channel box is editable and active only while the channel toggle is on.
        channelBox.m_94186_(channelEnabled);
        channelBox.f_93623_ = channelEnabled;
    }

    private void send() {
        // Only the sent copy is trimmed; the field keeps what was typed.
        Net.CHANNEL.sendToServer(new Mp3SettingsC2S(hand,
                new Mp3Settings(on, headphones, volume, range, channelEnabled, channel.trim(),
                        noiseCancelling, hearVoices)));
        dirty = false;
        updateButtons();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Closes when the hand no longer holds an MP3 player, so later packets cannot target the
        // wrong item.
        if (f_96541_ == null || f_96541_.f_91074_ == null
                || !Mp3Settings.isMp3(f_96541_.f_91074_.m_21120_(hand))) {
            this.m_7379_();
            return;
        }
        channelBox.m_94120_(); // blink the caret while focused
        updateButtons();
        // Example: after a slider change, ticks counts up each tick and the send happens on the
        // next multiple of 6, so at most one packet every 6 ticks while dragging.
        if (dirty && ++ticks % 6 == 0) {
            send(); // slider drag without spam
        }
    }

    /** Close via ESC/"Done": flush unsent channel text/slider drags. */
    @Override
    public void m_7861_() {
        // Flushes slider or text changes made since the last periodic send.
        if (dirty) {
            send();
        }
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        int cx = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, cx, top, 0xFFFFFF);

        String status;
        int color = 0xA0A0A0;
        // Priority: Off, then waiting, then playing; the check is keyed by the player's m_19879_
        // value.
        if (!on) {
            status = "Off";
        } else if (f_96541_ == null || f_96541_.f_91074_ == null
                || !SpeakerPlayback.isMp3Receiving(f_96541_.f_91074_.m_19879_())) {
            status = "Waiting for a broadcast...";
        } else {
            status = "♫ Playing";
            color = 0x55FF55;
        }
        g.m_280653_(this.f_96547_, Component.m_237113_(status), cx, top + 14, color);
        // Mirrors the three ANC states for headphones, or the range for the speaker.
        String hint = headphones
                ? (!noiseCancelling ? "Only you hear it"
                        : hearVoices ? "World muted, players still audible"
                                : "World + voice chat muted")
                : "Everyone within " + range + (range == 1 ? " block" : " blocks") + " hears it";
        // A blank channel name is described the same as channel playback being off.
        String channelText = channelEnabled && !channel.isBlank()
                ? "Your broadcast + channel \"" + channel.trim() + "\""
                : "Your own broadcast";
        g.m_280653_(this.f_96547_, Component.m_237113_(hint + " - " + channelText),
                cx, top + 156, 0x808080);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
