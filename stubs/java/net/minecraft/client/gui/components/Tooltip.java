/* Host stand-in for Minecraft's Tooltip (see README): the text shown when a widget is hovered. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create. */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** The tooltip text, as the host prints it. */
    public Component message() {
        return message;
    }
}
