/* Host stand-in for Minecraft's NarrationElementOutput (see README): receives a widget's narration text. */
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    /** add(TITLE-like part, text): plain text narration. */
    void add(String part, Component text);
}
