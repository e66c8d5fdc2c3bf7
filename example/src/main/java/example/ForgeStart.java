/*
 * Loads one mod outside a launcher and prints a report of what it registered. run reads the mod's
 * mods.toml, scans class files with ASM for @Mod and @Mod.EventBusSubscriber annotations,
 * constructs the mandatory dependencies that have an @Mod class and then the mod itself, and then
 * posts registry, config, setup, IMC and load-complete events. After that it builds a server's
 * command tree and hands everything to report. construct fills containers in load order, and
 * postAll walks that list, so any event posted through postAll reaches only mods already
 * constructed. In client mode, clientSetup adds lists of what the client registration events
 * recorded, and report prints them.
 */
package example;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RegisterTextureAtlasSpriteLoadersEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotTypeMessage;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * The short example that does Forge's part against the stand-ins: it reads META-INF/mods.toml,
 * constructs the mod (after the mods it depends on) with an FMLJavaModLoadingContext, registers its
 * {@code @Mod.EventBusSubscriber} classes, fires the loading events in Forge's order, starts a server
 * with RegisterCommandsEvent and prints what came of it. Mixins are listed in the mixin config; this
 * host does not apply them.
 * Usage: {@code ForgeStart [server|client]}.
 */
public final class ForgeStart {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    /**
     * The '$' is the binary-name separator for the nested annotation type, so this must match the
     * descriptor ASM reports character for character.
     */
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** What the scan of a mod file found: the @Mod classes and the subscriber classes. */
    record Subscriber(String className, String modId, String bus, List<String> sides) {
    }

    record Scan(Map<String, String> mods, List<Subscriber> subscribers) {
    }

    /**
     * Chosen once in main. It decides whether CLIENT configs load, whether clientSetup runs and
     * which sided subscribers are registered.
     */
    private final Dist dist;
    /**
     * Kept in construction order, dependencies first, because postAll posts to the buses in this
     * order.
     */
    private final List<ModContainer> containers = new ArrayList<>();
    private final Map<String, Scan> scans = new LinkedHashMap<>();

    private ForgeStart(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws Exception {
        // Only a first argument equal to "client" in any case selects the client. For example
        // "CLIENT" gives CLIENT, while "server", "foo" or no argument gives DEDICATED_SERVER.
        Dist dist = args.length > 0 && args[0].equalsIgnoreCase("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        new ForgeStart(dist).run();
    }

    private void run() throws Exception {
        // Set before any mod class is loaded, so code in mod constructors and subscribers that
        // reads these fields sees the chosen side.
        FMLEnvironment.dist = dist;
        FMLEnvironment.production = true;
        // ConfigTracker.loadConfigs below writes into this directory, so it has to exist first.
        Files.createDirectories(FMLPaths.CONFIGDIR.get());

        // mods.toml of the mod, and the file it stands in
        URL modsToml = ForgeStart.class.getClassLoader().getResource("META-INF/mods.toml");
        // Without mods.toml there is no mod id to load, so the run stops here.
        if (modsToml == null) {
            throw new IllegalStateException("META-INF/mods.toml is not on the class path");
        }
        Config toml;
        try (InputStream in = modsToml.openStream()) {
            toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // The jar or class directory that holds mods.toml. It is both the mod file given to
        // ModFileInfo and the root that scan walks.
        Path modFile = rootOf(modsToml, "META-INF/mods.toml");
        // Only the first [[mods]] entry is used. A file without any mods entry fails here with an
        // exception.
        Config modEntry = toml.<List<Config>>get("mods").get(0);
        String modId = modEntry.get("modId");
        String version = modEntry.get("version");
        section("Loading " + modId + " " + version + " (" + modEntry.get("displayName") + ") as " + dist);

        // The mods it names as mandatory dependencies: a stand-in @Mod class is constructed first,
        // the others (library mods) only count as present.
        Path standIns = rootOf(net.minecraftforge.fml.common.Mod.class, "net/minecraftforge/fml/common/Mod.class");
        // Scans the root that holds the Mod annotation class itself. A dependency is constructed
        // only if an @Mod class for its id is found there.
        Scan standInScan = scan(standIns);
        // The key is passed as a path list so that a mod id is never split on dots. A missing
        // table gives an empty list, and the mod is then constructed without dependencies.
        List<Config> deps = toml.<List<Config>>getOrElse(List.of("dependencies", modId), List.of());
        for (Config dep : deps) {
            String id = dep.get("modId");
            // An absent or non-boolean mandatory value counts as optional. Optional dependencies
            // are skipped entirely and are not even marked as loaded.
            if (!Boolean.TRUE.equals(dep.get("mandatory"))) {
                continue;
            }
            // Marked as loaded before any construction, so a constructor that checks the mod list
            // sees the dependency as present.
            ModList.get().addLoaded(id);
            String main = standInScan.mods().get(id);
            // Mandatory dependencies without an @Mod class in that root are only marked as loaded.
            if (main != null) {
                construct(id, "stand-in", standIns, main, standInScan);
            }
        }
        Scan modScan = scan(modFile);
        String main = modScan.mods().get(modId);
        if (main == null) {
            throw new IllegalStateException("no @Mod(\"" + modId + "\") class in " + modFile);
        }
        // Constructed after its dependencies, so its container comes last in containers and
        // receives each postAll event after them.
        construct(modId, version, modFile, main, modScan);

        // Registry events, blocks, fluids and items first, to every mod bus.
        ModContainer forge = new ModContainer(new ModInfo("forge", "47", new ModFileInfo(standIns)));
        // This container's bus is not added to containers. postAll never reaches it, so it
        // receives only the registry events below.
        ForgeMod.register(forge.getEventBus());
        List<IEventBus> buses = new ArrayList<>();
        buses.add(forge.getEventBus());
        containers.forEach(c -> buses.add(c.getEventBus()));
        // Key by key: every bus gets one registry's RegisterEvent before the next key starts. The
        // Forge bus goes first, then each mod bus in load order.
        for (ResourceKey<? extends Registry<?>> key : RegistryManager.getRegistryKeys()) {
            for (IEventBus bus : buses) {
                bus.post(new net.minecraftforge.registries.RegisterEvent(key));
            }
        }

        // Configs, then setup.
        List<ModConfig> loaded = new ArrayList<>();
        for (ModContainer container : containers) {
            // COMMON configs load on both sides, and CLIENT configs load only on the client.
            loaded.addAll(ConfigTracker.loadConfigs(container, ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get()));
            if (dist == Dist.CLIENT) {
                loaded.addAll(ConfigTracker.loadConfigs(container, ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get()));
            }
        }
        postAll(new FMLCommonSetupEvent());
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        postAll(attributes);
        // Copied only after every mod bus has posted, so the attributes from all mods are in the
        // event before DefaultAttributes receives them.
        attributes.getAttributes().forEach(DefaultAttributes::put);
        // postAll is passed as the poster, so whatever event modify builds reaches every mod bus
        // in load order.
        DefaultAttributes.modify(this::postAll);
        // Stays empty on a server. report reads it only on the client.
        Map<String, Object> client = new LinkedHashMap<>();
        if (dist == Dist.CLIENT) {
            // The running game client that Forge loads mods into, started as the game starts (its
            // window's OpenGL context current on this, the render, thread), with the mod file's resources.
            Minecraft minecraft = Minecraft.m_91087_();
            // Started before clientSetup, because the renderer reloads inside clientSetup use this
            // client instance.
            minecraft.start(FMLPaths.GAMEDIR.get().toFile());
            // The resource manager is replaced with one that reads from the mod file before any
            // client event is posted.
            minecraft.resourceManager = new ResourceManager.ModFile(modFile);
            client = clientSetup(modId);
        }
        postAll(new InterModEnqueueEvent());
        postAll(new InterModProcessEvent());
        // Curios' part of IMC: it creates the slot types other mods ask for.
        for (InterModComms.IMCMessage message : InterModComms.getMessages()) {
            // Only messages addressed to curios that carry a SlotTypeMessage create slots. The
            // message supplier is called again in report.
            if (message.modId().equals("curios") && message.thing().get() instanceof SlotTypeMessage slot) {
                CuriosApi.registerSlotType(slot);
            }
        }
        postAll(new FMLLoadCompleteEvent());

        // A server's data load: its commands (RegisterCommandsEvent; as a client, RegisterClientCommandsEvent too).
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), dist != Dist.CLIENT);
        // Set as the current server before command registration is read, and reset to null once
        // the report is printed.
        ServerLifecycleHooks.setCurrentServer(server);
        CommandDispatcher<CommandSourceStack> commands = server.getCommands().getDispatcher();
        // A separate dispatcher that is filled only on the client. On a server it stays an empty
        // root and is never printed.
        CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        if (dist == Dist.CLIENT) {
            // Posted on the global Forge bus, not through postAll, so only subscribers registered
            // there receive it.
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }

        report(modId, loaded, attributes, commands, clientCommands, client);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Constructs one mod the way FML does, then registers its subscriber classes. */
    private void construct(String modId, String version, Path file, String mainClass, Scan scan) throws Exception {
        // The container goes into ModList before the mod class is even loaded, so the constructor
        // can already find its own container.
        ModContainer container = new ModContainer(new ModInfo(modId, version, new ModFileInfo(file)));
        ModList.get().addContainer(container);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(container);
        // Passing true runs the class's static initializers now, before a constructor is chosen.
        Class<?> type = Class.forName(mainClass, true, ForgeStart.class.getClassLoader());
        Constructor<?> withContext = null;
        // Looks for a public constructor whose only parameter is FMLJavaModLoadingContext. If
        // there is none, the public no-argument constructor is used, and its absence throws
        // NoSuchMethodException.
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                withContext = constructor;
            }
        }
        if (withContext != null) {
            withContext.newInstance(context);
        } else {
            type.getConstructor().newInstance();
        }
        // Appended only after the constructor has returned, which keeps containers in construction
        // order.
        containers.add(container);
        scans.put(modId, scan);
        int registered = 0;
        for (Subscriber subscriber : scan.subscribers()) {
            // A subscriber with an empty modid belongs to whichever mod is being constructed. One
            // naming another mod is skipped, so in a shared root a subscriber with modid "x" is
            // registered only while constructing x.
            if (!subscriber.modId().isEmpty() && !subscriber.modId().equals(modId)) {
                continue;
            }
            // Empty sides means both sides. Otherwise dist.name() has to be listed, for example
            // "CLIENT" or "DEDICATED_SERVER".
            if (!subscriber.sides().isEmpty() && !subscriber.sides().contains(dist.name())) {
                continue;
            }
            Class<?> cls = Class.forName(subscriber.className(), true, ForgeStart.class.getClassLoader());
            // Only "MOD" selects the mod's own bus. Anything else, including the FORGE default set
            // in scan, uses the global bus.
            IEventBus bus = "MOD".equals(subscriber.bus()) ? container.getEventBus() : MinecraftForge.EVENT_BUS;
            // The Class object itself is registered, not an instance.
            bus.register(cls);
            registered++;
        }
        System.out.println("constructed " + modId + " (" + mainClass + "), " + registered
                + " @Mod.EventBusSubscriber classes registered");
    }

    /** FMLClientSetupEvent, then the client registration events; returns what each recorded. */
    private Map<String, Object> clientSetup(String modId) {
        // Posted before all the registration events below, in that order.
        postAll(new FMLClientSetupEvent());
        Map<String, Object> seen = new LinkedHashMap<>();
        RegisterKeyMappingsEvent keys = postAll(new RegisterKeyMappingsEvent());
        seen.put("key mappings", keys.getKeyMappings().stream()
                .map(k -> k.m_90860_()).toList());
        EntityRenderersEvent.RegisterLayerDefinitions layers = postAll(new EntityRenderersEvent.RegisterLayerDefinitions());
        seen.put("model layers", layers.getLayerDefinitions().keySet().stream().map(Object::toString).toList());
        EntityRenderersEvent.RegisterRenderers renderers = postAll(new EntityRenderersEvent.RegisterRenderers());
        seen.put("entity renderers", renderers.getEntityRenderers().keySet().stream()
                .map(t -> String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(t))).toList());
        seen.put("block entity renderers", renderers.getBlockEntityRenderers().keySet().stream()
                .map(t -> String.valueOf(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(t))).toList());
        // The resource reload builds the model set and the renderers, then lets mods add layers.
        Minecraft minecraft = Minecraft.m_91087_();
        // The reloads are fed with what mods registered above. The entity renderer reload returns
        // the AddLayers event that is posted next.
        minecraft.entityModels.reload(layers.getLayerDefinitions());
        minecraft.blockEntityRenderDispatcher.reload(renderers.getBlockEntityRenderers());
        EntityRenderersEvent.AddLayers addLayers = minecraft.entityRenderDispatcher.reload(renderers.getEntityRenderers());
        // A snapshot of layer names before mods get AddLayers. Whatever appears beyond each
        // owner's old count afterwards was added by mods.
        Map<Object, List<String>> before = layerNames(addLayers);
        postAll(addLayers);
        List<String> added = new ArrayList<>();
        // For each owner, the names past the old size are the added ones. For example, 3 layers
        // before and 5 after give the last two. The owners must be the same in both snapshots, or
        // before.get returns null.
        layerNames(addLayers).forEach((owner, names) -> names.subList(before.get(owner).size(), names.size())
                .forEach(name -> added.add(owner + ": " + name)));
        seen.put("render layers added", added);
        RegisterGuiOverlaysEvent overlays = postAll(new RegisterGuiOverlaysEvent(modId));
        seen.put("gui overlays", overlays.getRegistrations().stream().map(r -> String.valueOf(r.overlay())).toList());
        RegisterShadersEvent shaders = postAll(new RegisterShadersEvent(Minecraft.m_91087_().m_91098_()));
        seen.put("shaders", shaders.getShaders().stream().map(String::valueOf).toList());
        RegisterParticleProvidersEvent particles = postAll(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        seen.put("particle providers", particles.getProviders().keySet().stream()
                .map(t -> String.valueOf(ForgeRegistries.PARTICLE_TYPES.getKey(t))).toList());
        RegisterClientTooltipComponentFactoriesEvent tooltips = postAll(new RegisterClientTooltipComponentFactoriesEvent());
        seen.put("tooltip components", tooltips.getFactories().keySet().stream().map(Class::getName).toList());
        RegisterColorHandlersEvent.Item colors = postAll(new RegisterColorHandlersEvent.Item());
        seen.put("item colors", colors.getColors().keySet().stream()
                .map(i -> String.valueOf(ForgeRegistries.ITEMS.getKey(i.m_5456_()))).toList());
        ModelEvent.RegisterAdditional models = postAll(new ModelEvent.RegisterAdditional());
        seen.put("additional models", models.getModels().stream().map(String::valueOf).toList());
        ModelEvent.RegisterGeometryLoaders loaders = postAll(new ModelEvent.RegisterGeometryLoaders(modId));
        seen.put("geometry loaders", loaders.getLoaders().keySet().stream().map(String::valueOf).toList());
        RegisterTextureAtlasSpriteLoadersEvent sprites = postAll(new RegisterTextureAtlasSpriteLoadersEvent(modId));
        seen.put("sprite loaders", sprites.getLoaders().keySet().stream().map(String::valueOf).toList());
        // The baked models (none here: the models are art and not in the jar); mods may change the map.
        ModelEvent.ModifyBakingResult baked = postAll(new ModelEvent.ModifyBakingResult(minecraft.modelManager.getModels()));
        seen.put("baked models after changes", baked.getModels().keySet().stream().map(String::valueOf).toList());
        RegisterClientReloadListenersEvent reload = postAll(new RegisterClientReloadListenersEvent());
        seen.put("reload listeners", reload.getListeners().stream().map(l -> l.getClass().getName()).toList());
        RegisterDimensionSpecialEffectsEvent sky = postAll(new RegisterDimensionSpecialEffectsEvent());
        seen.put("dimension effects", sky.getEffects().keySet().stream().map(String::valueOf).toList());
        // Lists only the menu types that have a screen factory.
        seen.put("menu screens", ForgeRegistries.MENU_TYPES.getValues().stream()
                .filter(t -> MenuScreens.getScreenFactory(t) != null)
                .map(t -> String.valueOf(ForgeRegistries.MENU_TYPES.getKey(t))).toList());
        List<String> properties = new ArrayList<>();
        // One entry per item and property name, as "<item id> <name>".
        ItemProperties.getProperties().forEach((item, named) -> named.keySet()
                .forEach(name -> properties.add(ForgeRegistries.ITEMS.getKey(item) + " " + name)));
        seen.put("item properties", properties);
        List<String> renderLayers = new ArrayList<>();
        // Block layers first, then fluid layers, each as "<id> <render type name>".
        ItemBlockRenderTypes.getBlockLayers().forEach((block, type) ->
                renderLayers.add(ForgeRegistries.BLOCKS.getKey(block) + " " + renderTypeName(type)));
        ItemBlockRenderTypes.getFluidLayers().forEach((fluid, type) ->
                renderLayers.add(ForgeRegistries.FLUIDS.getKey(fluid) + " " + renderTypeName(type)));
        seen.put("block render layers", renderLayers);
        seen.put("curio renderers", CuriosRendererRegistry.getRenderers().keySet().stream()
                .map(i -> String.valueOf(ForgeRegistries.ITEMS.getKey(i))).toList());
        return seen;
    }

    /** The name a render type was made with. */
    private static String renderTypeName(RenderType type) {
        // Keeps the text after "RenderType[" up to the first ':' or ']'. For example,
        // "RenderType[cutout:...]" gives "cutout". A string that does not match the pattern is
        // returned unchanged.
        return String.valueOf(type).replaceFirst("^RenderType\\[([^:\\]]*).*$", "$1");
    }

    /** The layers of each living entity renderer and player skin, by entity id or skin name. */
    private static Map<Object, List<String>> layerNames(EntityRenderersEvent.AddLayers renderers) {
        Map<Object, List<String>> names = new LinkedHashMap<>();
        // Entity renderers are keyed by entity type id and skins by "player " plus the skin name.
        // The LinkedHashMap keeps the same key order across the before and after snapshots.
        renderers.getRenderers().forEach((type, renderer) -> names.put(ForgeRegistries.ENTITY_TYPES.getKey(type), layersOf(renderer)));
        renderers.getSkins().forEach(skin -> names.put("player " + skin, layersOf(renderers.getSkin(skin))));
        return names;
    }

    private static List<String> layersOf(EntityRenderer<?> renderer) {
        // Renderers that are not LivingEntityRenderer contribute an empty list.
        return renderer instanceof LivingEntityRenderer<?, ?> living
                ? living.getLayers().stream().map(layer -> layer.getClass().getName()).toList() : List.of();
    }

    /** Posts an event to every mod bus, in load order (as Forge does for mod-bus events). */
    private <E extends Event> E postAll(E event) {
        // Only the buses in containers are used, not the Forge bus built in run. The same event is
        // returned so the caller can read what mods added to it.
        for (ModContainer container : containers) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /**
     * Prints the fixed sections in order. The client sections appear only when dist is CLIENT.
     */
    private void report(String modId, List<ModConfig> configs, EntityAttributeCreationEvent attributes,
                        CommandDispatcher<CommandSourceStack> commands,
                        CommandDispatcher<CommandSourceStack> clientCommands, Map<String, Object> client) {
        section("Registries (entries of " + modId + ")");
        for (ResourceKey<? extends Registry<?>> key : RegistryManager.getRegistryKeys()) {
            TreeSet<String> ids = new TreeSet<>();
            for (ResourceLocation id : RegistryManager.find(key).getKeys()) {
                // Keeps only ids whose m_135827_ equals the mod id and prints their m_135815_. The
                // TreeSet sorts them and drops duplicates.
                if (id.m_135827_().equals(modId)) {
                    ids.add(id.m_135815_());
                }
            }
            // Registries with no entries of this mod are left out.
            if (!ids.isEmpty()) {
                System.out.println(key.m_135782_() + " (" + ids.size() + "): " + String.join(", ", ids));
            }
        }
        section("Entity attributes");
        attributes.getAttributes().keySet().stream()
                .map(t -> String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(t)))
                .filter(id -> id.startsWith(modId + ":")).sorted().forEach(System.out::println);
        section("Network channels");
        for (Map.Entry<ResourceLocation, SimpleChannel> channel : NetworkRegistry.getChannels().entrySet()) {
            List<String> packets = channel.getValue().getMessages().stream()
                    .map(m -> m.getIndex() + ":" + m.getType().getSimpleName()).toList();
            System.out.println(channel.getKey() + " (" + packets.size() + "): " + String.join(", ", packets));
        }
        section("Config files");
        for (ModConfig config : configs) {
            System.out.println(config.getType() + " " + config.getFileName());
        }
        section("IMC messages");
        // Every queued IMC message is printed, not only the Curios ones, and each supplier is
        // called again here.
        for (InterModComms.IMCMessage message : InterModComms.getMessages()) {
            System.out.println(message.senderModId() + " -> " + message.modId() + " " + message.method()
                    + (message.thing().get() instanceof SlotTypeMessage slot
                    ? " slot " + slot.getIdentifier() + " size " + slot.getSize() : ""));
        }
        section("Recipe conditions and ingredients");
        // Condition serializer keys are printed first, then ingredient serializer keys, under one
        // heading.
        CraftingHelper.getConditionSerializers().keySet().forEach(System.out::println);
        CraftingHelper.getIngredientSerializers().keySet().forEach(System.out::println);
        section("Server commands");
        printTree(commands.getRoot(), "");
        if (dist == Dist.CLIENT) {
            section("Client commands");
            printTree(clientCommands.getRoot(), "");
            for (Map.Entry<String, Object> entry : client.entrySet()) {
                // The cast holds because clientSetup stores only lists in this map.
                List<?> items = (List<?>) entry.getValue();
                section("Client: " + entry.getKey() + " (" + items.size() + ")");
                // Sorted by string value, so the output does not depend on the order in which
                // entries were registered.
                items.stream().map(String::valueOf).sorted().forEach(System.out::println);
            }
        }
    }

    private static void printTree(CommandNode<CommandSourceStack> node, String indent) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            // Argument nodes are shown in angle brackets and literals bare, indented two spaces
            // per level. For example, "tp" is followed by "  <target>".
            System.out.println(indent + (child instanceof ArgumentCommandNode<?, ?> ? "<" + child.getName() + ">" : child.getName()));
            printTree(child, indent + "  ");
        }
    }

    private static void section(String title) {
        // A blank line, then a "== title" heading.
        System.out.println();
        System.out.println("== " + title);
    }

    /** The jar or directory that holds a resource. */
    private static Path rootOf(Class<?> type, String resource) throws IOException {
        // Looks the resource up through the same class loader that loaded the class.
        return rootOf(type.getClassLoader().getResource(resource), resource);
    }

    private static Path rootOf(URL url, String resource) throws IOException {
        String text = url.toString();
        // A jar URL such as "jar:file:/m/mod.jar!/META-INF/mods.toml" is cut between the "jar:"
        // prefix and "!/", which gives file:/m/mod.jar.
        if (text.startsWith("jar:")) {
            return Path.of(java.net.URI.create(text.substring(4, text.indexOf("!/"))));
        }
        Path path = Path.of(java.net.URI.create(text));
        // For a directory, it climbs one parent per path segment. "META-INF/mods.toml" has two
        // segments, so .../classes/META-INF/mods.toml becomes .../classes.
        for (int i = resource.split("/").length; i > 0; i--) {
            path = path.getParent();
        }
        return path;
    }

    /** Reads the class files of a jar or directory with ASM, as Forge's scanner does. */
    private static Scan scan(Path root) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        List<Subscriber> subscribers = new ArrayList<>();
        // A jar is opened as a zip file system and closed in the finally block. A directory is
        // walked directly.
        FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
        Path base = jar == null ? root : jar.getPath("/");
        try (Stream<Path> files = Files.walk(base)) {
            // Sorted so that the scan order, and therefore the order of subscribers, is the same
            // on each run.
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                // SKIP_CODE skips method bodies, because only class-level annotations are read.
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                                      String[] interfaces) {
                        // Internal names use '/', so they are converted to the dotted form that
                        // Class.forName expects.
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        // Reads @Mod's value as the mod id. A later class with the same id
                        // replaces the earlier entry.
                        if (MOD.equals(descriptor)) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    if ("value".equals(key)) {
                                        mods.put((String) value, name);
                                    }
                                }
                            };
                        }
                        if (SUBSCRIBER.equals(descriptor)) {
                            // One-element arrays let the anonymous visitors update these values.
                            // The defaults are an empty modid (any mod) and the FORGE bus.
                            String[] modId = {""};
                            String[] bus = {"FORGE"};
                            List<String> sides = new ArrayList<>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    if ("modid".equals(key)) {
                                        modId[0] = (String) value;
                                    }
                                }

                                @Override
                                public void visitEnum(String key, String descriptor, String value) {
                                    if ("bus".equals(key)) {
                                        bus[0] = value;
                                    }
                                }

                                @Override
                                public AnnotationVisitor visitArray(String key) {
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public void visitEnum(String k, String descriptor, String value) {
                                            sides.add(value);
                                        }
                                    };
                                }

                                @Override
                                public void visitEnd() {
                                    // Recorded only when visitEnd is called, after all of the
                                    // annotation's attributes have been read.
                                    subscribers.add(new Subscriber(name, modId[0], bus[0], sides));
                                }
                            };
                        }
                        // Other annotations are not visited.
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return new Scan(mods, subscribers);
    }
}
