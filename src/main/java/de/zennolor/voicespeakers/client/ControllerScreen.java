/*
 * The speaker controller's screen around one server snapshot, info, which update replaces whenever
 * the server answers. The channel and password boxes only mark the screen dirty; m_86600_ sends
 * them as one ControllerSettingsC2S a few ticks after the last keystroke, and m_7861_ sends what
 * is still pending. The password goes along only once it was typed into, so an untouched box keeps
 * the stored one. The speaker groups are the shared GroupPanel, whose edits go out as
 * ControllerGroupC2S. Every 40 ticks a settings message without a channel asks for fresh info, and
 * the screen closes when the player leaves range.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.network.ControllerGroupC2S;
import de.zennolor.voicespeakers.network.ControllerInfoS2C;
import de.zennolor.voicespeakers.network.ControllerSettingsC2S;
import de.zennolor.voicespeakers.network.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The Controller GUI: channel and password of its network, owner and what is wired to it, and its
 * speakers in groups.
 */
public class ControllerScreen extends Screen implements ControllerView {

    /** Same width as the light controller, so the group panel gets the same room. */
    private static final int WIDTH = 380;

    /** Latest server snapshot; nothing here changes its contents. */
    private ControllerInfoS2C info;
    /** What the boxes hold; kept in fields so a rebuild keeps unsent text. */
    private String channel;
    private String password = "";
    /** The password is sent only after it was typed into. */
    private boolean passwordTyped;
    /** Typed text not yet sent. */
    private boolean dirty;
    private int lastEdit;
    private int ticks;
    private int top;
    private int left;

    private EditBox channelBox;
    private EditBox passwordBox;
    private GroupPanel panel;

    public ControllerScreen(ControllerInfoS2C info) {
        super(Component.m_237113_("Controller"));
        this.info = info;
        this.channel = info.channel();
    }

    @Override
    public BlockPos controllerPos() {
        return info.pos();
    }

    @Override
    public void update(ControllerInfoS2C newInfo) {
        int groupsBefore = info.groupNames().length;
        this.info = newInfo;
        if (panel != null) {
            panel.onUpdate(groupsBefore);
        }
        updateBoxes();
    }

    /** The speaker groups of this controller for the shared panel, read from the latest info. */
    private final GroupPanel.Host host = new GroupPanel.Host() {
        @Override public BlockPos ownerPos() {
            return info.pos();
        }

        @Override public String[] groupNames() {
            return info.groupNames();
        }

        @Override public long[][] groupMembers() {
            return info.groupMembers();
        }

        @Override public long[] devices() {
            return info.speakers();
        }

        @Override public boolean canEdit() {
            return info.canEdit();
        }

        @Override public String rowText(long key) {
            BlockPos p = BlockPos.m_122022_(key);
            String where = p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
            if (f_96541_ != null && f_96541_.f_91073_ != null
                    && f_96541_.f_91073_.m_7702_(p) instanceof SpeakerBlockEntity speaker) {
                return speaker.getMode().label() + " · " + where;
            }
            return "(not loaded) " + where;
        }

        @Override public String kind(long key) {
            if (f_96541_ != null && f_96541_.f_91073_ != null) {
                String kind = ControllerGroupC2S.kindOf(
                        f_96541_.f_91073_.m_7702_(BlockPos.m_122022_(key)));
                if (kind != null) {
                    return kind;
                }
            }
            return "Speakers";
        }

        @Override public void edit(List<BlockPos> targets) {
            openSpeakerEditor(targets);
        }

        @Override public String noun() {
            return "speakers";
        }
    };

    @Override
    protected void m_7856_() {
        left = (f_96543_ - WIDTH) / 2;
        top = f_96544_ / 2 - 128;

        // Two boxes side by side, each behind its caption.
        int half = (WIDTH - 4) / 2;
        channelBox = m_142416_(new EditBox(f_96547_, left + 48, top + 28, half - 48, 18,
                Component.m_237113_("Channel")));
        channelBox.m_94199_(32);
        channelBox.m_257771_(Component.m_237113_("Channel name"));
        channelBox.m_94144_(channel);
        channelBox.m_94151_(v -> {
            channel = v;
            edited();
        });
        passwordBox = m_142416_(new EditBox(f_96547_, left + half + 4 + 52, top + 28, half - 52, 18,
                Component.m_237113_("Password")));
        passwordBox.m_94199_(32);
        passwordBox.m_94144_(password);
        passwordBox.m_94151_(v -> {
            password = v;
            passwordTyped = true;
            edited();
        });

        panel = new GroupPanel(host, f_96547_, left, top + 52, WIDTH);
        panel.init(child -> m_142416_(child));

        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left + WIDTH - 80, top + 248, 80, 20).m_253136_());
        updateBoxes();
    }

    private void edited() {
        dirty = true;
        lastEdit = ticks;
    }

    /** Only players allowed to edit may type; the password hint says whether one is set. */
    private void updateBoxes() {
        if (channelBox == null) {
            return;
        }
        boolean edit = info.canEdit();
        channelBox.m_94186_(edit);
        channelBox.f_93623_ = edit;
        passwordBox.m_94186_(edit);
        passwordBox.f_93623_ = edit;
        passwordBox.m_257771_(Component.m_237113_(info.hasPassword() ? "(set, unchanged)" : "(none)"));
    }

    private void send() {
        Net.CHANNEL.sendToServer(new ControllerSettingsC2S(info.pos(), channel,
                passwordTyped ? password : null));
        dirty = false;
    }

    private void openSpeakerEditor(List<BlockPos> targets) {
        // Opens the speaker editor on the first loaded speaker, moved to the front.
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        for (BlockPos pos : targets) {
            if (f_96541_.f_91073_.m_7702_(pos) instanceof SpeakerBlockEntity speaker) {
                List<BlockPos> ordered = new ArrayList<>(targets);
                ordered.remove(pos);
                ordered.add(0, pos);
                ScreenStack.open(f_96541_, this, new SpeakerScreen(ordered, speaker, true));
                return;
            }
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // Same range as the server accepts settings from: 10 blocks.
        if (f_96541_ == null || f_96541_.f_91074_ == null
                || f_96541_.f_91074_.m_20238_(Vec3.m_82512_(info.pos())) > 100) {
            m_7379_();
            return;
        }
        channelBox.m_94120_();
        passwordBox.m_94120_();
        panel.tick();
        if (ticks % 5 == 0) {
            panel.refresh();
        }
        // Sent once typing pauses for more than 8 ticks.
        if (dirty && ticks - lastEdit > 8) {
            send();
        }
        // A settings message without a channel only asks for fresh info.
        if (ticks % 40 == 0) {
            Net.CHANNEL.sendToServer(new ControllerSettingsC2S(info.pos(), null, null));
        }
    }

    @Override
    public void m_7861_() {
        if (dirty) {
            send();
        }
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280614_(f_96547_, f_96539_, left, top + 2, 0xFFFFFF, false);

        String owner;
        int ownerColor = 0xA0A0A0;
        if (info.ownerName().isEmpty()) {
            owner = "No owner yet";
        } else if (info.canEdit()) {
            owner = "Owner: " + info.ownerName();
        } else {
            owner = "Owner: " + info.ownerName() + " - view only";
            ownerColor = 0xFFAA00;
        }
        graphics.m_280056_(f_96547_, owner, left + WIDTH - f_96547_.m_92895_(owner), top + 2, ownerColor, false);

        // The conflict warning replaces the channel line on the controller that lost: in conflict and
        // holding no devices (the winner keeps running its network).
        boolean lost = info.conflict() && info.speakers().length == 0 && info.translators() == 0 && info.lights() == 0;
        String status = lost
                ? "Another Controller runs this network"
                : "Channel: " + (info.channel().isEmpty() ? "(none)" : info.channel());
        graphics.m_280056_(f_96547_, status, left, top + 14, lost ? 0xFFAA00 : 0x55FF55, false);
        String counts = info.speakers().length + " speakers · " + info.translators() + " translators · "
                + info.lights() + " lights";
        graphics.m_280056_(f_96547_, counts, left + WIDTH - f_96547_.m_92895_(counts), top + 14, 0xA0A0A0, false);

        graphics.m_280056_(f_96547_, "Channel", left, top + 33, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Password", left + (WIDTH - 4) / 2 + 4, top + 33, 0xFFFFFF, false);

        panel.render(graphics);

        // 0 = no light controller, 1 = one wired, 2 = wired but in conflict.
        if (info.lightController() != 0) {
            boolean ok = info.lightController() == 1;
            graphics.m_280056_(f_96547_, ok ? "Light Controller wired" : "More than one Light Controller wired",
                    left, top + 254, ok ? 0x55FF55 : 0xFFAA00, false);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
