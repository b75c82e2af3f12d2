/* Host stand-in for Minecraft's Player (see README): profile, inventory, abilities, permissions and messages. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    /** Host: the operator level (0 in a world without cheats). */
    public int permissionLevel;
    /** Host: messages shown to this player, as [text, actionBar]. */
    public final List<Message> messages = new ArrayList<>();

    public record Message(Component text, boolean actionBar) {}

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities. */
    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.offhand[0];
            default -> inventory.armor[slot.armorIndex()];
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items[inventory.selected] = stack;
            case OFFHAND -> inventory.offhand[0] = stack;
            default -> inventory.armor[slot.armorIndex()] = stack;
        }
    }

    /** displayClientMessage: in the action bar or the chat. */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** isSecondaryUseActive: sneaking makes a right-click skip the block's own use. */
    public boolean m_36341_() {
        return m_6144_();
    }

    @Override
    public float m_20206_() {
        return m_6144_() ? 1.5f : 1.8f;
    }

    @Override
    protected float eyeHeight() {
        return m_6144_() ? 1.27f : 1.62f;
    }

    /** Host: the player's collision box. */
    public AABB getBoundingBox() {
        return new AABB(m_20185_() - 0.3, m_20186_(), m_20189_() - 0.3, m_20185_() + 0.3, m_20186_() + m_20206_(), m_20189_() + 0.3);
    }
}
