/* Host stand-in for Forge's KeyConflictContext (see README): UNIVERSAL always, IN_GAME while no screen
   is open. */
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.m_91087_().f_91080_ == null;
        }
    }
}
