/*
 * The K menu: channel, password, outputs, mode and Start/Stop of the live broadcast, with the
 * server's status and the input meters. Every control reads ClientBroadcast and writes straight
 * back to it. Typing in the boxes sets the channel at once but saves (and resends START while live)
 * only once typing pauses, or when the screen is left. Every 20th m_86600_ call asks for a fresh
 * status, and the button labels follow the state each tick. The static helpers draw the status
 * line, the level meters and the message line for this screen and InputSettingsScreen, and clip
 * text for the other screens.
 */
package de.zennolor.voicespeakers.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Broadcast menu: where your input goes, and Start/Stop.
 */
public class InputScreen extends Screen {
    /** Width of the widget column and of the meters, the same as the settings screen. */
    private static final int WIDTH = 260;
    /** Lower end of the meters. */
    private static final float METER_MIN_DB = -60f;

    private EditBox channelBox;
    private EditBox passwordBox;
    private Button knownButton;
    private Button outputsButton;
    private Button modeButton;
    private Button startButton;

    /** Typed channel or password not yet saved. */
    private boolean dirty;
    private int lastEdit;
    private int ticks;
    private int top;

    public InputScreen() {
        super(Component.m_237113_("Live Broadcast"));
        ClientBroadcast.requestStatus();
    }

    @Override
    protected void m_7856_() {
        int left = (this.f_96543_ - WIDTH) / 2;
        int half = (WIDTH - 4) / 2;
        this.top = this.f_96544_ / 2 - 112;

        int y = this.top + 30;
        this.channelBox = this.m_142416_(new EditBox(this.f_96547_, left + 53, y + 1, WIDTH - 53 - 24, 18,
                Component.m_237113_("Channel")));
        this.channelBox.m_94199_(32);
        this.channelBox.m_257771_(Component.m_237113_("Channel name"));
        this.channelBox.m_94144_(ClientBroadcast.channel());
        // Steps through the channels the server knows and puts the next one in the box.
        this.knownButton = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> nextKnownChannel())
                .m_252987_(left + WIDTH - 20, y, 20, 20).m_253136_());
        y += 24;
        this.passwordBox = this.m_142416_(new EditBox(this.f_96547_, left + 53, y + 1, WIDTH - 54, 18,
                Component.m_237113_("Password")));
        this.passwordBox.m_94199_(32);
        this.passwordBox.m_257771_(Component.m_237113_("Only if the channel has one"));
        this.passwordBox.m_94144_(ClientBroadcast.password());
        // Responders are set after the starting values, so filling the boxes marks nothing.
        this.channelBox.m_94151_(v -> edited());
        this.passwordBox.m_94151_(v -> edited());

        y += 40;
        this.outputsButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            ClientBroadcast.setOutputs(ClientBroadcast.outputs() == 2 ? 1 : 2);
            updateButtons();
        }).m_252987_(left, y, half, 20).m_253136_());
        this.modeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            ClientBroadcast.setAutoMode(!ClientBroadcast.autoMode());
            updateButtons();
        }).m_252987_(left + half + 4, y, half, 20).m_253136_());

        y += 24;
        this.startButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            if (ClientBroadcast.isBroadcasting() || ClientBroadcast.isPending()) {
                ClientBroadcast.requestStop();
            } else {
                // Saves a channel typed just now, so START carries it.
                flush();
                ClientBroadcast.requestStart();
            }
            updateButtons();
        }).m_252987_(left, y, WIDTH, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Input Settings..."),
                        b -> this.f_96541_.m_91152_(new InputSettingsScreen(this)))
                .m_252987_(left, this.top + 194, half, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left + half + 4, this.top + 194, half, 20).m_253136_());

        updateButtons();
    }

    private void edited() {
        ClientBroadcast.setChannel(this.channelBox.m_94155_(), this.passwordBox.m_94155_());
        this.dirty = true;
        this.lastEdit = this.ticks;
    }

    private void flush() {
        if (this.dirty) {
            this.dirty = false;
            ClientBroadcast.channelChanged();
        }
    }

    private void nextKnownChannel() {
        List<String> known = ClientBroadcast.knownChannels;
        if (known.isEmpty()) {
            return;
        }
        int index = -1;
        for (int i = 0; i < known.size(); i++) {
            if (known.get(i).equalsIgnoreCase(ClientBroadcast.channel())) {
                index = i;
            }
        }
        // Setting the box runs its responder, which stores the channel.
        this.channelBox.m_94144_(known.get((index + 1) % known.size()));
    }

    private void updateButtons() {
        this.knownButton.f_93623_ = !ClientBroadcast.knownChannels.isEmpty();
        // 1 plays on the speakers of the channel, 2 only on MP3 players tuned to it.
        this.outputsButton.m_93666_(Component.m_237113_(
                ClientBroadcast.outputs() == 2 ? "Output: MP3 players" : "Output: Speakers"));
        this.modeButton.m_93666_(Component.m_237113_(
                ClientBroadcast.autoMode() ? "Mode: Auto (on sound)" : "Mode: Manual"));
        this.startButton.m_93666_(Component.m_237113_(ClientBroadcast.isBroadcasting() ? "Stop"
                : ClientBroadcast.isPending() ? "Starting... (click to cancel)" : "Start"));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.ticks++;
        this.channelBox.m_94120_();
        this.passwordBox.m_94120_();
        // Saved once typing pauses for more than 10 ticks.
        if (this.dirty && this.ticks - this.lastEdit > 10) {
            flush();
        }
        if (this.ticks % 20 == 0) {
            ClientBroadcast.requestStatus();
        }
        updateButtons();
    }

    @Override
    public void m_7861_() {
        flush();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int center = this.f_96543_ / 2;
        int left = (this.f_96543_ - WIDTH) / 2;

        graphics.m_280653_(this.f_96547_, this.f_96539_, center, this.top, 0xFFFFFF);
        drawStatus(graphics, this.f_96547_, center, this.top + 12);

        graphics.m_280056_(this.f_96547_, "Channel", left, this.top + 36, 0xFFFFFF, false);
        graphics.m_280056_(this.f_96547_, "Password", left, this.top + 60, 0xFFFFFF, false);
        List<String> known = ClientBroadcast.knownChannels;
        String channels = known.isEmpty() ? "No channels on this server yet" : "Channels: " + String.join(", ", known);
        graphics.m_280056_(this.f_96547_, clip(this.f_96547_, channels, WIDTH), left, this.top + 80, 0xA0A0A0, false);

        float marker = ClientBroadcast.autoMode() ? ClientBroadcast.thresholdDb() : Float.NaN;
        drawMeter(graphics, this.f_96547_, left, this.top + 164, "L", ClientBroadcast.peakLeft(), marker);
        drawMeter(graphics, this.f_96547_, left, this.top + 176, "R", ClientBroadcast.peakRight(), marker);

        drawMessage(graphics, this.f_96547_, center, this.top + 222,
                ClientBroadcast.autoMode()
                        ? "Starts by itself when the input is louder than the trigger"
                        : "Start plays your input on the channel");
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // --- helpers shared by the screens ---

    /** Shortens text with "…" until it fits maxWidth pixels. */
    public static String clip(Font font, String text, int maxWidth) {
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.m_92895_(text.substring(0, end) + "…") > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "…";
    }

    /** One centred line: what the server says about voice chat and this player's broadcast. */
    public static void drawStatus(GuiGraphics graphics, Font font, int cx, int y) {
        String text;
        int color;
        if (!ClientBroadcast.statusKnown) {
            text = "Asking the server...";
            color = 0xA0A0A0;
        } else if (!ClientBroadcast.voicechatReady) {
            text = "Voice chat is not running on the server";
            color = 0xFF5555;
        } else if (ClientBroadcast.isBroadcasting()) {
            text = "● Live on \"" + ClientBroadcast.channel() + "\" - " + ClientBroadcast.targets
                    + (ClientBroadcast.targets == 1 ? " speaker" : " speakers");
            color = 0x55FF55;
        } else if (ClientBroadcast.isPending()) {
            text = "Starting...";
            color = 0xFFFF55;
        } else {
            text = "Not broadcasting" + (ClientBroadcast.activeCount > 0
                    ? " - " + ClientBroadcast.activeCount + " live on the server" : "");
            color = 0xA0A0A0;
        }
        graphics.m_280653_(font, Component.m_237113_(text), cx, y, color);
    }

    /** A level meter of WIDTH pixels: label, bar from -60 to 0 dB, value; marker NaN draws none. */
    public static void drawMeter(GuiGraphics graphics, Font font, int x, int y, String label, float peak, float markerDb) {
        graphics.m_280056_(font, label, x, y, 0xA0A0A0, false);
        int bx = x + 10;
        int bw = WIDTH - 10 - 44;
        graphics.m_280509_(bx, y, bx + bw, y + 8, 0xFF2A2A31);
        float db = peak > 0 ? (float) (20 * Math.log10(peak)) : METER_MIN_DB;
        float level = Math.max(0f, Math.min(1f, (db - METER_MIN_DB) / -METER_MIN_DB));
        int color = db > -3 ? 0xFFFF5555 : db > -12 ? 0xFFFFFF55 : 0xFF55FF55;
        graphics.m_280509_(bx, y, bx + Math.round(bw * level), y + 8, color);
        if (!Float.isNaN(markerDb)) {
            int mx = bx + Math.round(bw * Math.max(0f, Math.min(1f, (markerDb - METER_MIN_DB) / -METER_MIN_DB)));
            graphics.m_280509_(mx, y - 1, mx + 1, y + 9, 0xFFFFFFFF);
        }
        String value = db > METER_MIN_DB ? String.format(Locale.ROOT, "%.0f dB", db) : "-inf";
        graphics.m_280056_(font, value, x + WIDTH - font.m_92895_(value), y, 0xA0A0A0, false);
    }

    /** ClientBroadcast's message when there is one, else the hint. */
    public static void drawMessage(GuiGraphics graphics, Font font, int cx, int y, String hint) {
        String message = ClientBroadcast.message;
        if (!message.isEmpty()) {
            graphics.m_280653_(font, Component.m_237113_(message), cx, y, 0xFFAA00);
        } else {
            graphics.m_280653_(font, Component.m_237113_(hint), cx, y, 0x808080);
        }
    }
}
