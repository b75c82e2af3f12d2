/*
 * Builds and draws a settings screen for audio input in which every control reads its starting
 * value from ClientBroadcast and writes changes straight back to it. Widgets are created and laid
 * out in m_7856_, and their labels are refreshed through updateDeviceLabel and updateButtons after
 * each click, because the buttons hold only text and no state of their own. Every 20th m_86600_
 * call asks for a fresh status. m_88315_ redraws the status line, format info, level meters and
 * hints on each call. m_7379_ calls ClientBroadcast.saveSettings before handing back to the parent
 * screen.
 */
package de.zennolor.voicespeakers.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Input menu: pick the device, gain, behaviour and quality.
 */
public class InputSettingsScreen extends Screen {
    /**
     * Total width of the widget column, which is centred on the screen.
     */
    private static final int WIDTH = 260;
    /** Lower end of the threshold slider. */
    private static final float METER_MIN_DB = -60f;

    /**
     * Screen shown again when this one is left through m_7379_.
     */
    private final Screen parent;

    /**
     * Device names from AudioCapture.listDevices, reloaded by loadDevices; the list can be empty
     * when no input is found.
     */
    private List<String> devices;
    /**
     * Position of the shown device in devices; it is 0 when the list is empty or the saved device
     * is not in it.
     */
    private int deviceIndex;
    private Button deviceButton;
    private Button modeButton;
    private Button autoVolumeButton;
    private Button qualityButton;
    private EffortSlider effortSlider;
    private ThresholdSlider thresholdSlider;

    /**
     * Y of the title row, computed in m_7856_ and reused by m_88315_ so that drawn text lines up
     * with the widgets.
     */
    private int top;
    /**
     * Counts m_86600_ calls to pace status requests.
     */
    private int ticks;

    public InputSettingsScreen(Screen parent) {
        super(Component.m_237113_("Input Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Centres the column horizontally; half is the width of a two-column cell, e.g. (260 - 4)
        // / 2 = 128, so two cells plus a 4-pixel gap fill exactly 260.
        int left = (this.f_96543_ - WIDTH) / 2;
        int half = (WIDTH - 4) / 2;
        // Starts 112 above the vertical centre; the last hint line sits at top + 222.
        this.top = this.f_96544_ / 2 - 112;

        // The device list must be loaded before the label update below, because updateDeviceLabel
        // reads devices and deviceIndex.
        loadDevices();
        int y = this.top + 36;
        this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> cycleDevice(-1))
                .m_252987_(left, y, 20, 20).m_253136_());
        // The middle button is 216 wide, between the two 20-pixel arrows with 2-pixel gaps; it
        // shows the device name and also steps forward when clicked.
        this.deviceButton = this.m_142416_(
                Button.m_253074_(Component.m_237119_(), b -> cycleDevice(1)).m_252987_(left + 22, y, WIDTH - 44, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> cycleDevice(1))
                .m_252987_(left + WIDTH - 20, y, 20, 20).m_253136_());
        updateDeviceLabel();
        y += 24;
        // Refresh retries the current device, reloads the list and recomputes the index from
        // ClientBroadcast.device(), so the selection stays on the same name if that name is still
        // listed.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Refresh Devices"), b -> {
            ClientBroadcast.retryDevice();
            loadDevices();
            updateDeviceLabel();
        }).m_252987_(left, y, half, 20).m_253136_());
        // Kept without a field, since no other method touches the gain slider.
        this.m_142416_(new GainSlider(left + half + 4, y, half));

        y += 24;
        // Toggling mode flips ClientBroadcast's auto flag and then relabels, which also updates
        // the threshold slider's f_93623_ flag.
        this.modeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            ClientBroadcast.setAutoMode(!ClientBroadcast.autoMode());
            updateButtons();
        }).m_252987_(left, y, half, 20).m_253136_());
        this.thresholdSlider = this.m_142416_(new ThresholdSlider(left + half + 4, y, half));

        y += 24;
        this.autoVolumeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            ClientBroadcast.setAutoVolume(!ClientBroadcast.autoVolume());
            updateButtons();
        }).m_252987_(left, y, half, 20).m_253136_());
        this.qualityButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            ClientBroadcast.setQuality(ClientBroadcast.quality().next());
            updateButtons();
        }).m_252987_(left + half + 4, y, half, 20).m_253136_());

        y += 24;
        this.effortSlider = this.m_142416_(new EffortSlider(left, y, WIDTH));

        // The Back button is pinned at top + 194 rather than following y.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(left, this.top + 194, WIDTH, 20).m_253136_());

        // Runs once, after all widget fields are assigned, because it uses modeButton,
        // thresholdSlider, autoVolumeButton, qualityButton and effortSlider.
        updateButtons();
    }

    private void loadDevices() {
        this.devices = AudioCapture.listDevices();
        // indexOf gives -1 for an unknown or unset device; clamping to 0 selects the first entry
        // instead.
        this.deviceIndex = Math.max(0, this.devices.indexOf(ClientBroadcast.device()));
    }

    private void cycleDevice(int dir) {
        if (this.devices.isEmpty()) {
            return;
        }
        // floorMod wraps both ways: with 3 devices, index 0 and dir -1 gives 2, and index 2 and
        // dir 1 gives 0. The new device is applied at once.
        this.deviceIndex = Math.floorMod(this.deviceIndex + dir, this.devices.size());
        ClientBroadcast.setDevice(this.devices.get(this.deviceIndex));
        updateDeviceLabel();
    }

    private void updateDeviceLabel() {
        String name = this.devices.isEmpty() ? "No input devices" : this.devices.get(this.deviceIndex);
        // The name is clipped to 206 pixels, 10 less than the button width, to keep it clear of
        // the edges.
        this.deviceButton.m_93666_(
                Component.m_237113_(InputScreen.clip(this.f_96547_, name, WIDTH - 54)));
    }

    private void updateButtons() {
        boolean auto = ClientBroadcast.autoMode();
        this.modeButton.m_93666_(Component.m_237113_(auto ? "Mode: Auto (on sound)" : "Mode: Manual"));
        // The threshold slider's f_93623_ follows auto mode, since the trigger level is only used
        // there.
        this.thresholdSlider.f_93623_ = auto;
        this.autoVolumeButton.m_93666_(Component.m_237113_(
                ClientBroadcast.autoVolume() ? "Auto Volume: On" : "Auto Volume: Off"));
        AudioCapture.Quality q = ClientBroadcast.quality();
        // There are three label cases: Standard; a higher quality chosen while HqOpus is
        // unavailable; or the quality's label with its bitrate in whole kbit/s, e.g. a bitrate of
        // 112000 shows as 112k/ch.
        String quality = q == AudioCapture.Quality.STANDARD
                ? "Quality: Standard"
                : !HqOpus.available()
                ? "Quality: Standard (HQ missing)"
                : "Quality: " + q.label + " (" + q.bitrate / 1000 + "k/ch)";
        this.qualityButton.m_93666_(Component.m_237113_(quality));
        // Effort only applies when the HQ codec is selected and available.
        this.effortSlider.f_93623_ = q != AudioCapture.Quality.STANDARD && HqOpus.available();
        this.qualityButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Standard: voice chat codec, ~50 kbit/s per channel\n"
                        + "High: 112 kbit/s per channel - sounds like the original\n"
                        + "Max: 160 kbit/s per channel - for big setups on a good connection\n"
                        + "Higher = more upload for the server per listener")));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Pre-increment sends the first request on the 20th call and then one every 20 calls.
        if (++this.ticks % 20 == 0) {
            ClientBroadcast.requestStatus();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int center = this.f_96543_ / 2;
        int left = (this.f_96543_ - WIDTH) / 2;

        graphics.m_280653_(this.f_96547_, this.f_96539_, center, this.top, 0xFFFFFF);
        InputScreen.drawStatus(graphics, this.f_96547_, center, this.top + 12);

        graphics.m_280056_(this.f_96547_, "Input Device", left, this.top + 26, 0xFFFFFF, false);
        String format = ClientBroadcast.formatLabel();
        String channels = ClientBroadcast.channelLabel();
        // Joins the channel and format labels with " - " only when both are non-empty; if both are
        // empty, nothing is drawn.
        String info = format.isEmpty() ? channels : channels.isEmpty() ? format : channels + " - " + format;
        if (!info.isEmpty()) {
            // Clips the right-aligned info so that 8 pixels stay between it and the "Input Device"
            // caption.
            info = InputScreen.clip(this.f_96547_, info, WIDTH - this.f_96547_.m_92895_("Input Device") - 8);
            graphics.m_280056_(this.f_96547_, info, left + WIDTH - this.f_96547_.m_92895_(info), this.top + 26, 0xA0A0A0, false);
        }

        // In manual mode NaN is passed instead of the threshold, so the meters get no trigger
        // value.
        float marker = ClientBroadcast.autoMode() ? ClientBroadcast.thresholdDb() : Float.NaN;
        InputScreen.drawMeter(graphics, this.f_96547_, left, this.top + 164, "L", ClientBroadcast.peakLeft(), marker);
        InputScreen.drawMeter(graphics, this.f_96547_, left, this.top + 176, "R", ClientBroadcast.peakRight(), marker);
        if (ClientBroadcast.autoVolume()) {
            float db = ClientBroadcast.autoVolumeDb();
            // Locale.ROOT keeps the number format independent of the user's locale; %+.0f always
            // shows a sign, e.g. 3.4 gives "+3 dB".
            String text = String.format(Locale.ROOT, "Auto volume: %+.0f dB", db);
            graphics.m_280056_(this.f_96547_, text, left + WIDTH - this.f_96547_.m_92895_(text), this.top + 154, 0xA0A0A0, false);
        }

        InputScreen.drawMessage(graphics, this.f_96547_, center, this.top + 222,
                ClientBroadcast.autoMode()
                        ? "Starts by itself when the input is louder than the trigger"
                        : "Start and stop the broadcast yourself in the K menu");
    }

    @Override
    public void m_7379_() {
        // Persist the settings before going back.
        ClientBroadcast.saveSettings();
        // Switches back only after saving.
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** 0 to 200 percent. */
    private static class GainSlider extends AbstractSliderButton {
        GainSlider(int x, int y, int width) {
            // The slider value 0..1 maps to gain 0..2, so a gain of 1.0 starts at 0.5, which reads
            // 100%.
            super(x, y, width, 20, Component.m_237119_(), ClientBroadcast.gain() / 2.0);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // The label shows the value times 200, rounded, so 0.5 reads 100%.
            this.m_93666_(Component.m_237113_("Input Gain: " + (int) Math.round(this.f_93577_ * 200) + "%"));
        }

        @Override
        protected void m_5697_() {
            // The value times 2 goes back to ClientBroadcast, so 0.75 sets a gain of 1.5.
            ClientBroadcast.setGain((float) (this.f_93577_ * 2));
        }
    }

    /** How hard the HQ encoder works. */
    private static class EffortSlider extends AbstractSliderButton {
        EffortSlider(int x, int y, int width) {
            // Complexity 0..10 is held as a slider value of complexity / 10.
            super(x, y, width, 20, Component.m_237119_(), ClientBroadcast.complexity() / 10.0);
            this.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "How hard the encoder works (only on your PC, not the server).\n"
                            + "10 = best sound per kbit/s, lower = less CPU.\n"
                            + "At High / Max you hardly hear a difference down to about 5.")));
            m_5695_();
        }

        private int effort() {
            // Rounds to the nearest whole step, e.g. a value of 0.73 gives 7.
            return (int) Math.round(this.f_93577_ * 10);
        }

        @Override
        protected void m_5695_() {
            int e = effort();
            // 8 to 10 reads best quality, 4 to 7 balanced, and 0 to 3 least CPU.
            String hint = e >= 8 ? "best quality" : e >= 4 ? "balanced" : "least CPU";
            this.m_93666_(Component.m_237113_("Encoder Effort: " + e + " (" + hint + ")"));
        }

        @Override
        protected void m_5697_() {
            ClientBroadcast.setComplexity(effort());
        }
    }

    /** In auto mode this sets the trip level. */
    private static class ThresholdSlider extends AbstractSliderButton {
        ThresholdSlider(int x, int y, int width) {
            // Maps -60..0 dB to 0..1: a threshold of -30 dB starts at (-30 + 60) / 60 = 0.5.
            super(x, y, width, 20, Component.m_237119_(), (ClientBroadcast.thresholdDb() - METER_MIN_DB) / -METER_MIN_DB);
            m_5695_();
        }

        private float db() {
            // Inverse of the constructor mapping, rounded to whole dB: 0.5 gives -30, and 0.26
            // gives -44.4, rounded to -44.
            return Math.round(METER_MIN_DB + this.f_93577_ * -METER_MIN_DB);
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(Component.m_237113_("Trigger: " + (int) db() + " dB"));
        }

        @Override
        protected void m_5697_() {
            // Stores the rounded value, so it matches the label.
            ClientBroadcast.setThresholdDb(db());
        }
    }
}
