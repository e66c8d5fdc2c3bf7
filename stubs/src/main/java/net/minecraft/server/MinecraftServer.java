// Stand-in for net.minecraft.server.MinecraftServer (host/library type; only what the mod uses).
// A server that holds its levels, players, registries and managers; it starts (making its levels), ticks and
// stops when the host says so. Its data packs (the built-in vanilla pack beneath those the host gives it) are
// loaded when they are set: its commands made, the tags of its registries bound, advancements loaded, then the
// reload listeners mods add.
// Tasks given to execute() off the server thread wait in a queue until runAllTasks().
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Path worldDirectory;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final LootDataManager lootData = new LootDataManager();
    private final net.minecraftforge.common.loot.LootModifierManager lootModifiers = new net.minecraftforge.common.loot.LootModifierManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private RegistryAccess registryAccess = new RegistryAccess();
    private ResourceManager packs;
    private ResourceManager resourceManager;
    private net.minecraft.commands.Commands commands;
    private volatile boolean running = true;
    private boolean stopped;
    private boolean pvpAllowed = true;
    private int spawnProtectionRadius = 16;
    private GameProfile singleplayerProfile;
    private int tickCount;
    private float averageTickTime;
    private WorldData worldData = new PrimaryData(new WorldOptions(0L));
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();

    public MinecraftServer(Path worldDirectory, boolean dedicated) {
        this.worldDirectory = worldDirectory;
        this.dedicated = dedicated;
        Bootstrap.bootStrap();
        setResourceManager(ResourceManager.Empty.INSTANCE);
    }

    /** The world's saved settings; the host sets them (the seed is 0 until it does). */
    public WorldData m_129910_() {
        return worldData;
    }

    public void setWorldData(WorldData worldData) {
        this.worldData = worldData;
    }

    /** World settings that hold the generation options given to them. */
    public record PrimaryData(WorldOptions options) implements WorldData {
        @Override
        public WorldOptions m_246337_() {
            return options;
        }
    }

    // ---- thread and tasks ----

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isSameThread() {
        return m_18695_();
    }

    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Runs the task now and returns once it is done. */
    public void m_18709_(Runnable task) {
        task.run();
    }

    /** Runs the tasks queued by execute() from other threads. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /**
     * One server tick: the Forge server tick events around the queued tasks, each level's tick, then each
     * player's connection's tick; every 20 ticks the players in a level are sent its clock first.
     */
    public void m_5705_(java.util.function.BooleanSupplier hasTimeLeft) {
        tickCount++;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        runAllTasks();
        for (ServerLevel level : java.util.List.copyOf(levels.values())) {
            if (tickCount % 20 == 0) {
                var time = new net.minecraft.network.protocol.game.ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(),
                        level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_));
                for (var player : playerList.m_11314_()) {
                    if (player.m_9236_().m_46472_() == level.m_46472_()) player.f_8906_.m_9829_(time);
                }
            }
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(
                    net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.START, level));
            level.m_8793_(hasTimeLeft);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(
                    net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.END, level));
        }
        for (var player : java.util.List.copyOf(playerList.m_11314_())) player.f_8906_.tick();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    public boolean m_130010_() {
        return running;
    }

    public boolean m_129918_() {
        return stopped;
    }

    /**
     * Host: the server's start as the game runs it: Forge's ServerAboutToStartEvent (the server is then the
     * current one), each level of the world's settings made (Forge's LevelEvent.Load for each), then
     * ServerStartingEvent and ServerStartedEvent.
     */
    public void start(Map<ResourceKey<Level>, net.minecraft.world.level.dimension.LevelStem> dimensions) {
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerAboutToStartEvent(this));
        dimensions.forEach((dimension, stem) -> {
            ServerLevel level = new ServerLevel(this, dimension, stem.type(), stem.generator(), worldData.m_246337_().m_245499_());
            levels.put(dimension, level);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Load(level));
        });
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartingEvent(this));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(this));
    }

    /**
     * Host: the server's stop (halt, then stopServer): Forge's ServerStoppingEvent, every player logged out
     * through the player list, the players and levels saved, each level unloaded (Forge's LevelEvent.Unload),
     * then ServerStoppedEvent; no server is then the current one.
     */
    public void stopServer() {
        running = false;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(this));
        for (var player : java.util.List.copyOf(playerList.m_11314_())) {
            playerList.m_11286_(player);
        }
        m_195514_(false, true, true);
        for (ServerLevel level : levels.values()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
        }
        stopped = true;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(this));
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(null);
    }

    public boolean m_6982_() {
        return dedicated;
    }

    /** Blocks around the world spawn that only operators may change (the vanilla default is 16). */
    public int m_6396_() {
        return spawnProtectionRadius;
    }

    public void setSpawnProtectionRadius(int radius) {
        this.spawnProtectionRadius = radius;
    }

    public boolean m_129799_() {
        return pvpAllowed;
    }

    public void setPvpAllowed(boolean pvpAllowed) {
        this.pvpAllowed = pvpAllowed;
    }

    /** Whether the profile is the owner of this integrated (single player) server. */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.equals(profile);
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public int m_129921_() {
        return tickCount;
    }

    public float m_129903_() {
        return averageTickTime;
    }

    // ---- levels ----

    public void putLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public ServerLevel m_129783_() {
        return m_129880_(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    /** Where the given part of the world is stored; the stand-in knows the world root (the only one the mod asks for). */
    public Path m_129843_(LevelResource resource) {
        return worldDirectory.resolve(resource.m_78187_()).normalize();
    }

    /** Writes players and each level's saved data (the stand-in keeps no chunk files). */
    public boolean m_195514_(boolean suppressLogs, boolean flush, boolean force) {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
        }
        return true;
    }

    // ---- managers ----

    /** Host: getGameRules, the one set of rules of the server's world; every level of the server answers with it. */
    public net.minecraft.world.level.GameRules m_129900_() {
        return gameRules;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }

    /** Forge's global loot modifiers, loaded with this server's data. */
    public net.minecraftforge.common.loot.LootModifierManager getLootModifierManager() {
        return lootModifiers;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    /** The server's commands, made by its last data load. */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    /**
     * Host: reloadResources (what /reload runs): the server's data packs loaded again, then the player
     * list's part (the new recipes to every player, Forge's OnDatapackSyncEvent for all).
     */
    public void reloadResources() {
        setResourceManager(packs);
        playerList.reloadResources();
    }

    /**
     * Host: the server's data packs, given above the built-in vanilla pack, and their load as a data
     * pack reload does it: its commands are made (Forge's RegisterCommandsEvent), the tags of the
     * server's registries are bound to their entries, the
     * advancements, loot tables and Forge's global loot modifiers loaded, then the listeners that mods
     * add through Forge's AddReloadListenerEvent run over the same resources (the host loads the
     * recipes itself).
     */
    public void setResourceManager(ResourceManager packs) {
        this.packs = packs;
        this.resourceManager = new ResourceManager.Packs(java.util.List.of(ResourceManager.VanillaData.INSTANCE, packs));
        this.commands = new net.minecraft.commands.Commands();
        bindTags();
        Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> files = new LinkedHashMap<>();
        net.minecraft.resources.FileToIdConverter advancementFiles = net.minecraft.resources.FileToIdConverter.m_246568_("advancements");
        advancementFiles.m_247457_(resourceManager).forEach((file, resource) -> {
            try (java.io.Reader reader = resource.m_215508_()) {
                files.put(advancementFiles.m_245273_(file), com.google.gson.JsonParser.parseReader(reader));
            } catch (java.io.IOException | com.google.gson.JsonParseException e) {
                org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).error("Couldn't parse data file {} from {}", file, resource.m_215506_(), e);
            }
        });
        advancements.m_5787_(files, resourceManager, null);
        net.minecraftforge.event.AddReloadListenerEvent added = new net.minecraftforge.event.AddReloadListenerEvent();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(added);
        net.minecraft.server.packs.resources.PreparableReloadListener.PreparationBarrier barrier =
                java.util.concurrent.CompletableFuture::completedFuture;
        for (var listener : java.util.stream.Stream.concat(java.util.stream.Stream.of(lootData, lootModifiers),
                added.getListeners().stream()).toList()) {
            listener.reload(barrier, resourceManager, null, null, Runnable::run, Runnable::run).join();
        }
    }

    /** Binds the packs' tags to every registry of the server (blocks, items, entity types, damage types ...). */
    private void bindTags() {
        registryAccess.registries().forEach(this::bindTags);
    }

    /** The tags of one registry, from data/<namespace>/tags/<the registry's folder>. */
    private <T> void bindTags(net.minecraft.core.Registry<T> registry) {
        net.minecraft.resources.ResourceLocation key = registry.m_123023_().m_135782_();
        String directory = switch (key.toString()) {
            case "minecraft:block", "minecraft:entity_type", "minecraft:fluid", "minecraft:game_event", "minecraft:item" ->
                    "tags/" + key.m_135815_() + "s";
            default -> "tags/" + (key.m_135827_().equals("minecraft") ? "" : key.m_135827_() + "/") + key.m_135815_();
        };
        Map<net.minecraft.tags.TagKey<T>, java.util.List<net.minecraft.core.Holder<T>>> tags = new LinkedHashMap<>();
        new net.minecraft.tags.TagLoader<T>(registry::m_6612_, directory).loadAndBuild(resourceManager).forEach((id, values) ->
                tags.put(net.minecraft.tags.TagKey.m_203882_(registry.m_123023_(), id),
                        values.stream().map(registry::m_263177_).toList()));
        registry.bindTags(tags);
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** Sets the server's registries; the tags of its data packs are bound to them. */
    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        bindTags();
    }
}
