/* Host part (not Minecraft or Forge): starts the mod as the game does (see README). Reads the mod's
   META-INF/mods.toml, constructs the @Mod class it names, posts the register events (blocks before
   items and block entity types) and the client setup events, loads the voice chat plugin, starts the
   integrated server with one level, joins one player, ticks, and prints what was loaded. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    /** The registries in the order Forge fills them. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(ForgeRegistries.Keys.BLOCKS,
        ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, ForgeRegistries.Keys.PARTICLE_TYPES,
        Registries.f_279569_);

    private static String modId;
    private static Object mod;

    private Launcher() {}

    /** Loads the mod once: constructs it, fills the registries, runs the client setup, loads the plugin. */
    public static synchronized void boot() {
        if (mod != null) return;
        try {
            modId = readModId();
            ClassLoader loader = Launcher.class.getClassLoader();
            for (String name : VoiceChatHost.markedClasses(loader, Mod.class)) {
                Class<?> c = Class.forName(name, true, loader);
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(modId)) mod = c.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
        if (mod == null) throw new IllegalStateException("No @Mod class for " + modId);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (ResourceKey<? extends Registry<?>> key : ORDER) modBus.post(new RegisterEvent(key));
        ClientHost.setup(modBus);
        VoiceChatHost.load();
    }

    /** Boots the mod, starts the server and joins the client's player once the channels' versions agree. */
    public static ServerPlayer start(String playerName) {
        boot();
        Minecraft.m_91087_().openSound();
        Host.startServer();
        if (!NetworkRegistry.handshake()) throw new IllegalStateException("Channel versions refused");
        return Host.join(playerName);
    }

    /** One game tick: the server, then the client, then one rendered frame. */
    public static void tick() {
        Host.tickServer();
        ClientHost.tick();
        ClientHost.renderFrame();
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Logs the player out on both sides (unless gone already) and stops the server and the client's sound device. */
    public static void stop(ServerPlayer player) {
        if (!player.m_9232_()) {
            ClientHost.loggingOut();
            Host.logout(player);
        }
        Host.stopServer();
        ClientHost.stop();
    }

    private static String readModId() throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) throw new IOException("META-INF/mods.toml not on the class path");
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\\[\\[mods]][^\\[]*?modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (!m.find()) throw new IOException("mods.toml names no modId");
            return m.group(1);
        }
    }

    /** Usage: Launcher [ticks] (default 100). */
    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        ServerPlayer player = start("Player");
        System.out.println("Loaded mod " + modId + " (" + mod.getClass().getName() + ")");
        print("Blocks", ForgeRegistries.BLOCKS);
        print("Items", ForgeRegistries.ITEMS);
        print("Block entity types", ForgeRegistries.BLOCK_ENTITY_TYPES);
        print("Particle types", ForgeRegistries.PARTICLE_TYPES);
        print("Creative tabs", ForgeRegistries.get(Registries.f_279569_));
        SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation(modId, "main"));
        System.out.println("Channel " + channel.getName() + ": " + channel.messageTypes().size() + " messages");
        channel.messageTypes().forEach(t -> System.out.println("  " + t.getSimpleName()));
        System.out.println("Key mappings: " + ClientHost.KEY_MAPPINGS.size());
        for (KeyMapping k : ClientHost.KEY_MAPPINGS) System.out.println("  " + k.m_90860_());
        System.out.println("Voice chat plugins: " + VoiceChatHost.plugins().stream()
            .map(p -> p.getClass().getName() + " (" + p.getPluginId() + ")").toList());
        System.out.println("Joined " + player.m_36316_().getName() + "; ticking " + ticks + " times");
        tick(ticks);
        stop(player);
        System.out.println("Stopped after " + ticks + " ticks");
    }

    private static void print(String what, IForgeRegistry<?> registry) {
        System.out.println(what + ": " + registry.getKeys().size());
        registry.getKeys().forEach(k -> System.out.println("  " + k));
    }
}
