/*
 * Edits the fog settings of one or more machines and pushes each change to the server as one
 * FogSettingsC2S carrying every target position. The fields start from the single machine passed
 * in, and the widgets write back into them. Toggles and the source button send at once, while
 * slider moves only mark the screen dirty, so tick sends them at most every fourth tick. m_7861_
 * sends any change that is still pending.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.network.FogSettingsC2S;
import de.zennolor.voicespeakers.network.Net;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The fog machine screen - burst size, what the machine reacts to, bursting without
 * music and the Machine on/off toggle. Burst size changes are sent while dragging,
 * every 4 ticks. Works for one machine or several at once.
 */
public class FogMachineScreen extends Screen {
    private static final int WIDTH = 220;

    /**
     * Copied in the constructor; tick only checks the first position.
     */
    private final List<BlockPos> targets;
    /**
     * When true, the targets go to Highlight.set and tick skips its distance limit.
     */
    private final boolean remote;
    private int amount;
    private PartyLightBlockEntity.Source source;
    private boolean idleFog, enabled, dirty;
    /**
     * Advances only on dirty ticks and is never reset, so a pending slider change goes out within
     * four ticks.
     */
    private int ticks;
    private int top, left;

    public FogMachineScreen(List<BlockPos> targets, PartyLightBlockEntity machine, boolean remote) {
        // The title shows the count for several machines and "Fog Machine" for one.
        super(Component.m_237113_(targets.size() > 1 ? targets.size() + " fog machines" : "Fog Machine"));
        this.targets = List.copyOf(targets);
        this.remote = remote;
        if (remote) Highlight.set(this.targets);
        // Starting values come from this one machine even when several share the screen, and the
        // first send applies them to all targets.
        this.amount = machine.getFogAmount();
        this.source = machine.getSource();
        this.idleFog = machine.glowsWithoutMusic();
        this.enabled = machine.isEnabled();
    }

    @Override
    protected void m_7856_() {
        // Centers the 220-pixel panel and places its top 100 pixels above mid-screen.
        left = (f_96543_ - WIDTH) / 2;
        top = f_96544_ / 2 - 100;
        // The two toggles sit side by side, (220 - 4) / 2 = 108 pixels each, with a 4-pixel gap.
        int half = (WIDTH - 4) / 2;
        // Burst size in percent.
        m_142416_(new Widgets.IntSlider(left, top + 20, WIDTH, 0, 100, amount,
                v -> "Burst size: " + v + "%", v -> {
                    // Only marks the screen dirty; the throttled send in tick or m_7861_ carries
                    // the value.
                    amount = v;
                    dirty = true;
                }));
        // What in the music this machine reacts to; each click cycles to the next source.
        var reacts = m_142416_(Button
                .m_253074_(Component.m_237113_("Reacts: " + source.label()), b -> {
                    var all = PartyLightBlockEntity.Source.values();
                    // Wraps from the last Source back to the first.
                    source = all[(source.ordinal() + 1) % all.length];
                    send();
                    // The rebuild reads the current fields, so the other controls keep their
                    // values.
                    m_232761_(); // rebuild for the new label
                }).m_252987_(left, top + 44, WIDTH, 20).m_253136_());
        String tooltipText = "Wired to a Light Controller: what in the music fires a burst.\n"
                + "Beat / Kick: on every hit. Lows / Mids / Highs / Energy: when it gets loud.";
        reacts.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltipText)));
        // Bursting without music.
        m_142416_(new Widgets.Toggle(left, top + 68,
                half, "Burst w/o music", idleFog, v -> { idleFog = v; send(); }));
        m_142416_(new Widgets.Toggle(left + half + 4, top + 68,
                half, "Machine on", enabled, v -> { enabled = v; send(); }));
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left, top + 152, WIDTH, 20).m_253136_());
    }

    private void send() {
        long[] positions = new long[targets.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = targets.get(i).m_121878_();
        // This screen always sends BURST as the fog mode, along with each target's m_121878_
        // value.
        Net.CHANNEL.sendToServer(new FogSettingsC2S(
                positions, PartyLightBlockEntity.FogMode.BURST,
                amount, source, idleFog, enabled));
        dirty = false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        BlockPos first = targets.get(0);
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null
                || !(f_96541_.f_91073_.m_7702_(first) instanceof PartyLightBlockEntity)
                || !remote && (f_96541_.f_91074_.m_20238_(Vec3.m_82512_(first)) > 64.0)) {
            m_7379_();
            return;
        }
        // Slider changes are sent every 4 ticks while unsent.
        if (dirty && ++ticks % 4 == 0) send();
    }

    @Override
    public void m_7861_() {
        // Flushes a slider change that the 4-tick throttle had not sent yet.
        if (dirty) send();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int cx = left + WIDTH / 2;
        graphics.m_280653_(f_96547_, f_96539_, cx, top, 0xFFFFFF);
        // These help lines sit between the toggles, which end at top + 88, and the Done button at
        // top + 152.
        graphics.m_280653_(f_96547_,
                Component.m_237113_("Short jets of smoke - a visual effect, nothing stays"),
                cx, top + 96, 0xA0A0A0);
        graphics.m_280653_(f_96547_,
                Component.m_237113_("Light Controller: bursts with the music and presets"), cx, top + 110, 0x808080);
        graphics.m_280653_(f_96547_,
                Component.m_237113_("DJ Remote: " + RemoteClient.BURST.m_90863_().getString()
                        + " burst, hold " + RemoteClient.FOG.m_90863_().getString()
                        + " for a steady jet \u00B7 without cable: redstone"), cx, top + 122, 0x808080);
        graphics.m_280653_(f_96547_,
                Component.m_237113_("The smoke takes the color of the lights around it"), cx, top + 134, 0x808080);
    }

    @Override
    public void m_7379_() {
        // ScreenStack.back gets the first chance; the screen closes the normal way only when it
        // returns false.
        if (!ScreenStack.back(f_96541_)) super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
