/* Host stand-in for Minecraft's AbstractWidget (see README): position, size, message, active/visible
   flags, tooltip and focus, and the mouse handling the game gives every widget. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Routes left-button clicks, drags and releases to onClick, onDrag and onRelease, as the game's
 * widget does. Unlike the game, a click plays no sound. The tooltip is only stored and never shown
 * during render. The position is fixed at construction because there are no setters for x and y.
 */
public abstract class AbstractWidget {
    /** width. */
    protected int f_93618_;
    /** height. */
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    /** isHovered. */
    protected boolean f_93622_;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** render. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** updateWidgetNarration. */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** getWidth. */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight. */
    public int m_93694_() {
        return f_93619_;
    }

    /** setWidth. */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** getTooltip. */
    public Tooltip m_278622_() {
        return tooltip;
    }

    /** isHoveredOrFocused. */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    /** isFocused. */
    public boolean m_93696_() {
        return focused;
    }

    /** setFocused. */
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** isMouseOver. */
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** onDrag. */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** mouseClicked. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && m_5953_(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseReleased. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseDragged. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    /** mouseScrolled. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed. */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped. */
    public boolean m_5534_(char c, int modifiers) {
        return false;
    }
}
