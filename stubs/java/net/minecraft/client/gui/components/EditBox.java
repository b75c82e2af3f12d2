/* Host stand-in for Minecraft's EditBox (see README): a one-line text field with a value, a maximum
   length, a hint, an editable flag and a responder told of every change; typing goes to it while it
   is focused. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Handles typing, deletion and cursor moves like the game's text field, but has no selection, no
 * clipboard or Ctrl shortcuts and no input filter.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int frame;
    private boolean isEditable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** tick: the cursor blinks. */
    public void m_94120_() {
        // The frame count is never read here, so no blinking cursor is drawn as in the game.
        frame++;
    }

    /** setValue. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange(value);
        }
    }

    /** setEditable. */
    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    /** setHint. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** The hint, as the host reads it. */
    public Component hint() {
        return hint;
    }

    /** Whether typing can change the value, as the host reads it. */
    public boolean editable() {
        return isEditable;
    }

    /** insertText: at the cursor, cut to the maximum length. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        cursorPos += add.length();
        onValueChange(value);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c >= ' ' && c != 127 && c != '\u00a7') {
            m_94164_(String.valueOf(c));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only Backspace, Delete, the arrow keys, Home and End act here. The game's field also
        // selects with Shift and moves by word with Ctrl.
        switch (key) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int offset = (int) mouseX - m_252754_() - 4;
        cursorPos = font.fitting(value, Math.max(0, offset));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + f_93618_ + 1, m_252907_() + f_93619_ + 1,
                m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        // The whole value is drawn from the left edge with no scrolling, so long text runs past
        // the box, whereas the game scrolls it to keep the cursor in view.
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, m_252754_() + 4, textY, 0x707070, true);
        } else {
            graphics.m_280488_(font, value, m_252754_() + 4, textY, isEditable ? 0xE0E0E0 : 0x707070);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.add("title", m_6035_());
    }
}
