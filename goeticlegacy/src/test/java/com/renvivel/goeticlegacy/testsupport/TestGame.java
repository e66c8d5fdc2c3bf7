package com.renvivel.goeticlegacy.testsupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.Polarice3.Goety.Goety;
import com.renvivel.goeticlegacy.GoeticLegacy;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotTypeMessage;

/**
 * Loads the mod once per test JVM the way Forge does on a dedicated server (as the host example
 * does): Goety first, then GoeticLegacy with its subscriber classes, the registry events, the
 * COMMON configs, common setup, entity attributes and the Curios slot messages. Then it hands out
 * fresh servers, levels and players for the tests.
 */
public final class TestGame {
    private static final Path RUN = Path.of("target", "test-run").toAbsolutePath();
    private static boolean started;
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();

    private TestGame() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            System.setProperty("fml.gameDir", RUN.toString());
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            FMLEnvironment.production = true;
            Files.createDirectories(RUN.resolve("config"));
            ModList.get().addLoaded("goety");
            ModList.get().addLoaded("curios");
            ModContainer forge = new ModContainer(new ModInfo("forge", "test", new ModFileInfo(codeSource(Mod.class))));
            ForgeMod.register(forge.getEventBus());
            CONTAINERS.add(forge);
            construct("goety", Goety::new, Goety.class);
            construct(GoeticLegacy.MODID, GoeticLegacy::new, GoeticLegacy.class);
            for (var key : RegistryManager.getRegistryKeys()) {
                postAll(new RegisterEvent(key));
            }
            for (ModContainer container : CONTAINERS) {
                ConfigTracker.loadConfigs(container, ModConfig.Type.COMMON, RUN.resolve("config"));
            }
            postAll(new FMLCommonSetupEvent());
            EntityAttributeCreationEvent attributes = postAll(new EntityAttributeCreationEvent());
            attributes.getAttributes().forEach(DefaultAttributes::put);
            postAll(new InterModEnqueueEvent());
            for (InterModComms.IMCMessage message : InterModComms.getMessages()) {
                if (message.modId().equals("curios") && message.thing().get() instanceof SlotTypeMessage slot) {
                    CuriosApi.registerSlotType(slot);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface ModConstructor {
        Object create(FMLJavaModLoadingContext context);
    }

    private static void construct(String modId, ModConstructor constructor, Class<?> mainClass) {
        Path file = codeSource(mainClass);
        ModContainer container = new ModContainer(new ModInfo(modId, "test", new ModFileInfo(file)));
        ModList.get().addContainer(container);
        constructor.create(new FMLJavaModLoadingContext(container));
        CONTAINERS.add(container);
        if (!modId.equals(GoeticLegacy.MODID)) {
            return;
        }
        // The mod's @Mod.EventBusSubscriber classes, the server-side ones, as FML registers them.
        try (Stream<Path> classes = Files.walk(file)) {
            for (Path path : classes.filter(p -> p.toString().endsWith(".class")).toList()) {
                String name = file.relativize(path).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, TestGame.class.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                        || !List.of(subscriber.value()).contains(Dist.DEDICATED_SERVER)) {
                    continue;
                }
                IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                        ? container.getEventBus() : MinecraftForge.EVENT_BUS;
                bus.register(Class.forName(name, true, TestGame.class.getClassLoader()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E extends Event> E postAll(E event) {
        for (ModContainer container : CONTAINERS) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /** A new server with an overworld; its registries hold the vanilla and the mod's damage types. */
    public static ServerLevel level() {
        start();
        Registry<DamageType> damageTypes = new Registry<>(Registries.f_268580_);
        DamageTypes.bootstrap(damageTypes);
        try (Stream<Path> files = Files.list(codeSource(GoeticLegacy.class).resolve("data/goeticlegacy/damage_type"))) {
            for (Path file : files.toList()) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = file.getFileName().toString().replaceAll("\\.json$", "");
                    damageTypes.register(new ResourceLocation(GoeticLegacy.MODID, id),
                            new DamageType(json.get("message_id").getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MinecraftServer server = new MinecraftServer(RUN.resolve("world-" + UUID.randomUUID()), true);
        server.setRegistryAccess(new RegistryAccess(damageTypes));
        ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(true, false, -64, 384), null, 0L);
        server.putLevel(Level.f_46428_, level);
        ServerLifecycleHooks.setCurrentServer(server);
        return level;
    }

    /** A player standing in the level. */
    public static ServerPlayer player(ServerLevel level, String name) {
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        level.m_7967_(player);
        return player;
    }

    /** The server command tree as the mod registers it. */
    public static CommandDispatcher<CommandSourceStack> commands() {
        start();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }
}
