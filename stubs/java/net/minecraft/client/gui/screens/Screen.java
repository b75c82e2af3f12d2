/* Host stand-in for Minecraft's Screen (see README): the screen life cycle (init, tick, render,
   removed, onClose, rebuildWidgets) and the event handling the game gives a screen: clicks go to the
   first widget that takes them and focus it, drags to the focused widget, keys and typed characters
   to the focused widget, Escape closes. */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** title. */
    protected final Component f_96539_;
    /** minecraft. */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle. */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init(minecraft, width, height): called when the screen is set. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init(). */
    protected void m_7856_() {
    }

    /** rebuildWidgets. */
    protected void m_232761_() {
        children.clear();
        focused = null;
        m_7856_();
    }

    /** addRenderableWidget. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** children. */
    public List<AbstractWidget> m_6702_() {
        return children;
    }

    /** tick. */
    public void m_86600_() {
    }

    /** render: the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** removed: the screen is being replaced. */
    public void m_7861_() {
    }

    /** onClose. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc. */
    public boolean m_6913_() {
        return true;
    }

    /** setFocused. */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null) focused.m_93692_(false);
        if (widget != null) widget.m_93692_(true);
        focused = widget;
    }

    /** mouseClicked. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                m_7522_(widget);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    /** mouseReleased. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_5953_(mouseX, mouseY)) return widget.m_6348_(mouseX, mouseY, button);
        }
        return false;
    }

    /** mouseDragged. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_5953_(mouseX, mouseY)) return widget.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    /** keyPressed. */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    /** charTyped. */
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** hasShiftDown. */
    public static boolean m_96638_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return InputConstants.m_84830_(window, 340) || InputConstants.m_84830_(window, 344);
    }

    /** hasControlDown. */
    public static boolean m_96637_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return InputConstants.m_84830_(window, 341) || InputConstants.m_84830_(window, 345);
    }
}
