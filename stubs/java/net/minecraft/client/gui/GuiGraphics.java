/* Host stand-in for Minecraft's GuiGraphics (see README): records the text and fills drawn into it
   (so a screen can be printed); its pose and buffer source are real, nothing reaches a screen. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    /** Text drawn, in drawing order. */
    public final List<Text> texts = new ArrayList<>();
    /** Number of rectangles filled. */
    public int fills;

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    /** One piece of drawn text. */
    public record Text(int x, int y, String text, int color) {
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush. */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** enableScissor. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
    }

    /** disableScissor. */
    public void m_280618_() {
    }

    /** fill. */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {
        fills++;
    }

    /** drawString(font, text, x, y, color): with shadow. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(font, text, x, y, color, shadow); returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        texts.add(new Text(x, y, text, color & 0xFFFFFF));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(font, component, x, y, color, shadow). */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString(font, component, x, y, color). */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** drawCenteredString(font, text, x, y, color). */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, color);
    }
}
