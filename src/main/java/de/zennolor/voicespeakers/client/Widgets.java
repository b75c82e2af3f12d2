/*
 * Small GUI controls that report changes through callbacks. One is an integer slider that maps its
 * 0..1 position onto a min..max range and draws a caller-built label; the other is a checkbox that
 * forwards its new state after each press.
 */
package de.zennolor.voicespeakers.client;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;

public final class Widgets {

    private Widgets() {}

    public static class IntSlider extends AbstractSliderButton {

        private final int min;
        private final int max;
        private final IntFunction<String> label;
        private final IntConsumer onChange;

        public IntSlider(int x, int y, int width, int min, int max, int value, IntFunction<String> label, IntConsumer onChange) {
            // Clamps the initial value into range and normalises it: min 0, max 10, value 15 gives
            // 1.0.
            super(x, y, width, 20, Component.m_237119_(), (Math.max(min, Math.min(max, value)) - min) / (double) (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.onChange = onChange;
            // The label is set once here because the constructor passes an empty message.
            m_5695_();
        }

        public int current() {
            // Example: position 0.25 on a 0..10 slider gives 0 + round(2.5) = 3.
            return min + (int) Math.round(f_93577_ * (max - min));
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(label.apply(current())));
        }

        @Override
        protected void m_5697_() {
            onChange.accept(current());
        }
    }

    public static class Toggle extends Checkbox {

        private final Consumer<Boolean> onChange;

        public Toggle(int x, int y, int width, String label, boolean value, Consumer<Boolean> onChange) {
            super(x, y, width, 20, Component.m_237113_(label), value);
            this.onChange = onChange;
        }

        @Override
        public void m_5691_() {
            super.m_5691_();
            // Reads the state after super has toggled it, so the callback receives the new value.
            onChange.accept(m_93840_());
        }
    }
}
