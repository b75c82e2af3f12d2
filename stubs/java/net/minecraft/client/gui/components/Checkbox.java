/* Host stand-in for Minecraft's Checkbox (see README): a button that flips its selected state when
   pressed and draws its label beside the box. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Flips its state as the game's checkbox does, but draws a flat 20-pixel square instead of the
 * game's texture.
 */
public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        selected = !selected;
    }

    /** selected. */
    public boolean m_93840_() {
        return selected;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 20, m_252907_() + 20, selected ? 0xFFFFFFFF : 0xFF404040);
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + 24,
                m_252907_() + (f_93619_ - 8) / 2, 0xE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.add("title", m_6035_());
    }
}
