/* Host stand-in for Minecraft's AbstractSliderButton (see README): a 0..1 value set from the mouse x
   when clicked or dragged (or with the arrow keys), calling applyValue on change and updateMessage. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Moves its value as the game's slider does, but draws flat fills instead of textures and plays no
 * sound when the mouse is released.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** value. */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage. */
    protected abstract void m_5695_();

    /** applyValue. */
    protected abstract void m_5697_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 263 || key == 262) {
            setValue(f_93577_ + (key == 263 ? -1.0F : 1.0F) / (float) (f_93618_ - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    /** The slider position (0..1), as the host reads it. */
    public double value() {
        return f_93577_;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        int handle = m_252754_() + (int) (f_93577_ * (f_93618_ - 8));
        graphics.m_280509_(handle, m_252907_(), handle + 8, m_252907_() + f_93619_, 0xFFA0A0A0);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2,
                m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.add("title", m_6035_());
    }
}
