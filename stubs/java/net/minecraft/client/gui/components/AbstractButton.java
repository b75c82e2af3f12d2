/* Host stand-in for Minecraft's AbstractButton (see README): a widget that fires onPress when clicked
   or activated with Enter/Space, and draws its centred label. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Pressing, by click or key, plays no click sound here as it does in the game, and the button is
 * drawn as flat fills rather than the game's texture.
 */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress. */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (f_93623_ && f_93624_ && (key == 257 || key == 32 || key == 335)) {
            m_5691_();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                !f_93623_ ? 0xFF303030 : m_198029_() ? 0xFF8080A0 : 0xFF606060);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2,
                m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    /** defaultButtonNarrationText. */
    protected void m_168802_(NarrationElementOutput output) {
        output.add("title", m_6035_());
    }
}
