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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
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
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Loads the mod once per test JVM the way Forge does on a dedicated server (as the host example
 * does): Goety and Curios first, the optional mods the run installs (OPTIONAL_MODS), then GoeticLegacy with its
 * subscriber classes, the registry events, the COMMON configs, common setup, entity attributes and the
 * Curios slot messages. Then it hands out
 * fresh servers, levels and players for the tests.
 */
public final class TestGame {
    private static final Path RUN = Path.of("target", "test-run").toAbsolutePath();
    /**
     * The system property naming the optional mods installed beside the mod (comma-separated; the test
     * run tagged "enigmatic" has Enigmatic Legacy and Enigmatic Addons, the other run none).
     */
    public static final String OPTIONAL_MODS = "goeticlegacy.test.mods";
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
            ModContainer forge = new ModContainer(new ModInfo("forge", "test", new ModFileInfo(codeSource(Mod.class))));
            ForgeMod.register(forge.getEventBus());
            CONTAINERS.add(forge);
            construct("goety", Goety::new, Goety.class);
            construct("curios", top.theillusivec4.curios.Curios::new, top.theillusivec4.curios.Curios.class);
            // The optional mods the test run has installed (the system property OPTIONAL_MODS names them).
            List<String> optional = List.of(System.getProperty(OPTIONAL_MODS, "").split(","));
            if (optional.contains("enigmaticlegacy")) {
                construct("enigmaticlegacy", com.aizistral.enigmaticlegacy.EnigmaticLegacy::new,
                        com.aizistral.enigmaticlegacy.EnigmaticLegacy.class);
            }
            if (optional.contains("enigmaticaddons")) {
                construct("enigmaticaddons", auviotre.enigmatic.addon.EnigmaticAddons::new,
                        auviotre.enigmatic.addon.EnigmaticAddons.class);
            }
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
            DefaultAttributes.modify(TestGame::postAll);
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
        for (Class<?> type : subscribers(file, modId, Dist.DEDICATED_SERVER)) {
            IEventBus bus = type.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.MOD
                    ? container.getEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(type);
        }
    }

    /** The @Mod.EventBusSubscriber classes of the mod's file for the side, initialized, as FML's scan finds them. */
    private static List<Class<?>> subscribers(Path file, String modId, Dist dist) {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> classes = Files.walk(file)) {
            for (Path path : classes.filter(p -> p.toString().endsWith(".class")).toList()) {
                String name = file.relativize(path).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, TestGame.class.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                        || !List.of(subscriber.value()).contains(dist)) {
                    continue;
                }
                found.add(Class.forName(name, true, TestGame.class.getClassLoader()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return found;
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

    /** A new server started with an overworld and the mod's courts, once the running one stops; see {@link #level(Path, ResourceManager)}. */
    public static ServerLevel level() {
        return level(RUN.resolve("world-" + UUID.randomUUID()), null);
    }

    /** A new server started on the given data packs (the mod's: {@link #modData()}), as a world with them starts. */
    public static ServerLevel level(ResourceManager packs) {
        return level(RUN.resolve("world-" + UUID.randomUUID()), packs);
    }

    /** The level's server stopped and its world opened again by a new server (the stand-in keeps no chunks). */
    public static ServerLevel restart(ServerLevel level) {
        return level(level.m_7654_().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_), null);
    }

    /**
     * A new server on the world folder, started after the running one stops: its registries hold the vanilla and
     * the mod's damage types, an empty structure registry and the biomes of the world's data, its data (the packs given,
     * if any, and the recipes) is loaded, then it starts with a flat overworld and the dimensions of the packs (the mod's courts).
     */
    private static ServerLevel level(Path world, ResourceManager packs) {
        start();
        MinecraftServer previous = ServerLifecycleHooks.getCurrentServer();
        if (previous != null) {
            previous.stopServer();
        }
        Registry<DamageType> damageTypes = new Registry<>(Registries.f_268580_);
        DamageTypes.bootstrap(damageTypes);
        // Goety's own damage types (its data pack in the game).
        for (var goety : List.of(com.Polarice3.Goety.utils.ModDamageSource.DISMISSED,
                com.Polarice3.Goety.utils.ModDamageSource.HELLFIRE, com.Polarice3.Goety.utils.ModDamageSource.MAGIC_FIRE)) {
            damageTypes.register(goety.m_135782_(), new DamageType(goety.m_135782_().m_135815_()));
        }
        // Enigmatic Addons' False Justice (its data pack in the game), when that mod is installed.
        if (ModList.get().isLoaded("enigmaticaddons")) {
            var falseJustice = auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes.FALSE_JUSTICE.m_135782_();
            damageTypes.register(falseJustice, new DamageType(falseJustice.m_135815_()));
        }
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
        MinecraftServer server = new MinecraftServer(world, true) {
            // The game's data load reads the recipes too: here loadRecipes, after the rest.
            @Override
            public void setResourceManager(ResourceManager packs) {
                super.setResourceManager(packs);
                loadRecipes(this);
            }
        };
        server.m_6846_().setPlayerFactory(TestGame::newPlayer);
        // A server's worldgen structures (none of the mod's are loaded from data here).
        Registry<net.minecraft.world.level.levelgen.structure.Structure> structures = new Registry<>(Registries.f_256944_);
        // Its world's biomes, loaded from the world's data: the game's vanilla pack beneath the packs (the mod's own when none are given).
        ResourceManager worldPacks = new ResourceManager.Packs(List.of(ResourceManager.VanillaData.INSTANCE, packs != null ? packs : modData()));
        Registry<Biome> biomes = net.minecraft.resources.RegistryDataLoader.load(worldPacks, Registries.f_256952_, Biome.DIRECT_CODEC);
        server.setRegistryAccess(new RegistryAccess(damageTypes, structures, biomes));
        if (packs != null) {
            server.setResourceManager(packs);
        }
        // Its dimensions are read from the packs, the mod's own when none are given (the rest of its data isn't loaded then);
        // the overworld is flat, of plains (the game's flat world).
        server.start(net.minecraft.world.level.levelgen.WorldDimensions.withPacks(java.util.Map.of(Level.f_46428_,
                new net.minecraft.world.level.dimension.LevelStem(new DimensionType(true, false, -64, 384),
                        new net.minecraft.world.level.levelgen.FlatLevelSource(new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings(
                                java.util.Optional.empty(), biomes.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"))))))),
                worldPacks, server.m_206579_()));
        ServerLevel level = server.m_129783_();
        try {
            java.lang.reflect.Field chunkMap = net.minecraft.server.level.ServerChunkCache.class.getDeclaredField("f_8325_");
            chunkMap.setAccessible(true);
            chunkMap.set(level.m_7726_(), new CoreSaveChunkMap(level));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return level;
    }

    /** The player killed (generic_kill damage, as /kill deals) and respawned by the server, as its client then asks: the new player. */
    public static ServerPlayer killAndRespawn(ServerPlayer player) {
        player.m_6469_(damage(player.m_284548_(), DamageTypes.f_286979_), Float.MAX_VALUE);
        return player.f_8924_.m_6846_().m_11236_(player, false);
    }

    /** The health the target loses to a hit through the game's hurt, healed and out of its hurt time first. */
    public static float hurt(LivingEntity target, DamageSource source, float amount) {
        target.m_21153_(target.m_21233_());
        target.f_19802_ = 0;
        target.m_6469_(source, amount);
        return target.m_21233_() - target.m_21223_();
    }

    /** A damage source of the given type, as the game's DamageSources makes one (/kill's, lava's ...). */
    public static DamageSource damage(ServerLevel level, ResourceKey<DamageType> type) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type));
    }

    /**
     * A player joining the server through a (remote) connection into the level, as the game's player list takes it in;
     * the game client's player, once logged in, joins through the client's connection.
     */
    public static ServerPlayer player(ServerLevel level, String name) {
        ServerPlayer player = level.m_7654_().m_6846_().newPlayer(level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer local = minecraft.f_91074_;
        net.minecraft.network.Connection connection = new net.minecraft.network.Connection(false);
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            local.m_20234_(player.m_19879_());
            connection = minecraft.connection.m_104910_();
        }
        level.m_7654_().m_6846_().m_11261_(connection, player);
        return player;
    }

    /** A server player as the game makes one with the mod's mixins (its cooldowns: {@link DomainClockCooldowns}); the test servers' player factory. */
    private static ServerPlayer newPlayer(ServerLevel level, GameProfile profile) {
        return new ServerPlayer(level.m_7654_(), level, profile) {
            @Override
            protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
                return new DomainClockCooldowns(this);
            }
        };
    }

    /**
     * The player's cooldowns as the mod's mixin mixin/armor/NihilDomainCooldownMixin makes them in the game (the
     * stand-in host applies no mixins): they also tell the ticks left on an item, which the nihil domain reads
     * on every player tick.
     */
    private static final class DomainClockCooldowns extends net.minecraft.world.item.ServerItemCooldowns
            implements com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainCooldownClock {
        private final java.util.Map<net.minecraft.world.item.Item, Integer> ends = new java.util.HashMap<>();
        private int tick;

        DomainClockCooldowns(ServerPlayer player) {
            super(player);
        }

        @Override
        public void m_41518_() {
            super.m_41518_();
            tick++;
        }

        @Override
        public void m_41524_(net.minecraft.world.item.Item item, int ticks) {
            super.m_41524_(item, ticks);
            ends.put(item, tick + ticks);
        }

        @Override
        public int goeticlegacy$voidRemaining(net.minecraft.world.item.Item item) {
            return m_41519_(item) ? Math.max(0, ends.get(item) - tick) : 0;
        }
    }

    /**
     * The level's chunk map as the mod's mixin mixin/world/StatueCoreChunkSaveInvoker makes it in the game
     * (the stand-in host applies no mixins): its single-chunk save can be called.
     */
    private static final class CoreSaveChunkMap extends net.minecraft.server.level.ChunkMap
            implements com.renvivel.goeticlegacy.mixin.world.StatueCoreChunkSaveInvoker {
        CoreSaveChunkMap(ServerLevel level) {
            super(level);
        }

        @Override
        public boolean goeticlegacy$saveCoreSource(net.minecraft.world.level.chunk.ChunkAccess chunk) {
            return save(chunk);
        }
    }

    /** Sets the level's clock directly, as a world saved at that time loads. */
    public static void setGameTime(Level level, long time) {
        try {
            java.lang.reflect.Field field = Level.class.getDeclaredField("gameTime");
            field.setAccessible(true);
            field.setLong(level, time);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the level's server for the given number of ticks (tick events, clocks, entity ticks). */
    public static synchronized void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.m_7654_().m_5705_(() -> true);
        }
    }

    /**
     * The player's (remote) client lets it fall the blocks, one a tick: before each server tick it sends the
     * server where it got to and whether it is on the ground (a move packet; a move down stopped by a block
     * lands it), where the server moves the player as far as the blocks let it.
     */
    public static void fall(ServerPlayer player, double blocks) {
        for (double left = blocks; left > 0.0D; left -= 1.0D) {
            double step = Math.min(1.0D, left);
            boolean lands = !player.m_9236_().m_45756_(player, player.m_20191_().m_82386_(0.0D, -step, 0.0D));
            new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket(player.m_20185_(),
                    player.m_20186_() - step, player.m_20189_(), lands).m_5797_(player.connection);
            tick(player.m_284548_(), 1);
        }
    }

    /**
     * The player's (remote) client digs the block with the attack key held on its top: the dig's start, then a
     * server tick for each client tick while its dig grows by the block's destroy progress for the player, and
     * the dig's stop once it is dug on the client (its stop the server's game mode takes as it is).
     */
    public static void dig(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        var level = player.m_284548_();
        var state = level.m_8055_(pos);
        player.connection.handlePlayerAction(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, net.minecraft.core.Direction.UP));
        if (state.m_60625_(player, level, pos) >= 1.0F) return;
        for (float dug = 0.0F; dug < 1.0F; dug += state.m_60625_(player, level, pos)) tick(level, 1);
        player.connection.handlePlayerAction(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, net.minecraft.core.Direction.UP));
    }

    /** The running server's command tree (the game's commands the stand-in has and the mods'); a level starts if none runs. */
    public static CommandDispatcher<CommandSourceStack> commands() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return (server != null ? server : level().m_7654_()).getCommands().getDispatcher();
    }

    /**
     * The player as a command source at the given permission level, the level the server's op list
     * then gives the player (as a player's own source has); its messages go to sink.
     */
    public static CommandSourceStack source(ServerPlayer player, int permission, List<String> sink) {
        player.m_20194_().m_6846_().setPermissionLevel(player.m_36316_(), permission);
        net.minecraft.commands.CommandSource out = new net.minecraft.commands.CommandSource() {
            @Override
            public void m_213846_(net.minecraft.network.chat.Component message) {
                sink.add(message.getString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }
        };
        return new CommandSourceStack(out, player.m_20182_(), player.m_284548_(), permission, player.m_20194_(), player);
    }

    /**
     * A chest at the position whose loot is still to roll from the table: its block entity takes the
     * table from its data, as a loot chest of a placed structure does.
     */
    public static net.minecraft.world.level.block.entity.ChestBlockEntity lootChest(ServerLevel level,
            net.minecraft.core.BlockPos pos, String table) {
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.CHEST.m_49966_(), 3);
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.m_128359_("LootTable", table);
        net.minecraft.world.level.block.entity.ChestBlockEntity chest =
                (net.minecraft.world.level.block.entity.ChestBlockEntity) level.m_7702_(pos);
        chest.m_142466_(data);
        return chest;
    }

    /** The player's right-click on the top of the block at the position with the main hand. */
    public static net.minecraft.world.InteractionResult use(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        return use(player, new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos),
                net.minecraft.core.Direction.UP, pos, false));
    }

    /** The player's right-click with the main hand where it hits a block: the server game mode's use on the block. */
    public static net.minecraft.world.InteractionResult use(ServerPlayer player, net.minecraft.world.phys.BlockHitResult hit) {
        return player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), net.minecraft.world.InteractionHand.MAIN_HAND, hit);
    }

    /** The player's right-click on the entity with the hand, as its client sends it to the server. */
    public static void interact(ServerPlayer player, net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        player.f_8906_.handleInteract(net.minecraft.network.protocol.game.ServerboundInteractPacket.createInteractionPacket(
                target, player.m_6144_(), hand));
    }

    /**
     * A chest beside the player holding the stack in its first slot, opened by the player's right-click with
     * the game client present: the chest screen the client opened.
     */
    public static net.minecraft.client.gui.screens.inventory.ContainerScreen openChest(ServerPlayer player, ItemStack stack) {
        net.minecraft.core.BlockPos pos = player.m_20183_().m_122029_();
        player.m_9236_().m_7731_(pos, net.minecraft.world.level.block.Blocks.CHEST.m_49966_(), 3);
        ((net.minecraft.world.level.block.entity.ChestBlockEntity) player.m_9236_().m_7702_(pos)).m_6836_(0, stack);
        withClient(() -> use(player, pos));
        return (net.minecraft.client.gui.screens.inventory.ContainerScreen) client().f_91080_;
    }

    /**
     * The mouse moved over the slot of the open container screen, then one frame (which draws the screen): the lines
     * of the tooltip it draws (the stack's tooltip as Forge's ItemTooltipEvent leaves it).
     */
    public static List<net.minecraft.network.chat.Component> hover(
            net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen, net.minecraft.world.inventory.Slot slot) {
        List<net.minecraft.network.chat.Component> drawn = new ArrayList<>();
        java.util.function.Consumer<net.minecraftforge.event.entity.player.ItemTooltipEvent> noted = event -> {
            if (event.getItemStack() == slot.m_7993_()) {
                drawn.clear();
                drawn.addAll(event.getToolTip());
            }
        };
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
                net.minecraftforge.event.entity.player.ItemTooltipEvent.class, noted);
        net.minecraft.client.Minecraft minecraft = client();
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        minecraft.f_91067_.xpos = (screen.getGuiLeft() + slot.f_40220_ + 8) * (double) window.m_85443_() / window.m_85445_();
        minecraft.f_91067_.ypos = (screen.getGuiTop() + slot.f_40221_ + 8) * (double) window.m_85444_() / window.m_85446_();
        try {
            renderLevel(0.0F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(noted);
        }
        return drawn;
    }

    /** The mouse moved over the slot of the open container screen, then one frame: the parts of the tooltip it draws. */
    public static List<net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent> hoverParts(
            net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen, net.minecraft.world.inventory.Slot slot) {
        List<net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent> drawn = new ArrayList<>();
        java.util.function.Consumer<net.minecraftforge.client.event.RenderTooltipEvent.Pre> noted =
                event -> drawn.addAll(event.getComponents());
        MinecraftForge.EVENT_BUS.addListener(noted);
        try {
            hover(screen, slot);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(noted);
        }
        return drawn;
    }

    /** Adds one curio slot of the given type to the entity (as an unlock does) and puts the stack in it. */
    public static void equipCurio(LivingEntity entity, String slot, ItemStack stack) {
        ICurioStacksHandler handler = CuriosApi.getCuriosInventory(entity).resolve().orElseThrow()
                .getStacksHandler(slot).orElseThrow();
        handler.addPermanentModifier(new AttributeModifier(UUID.randomUUID(), "test slot", 1,
                AttributeModifier.Operation.ADDITION));
        handler.getStacks().setStackInSlot(handler.getSlots() - 1, stack);
    }

    private static boolean clientStarted;

    /**
     * The game client as Forge runs it on a client: the one Minecraft instance started as the game
     * starts (game dir, options, window and its OpenGL context, main render target, particle engine,
     * renderers) with the mod file's resources, the mods' CLIENT configs loaded, the mod's client subscriber
     * classes (of the mod bus and of the game bus) registered as FML's scan finds them and the mod's particle
     * providers registered with the particle engine (once per JVM).
     */
    public static synchronized net.minecraft.client.Minecraft client() {
        start();
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (!clientStarted) {
            clientStarted = true;
            minecraft.start(RUN.toFile());
            minecraft.resourceManager = new net.minecraft.server.packs.resources.ResourceManager.ModFile(codeSource(GoeticLegacy.class));
            for (ModContainer container : CONTAINERS) {
                ConfigTracker.loadConfigs(container, ModConfig.Type.CLIENT, RUN.resolve("config"));
            }
            for (Class<?> type : subscribers(codeSource(GoeticLegacy.class), GoeticLegacy.MODID, Dist.CLIENT)) {
                clientSubscriber(type);
            }
            postAll(new net.minecraftforge.client.event.RegisterParticleProvidersEvent(minecraft.particleEngine));
        }
        return minecraft;
    }

    private static int offlineIds;

    /**
     * The client, after leaving the world it is in, logs into a fresh level as the named player: its new
     * connection (which takes the current server's registries, as the login's sync gives them) handles the
     * server's login, which makes the client's level, player and game mode; the player has the id, the game mode
     * and the dimension of the server's player of that name, once there is one, whose connection is then the client's and
     * sends it what a join sends (its place, inventory, the chunks and entities in its view), else an id that no
     * server entity has in the overworld. The client's messages to the server then come from its own connection's
     * player, not a sender an earlier test set.
     */
    public static net.minecraft.client.player.LocalPlayer localPlayer(String name) {
        net.minecraftforge.network.simple.SimpleChannel.setLoopbackSender(() -> null);
        net.minecraft.client.Minecraft minecraft = client();
        if (minecraft.f_91073_ != null) {
            minecraft.clearLevel();
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer joined = server == null ? null : server.m_6846_().m_11259_(profile.getId());
        var connection = new net.minecraft.client.multiplayer.ClientPacketListener(profile);
        connection.handleLogin(joined == null
                ? new net.minecraft.network.protocol.game.ClientboundLoginPacket(--offlineIds,
                        net.minecraft.world.level.GameType.SURVIVAL, Level.f_46428_, new DimensionType(true, false, -64, 384))
                : new net.minecraft.network.protocol.game.ClientboundLoginPacket(joined.m_19879_(),
                        joined.f_8941_.m_9290_(), joined.m_9236_().m_46472_(), joined.m_9236_().m_6042_()));
        if (joined != null) withClient(() -> server.m_6846_().connect(connection.m_104910_(), joined));
        return minecraft.f_91074_;
    }

    /** A server-to-client message as the game client receives it: sent on the channel to the client's connection, with a client present. */
    public static void sendToClient(net.minecraftforge.network.simple.SimpleChannel channel, Object message) {
        withClient(() -> channel.sendTo(message, client().connection.m_104910_(), net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Runs server code with the game client present in this process, so the messages it sends to players reach it. */
    public static void withClient(Runnable serverCode) {
        client();
        Dist dist = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            serverCode.run();
        } finally {
            FMLEnvironment.dist = dist;
        }
    }

    private static boolean clientSetupDone;

    /**
     * The client setup as Forge runs it for this mod, on the client's mod-bus subscribers:
     * RegisterClientTooltipComponentFactoriesEvent (the tooltip image parts' factories), FMLClientSetupEvent,
     * RegisterKeyMappingsEvent, each mod's RegisterGuiOverlaysEvent (its HUD
     * layers go to Forge's list), FMLLoadCompleteEvent and RegisterRenderers, and the resource load's model set
     * from the layer definitions the mods register and its entity and block entity renderers, then AddLayers, then
     * the listeners the mods register on RegisterClientReloadListenersEvent, each run on the client's resources (a
     * listener that fails fails the setup, as it fails the game's resource load), once.
     */
    public static synchronized net.minecraft.client.Minecraft clientSetup() {
        net.minecraft.client.Minecraft minecraft = client();
        if (!clientSetupDone) {
            clientSetupDone = true;
            postAll(new net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent());
            postAll(new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
            postAll(new net.minecraftforge.client.event.RegisterKeyMappingsEvent());
            for (ModContainer container : CONTAINERS) {
                net.minecraftforge.client.event.RegisterGuiOverlaysEvent overlays =
                        new net.minecraftforge.client.event.RegisterGuiOverlaysEvent(container.getModId());
                container.getEventBus().post(overlays);
                net.minecraftforge.client.gui.overlay.GuiOverlayManager.register(overlays);
            }
            postAll(new net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent());
            var renderers = postAll(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers());
            minecraft.entityModels.reload(postAll(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions())
                    .getLayerDefinitions());
            minecraft.blockEntityRenderDispatcher.reload(renderers.getBlockEntityRenderers());
            postAll(minecraft.entityRenderDispatcher.reload(renderers.getEntityRenderers()));
            net.minecraft.server.packs.resources.PreparableReloadListener.PreparationBarrier barrier =
                    java.util.concurrent.CompletableFuture::completedFuture;
            for (var listener : postAll(new net.minecraftforge.client.event.RegisterClientReloadListenersEvent()).getListeners()) {
                listener.reload(barrier, minecraft.m_91098_(), null, null, Runnable::run, Runnable::run).join();
            }
        }
        return minecraft;
    }

    /** One client tick: the game client's own tick. */
    public static void clientTick() {
        client().m_91398_();
    }

    /** The player presses the mapping's key (then holds it) or lets it go, as GLFW hands it to the game. */
    public static void press(net.minecraft.client.KeyMapping key, boolean down) {
        press(key.getKey(), down);
    }

    /**
     * The player presses the key (then holds it) or lets it go, as GLFW hands it to the game with the held
     * Shift, Ctrl and Alt: a mouse button to the mouse handler's button callback, a keyboard key (held in the
     * window) by its key code, or its scan code, to the keyboard handler's key callback.
     */
    public static void press(com.mojang.blaze3d.platform.InputConstants.Key key, boolean down) {
        net.minecraft.client.Minecraft minecraft = client();
        long window = minecraft.m_91268_().m_85439_();
        int action = down ? org.lwjgl.glfw.GLFW.GLFW_PRESS : org.lwjgl.glfw.GLFW.GLFW_RELEASE;
        int code = key.m_84873_();
        int modifiers = (held(340) || held(344) ? org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT : 0)
                | (held(341) || held(345) ? org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL : 0)
                | (held(342) || held(346) ? org.lwjgl.glfw.GLFW.GLFW_MOD_ALT : 0);
        switch (key.m_84868_()) {
            case MOUSE -> minecraft.f_91067_.m_91530_(window, code, action, modifiers);
            case SCANCODE -> minecraft.f_91068_.m_90893_(window, -1, code, action, modifiers);
            case KEYSYM -> {
                com.mojang.blaze3d.platform.InputConstants.setKeyDown(code, down);
                minecraft.f_91068_.m_90893_(window, code, 0, action, modifiers);
            }
        }
    }

    private static boolean held(int key) {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(0L, key);
    }

    /**
     * The player clicks the key (pressed and let go within a tick) turned to look at the target (null: up at
     * the sky), then the client tick that handles the click.
     */
    public static void click(net.minecraft.client.KeyMapping key, net.minecraft.world.phys.HitResult target) {
        lookAt(target == null ? null : target.m_82450_());
        click(key);
    }

    /** The player clicks the key (pressed and let go within a tick), then the client tick that handles the click. */
    public static void click(net.minecraft.client.KeyMapping key) {
        press(key, true);
        press(key, false);
        clientTick();
    }

    /** A frame, then a left click of the mouse on the middle of the open screen's widget whose label ends with the key. */
    public static void clickOn(String key) {
        renderLevel(0.0F);
        net.minecraft.client.gui.components.AbstractWidget widget = client().f_91080_.m_6702_().stream()
                .filter(c -> c instanceof net.minecraft.client.gui.components.AbstractWidget w && w.m_6035_().getString().endsWith(key))
                .map(net.minecraft.client.gui.components.AbstractWidget.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no widget labelled ..." + key + " on " + client().f_91080_));
        moveMouse(widget.m_252754_() + widget.m_5711_() / 2.0D, widget.m_252907_() + widget.m_93694_() / 2.0D);
        withClient(() -> {
            press(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.m_84895_(0), true);
            press(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.m_84895_(0), false);
        });
    }

    /** The local player turned by the mouse to look from its eyes at the point (null: straight up). */
    public static void lookAt(net.minecraft.world.phys.Vec3 point) {
        net.minecraft.client.player.LocalPlayer player = client().f_91074_;
        net.minecraft.world.phys.Vec3 to = point == null ? new net.minecraft.world.phys.Vec3(0, 1, 0)
                : point.m_82546_(player.m_146892_());
        float yRot = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        float xRot = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_)));
        player.m_19884_((yRot - player.m_146908_()) / 0.15D, (xRot - player.m_146909_()) / 0.15D);
    }

    /** The player sends the line from the chat: the chat open with it, then the Enter key pressed and let go. */
    public static void chat(String line) {
        client().m_91152_(new net.minecraft.client.gui.screens.ChatScreen(line));
        com.mojang.blaze3d.platform.InputConstants.Key enter = com.mojang.blaze3d.platform.InputConstants.m_84827_(
                org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0);
        press(enter, true);
        press(enter, false);
    }

    /** A turn of the mouse wheel over the game window (upwards positive), as GLFW hands it to the game. */
    public static void scroll(double delta) {
        net.minecraft.client.Minecraft minecraft = client();
        minecraft.f_91067_.m_91526_(minecraft.m_91268_().m_85439_(), 0.0D, delta);
    }

    /** The player moves the mouse to the point (in GUI coordinates) over the game window, as GLFW hands it to the game. */
    public static void moveMouse(double x, double y) {
        net.minecraft.client.Minecraft minecraft = client();
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        minecraft.f_91067_.m_91561_(window.m_85439_(), x * window.m_85443_() / window.m_85445_(),
                y * window.m_85444_() / window.m_85446_());
    }

    /** The player types the text on the keyboard: each character as GLFW's char callback hands it to the game. */
    public static void type(String text) {
        net.minecraft.client.Minecraft minecraft = client();
        text.codePoints().forEach(c -> {
            // A letter or a digit is its key pressed, then its character, then the key let go.
            boolean key = c < 128 && Character.isLetterOrDigit(c);
            if (key) press(com.mojang.blaze3d.platform.InputConstants.m_84827_(Character.toUpperCase(c), 0), true);
            minecraft.f_91068_.m_90889_(minecraft.m_91268_().m_85439_(), c, 0);
            if (key) press(com.mojang.blaze3d.platform.InputConstants.m_84827_(Character.toUpperCase(c), 0), false);
        });
    }

    /** One frame of the game client at the partial tick: the game's own frame (the level, the hands, the HUD). */
    public static void renderLevel(float partialTick) {
        client().renderFrame(partialTick);
    }

    /** One frame of the game client at the partial tick (see {@link #renderLevel}): the render types it drew with. */
    public static java.util.Set<net.minecraft.client.renderer.RenderType> renderLevelTypes(float partialTick) {
        net.minecraft.client.Minecraft minecraft = client();
        java.util.Set<net.minecraft.client.renderer.RenderType> types = new java.util.LinkedHashSet<>();
        var noted = new net.minecraft.client.renderer.MultiBufferSource.BufferSource(
                new com.mojang.blaze3d.vertex.BufferBuilder(256), java.util.Map.of()) {
            @Override
            public com.mojang.blaze3d.vertex.VertexConsumer m_6299_(net.minecraft.client.renderer.RenderType type) {
                types.add(type);
                return super.m_6299_(type);
            }
        };
        net.minecraft.client.renderer.RenderBuffers buffers = minecraft.renderBuffers;
        minecraft.renderBuffers = new net.minecraft.client.renderer.RenderBuffers() {
            @Override
            public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_110104_() {
                return noted;
            }
        };
        try {
            renderLevel(partialTick);
        } finally {
            minecraft.renderBuffers = buffers;
        }
        return types;
    }

    /** The shader load of a client resource reload: RegisterShadersEvent on the mod buses, reading the client's resources. */
    public static void registerShaders() {
        postAll(new net.minecraftforge.client.event.RegisterShadersEvent(clientSetup().m_91098_()));
    }

    private static final java.util.Set<Class<?>> CLIENT_SUBSCRIBERS = new java.util.HashSet<>();

    /** Registers one client {@code @Mod.EventBusSubscriber} class of the mod on its bus, as FML does on a client. */
    private static void clientSubscriber(Class<?> type) {
        Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (subscriber == null || !List.of(subscriber.value()).contains(Dist.CLIENT)) {
            throw new IllegalArgumentException(type + " is no client subscriber");
        }
        if (CLIENT_SUBSCRIBERS.add(type)) {
            IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                    ? ModList.get().getModContainerById(GoeticLegacy.MODID).orElseThrow().getEventBus()
                    : MinecraftForge.EVENT_BUS;
            bus.register(type);
        }
    }

    /** The mod's own data pack as a server's resource manager serves it: data/<namespace>/<path> in the mod. */
    public static net.minecraft.server.packs.resources.ResourceManager modData() {
        List<Path> packs = List.of(codeSource(GoeticLegacy.class).resolve("data"));
        return new net.minecraft.server.packs.resources.ResourceManager() {
            @Override
            public java.util.Optional<net.minecraft.server.packs.resources.Resource> m_213713_(ResourceLocation id) {
                for (Path data : packs) {
                    Path file = data.resolve(id.m_135827_()).resolve(id.m_135815_());
                    if (Files.isRegularFile(file)) return java.util.Optional.of(new net.minecraft.server.packs.resources.Resource(
                            "mod:" + id.m_135827_(), () -> Files.newInputStream(file),
                            () -> net.minecraft.server.packs.resources.ResourceMetadata.EMPTY));
                }
                return java.util.Optional.empty();
            }

            @Override
            public java.util.Map<ResourceLocation, net.minecraft.server.packs.resources.Resource> m_214159_(String folder,
                    java.util.function.Predicate<ResourceLocation> filter) {
                java.util.Map<ResourceLocation, net.minecraft.server.packs.resources.Resource> found = new java.util.LinkedHashMap<>();
                for (Path data : packs) {
                    try (Stream<Path> namespaces = Files.list(data)) {
                        for (Path namespace : namespaces.toList()) {
                            if (!Files.isDirectory(namespace.resolve(folder))) continue;
                            try (Stream<Path> files = Files.walk(namespace.resolve(folder))) {
                                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                                    ResourceLocation id = new ResourceLocation(namespace.getFileName().toString(),
                                            namespace.relativize(file).toString().replace('\\', '/'));
                                    if (filter.test(id)) found.putIfAbsent(id, m_213713_(id).orElseThrow());
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return found;
            }
        };
    }

    /**
     * A data-pack load of the server's recipes (after each of its data loads): every
     * data/<namespace>/recipes/**.json that its resources hold, handed to the Night Cube sacrifice registry
     * first (the mod's RecipeManager.apply mixin, at HEAD) and then parsed by the recipe manager.
     */
    private static void loadRecipes(MinecraftServer server) {
        net.minecraft.resources.FileToIdConverter files = net.minecraft.resources.FileToIdConverter.m_246568_("recipes");
        java.util.Map<ResourceLocation, com.google.gson.JsonElement> recipes = new java.util.LinkedHashMap<>();
        files.m_247457_(server.m_177941_()).forEach((file, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                recipes.put(files.m_245273_(file), JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        com.renvivel.goeticlegacy.common.nightcube.ritual.NightCubeSacrificeRegistry.load(server.m_129894_(), recipes, server.m_177941_());
        server.m_129894_().m_5787_(recipes, server.m_177941_(), null);
    }

    /**
     * The server loads the mod's data as a data pack, as a server start with the mod does: its tags,
     * advancements, loot tables, Forge's global loot modifiers and the mod's reload listeners (the server's
     * load of its packs), then its recipes.
     */
    public static void loadModData(MinecraftServer server) {
        server.setResourceManager(modData());
    }

    /** The last message of this type that the mod sent on the channel, as its receiver decoded it (null if none). */
    public static <M> M lastSent(net.minecraftforge.network.simple.SimpleChannel channel, Class<M> type) {
        for (net.minecraftforge.network.simple.SimpleChannel.Message<?> message : channel.getMessages()) {
            if (message.getType() == type) {
                return type.cast(message.getLastSent());
            }
        }
        throw new IllegalArgumentException(type.getName() + " is not registered on " + channel.getName());
    }
}
