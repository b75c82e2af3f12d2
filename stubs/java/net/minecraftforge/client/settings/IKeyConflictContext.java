/* Host stand-in for Forge's IKeyConflictContext (see README): when a key mapping may act. */
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
