/* Host stand-in for Minecraft's ServerPlayer (see README): a player on the server, with its connection. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import host.Sides;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server. */
    public final MinecraftServer f_8924_;
    /** connection. */
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** hasDisconnected. */
    public boolean m_9232_() {
        return disconnected;
    }

    /** Host: the connection closed. */
    public void disconnect() {
        this.disconnected = true;
    }

    /** displayClientMessage: kept here and shown by the player's client. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        if (Sides.clientPlayer.get() == this) {
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            if (local != null) local.m_5661_(message, actionBar);
        }
    }
}
