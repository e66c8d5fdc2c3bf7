// Stand-in for net.minecraft.client.Minecraft (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL15;
import org.lwjgl.egl.EXTDeviceEnumeration;
import org.lwjgl.egl.EXTPlatformDevice;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

/**
 * The one client instance. Everything starts null or neutral and is set by the host (start, then
 * the level, player, screen ...); where the mod reads a field under its SRG name and its readable
 * name, both fields are there and the host sets both (setScreen keeps the screen pair in step).
 * Tasks given to execute from another thread wait in a queue until the host calls runAllTasks.
 */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    public static final boolean ON_OSX = f_91002_;
    private static final Minecraft INSTANCE = new Minecraft();

    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final ChatListener chatListener = new ChatListener(this);

    public LevelRenderer f_91060_;
    public ParticleEngine f_91061_;
    public ParticleEngine particleEngine;
    public Font f_91062_;
    public Font font;
    public GameRenderer f_91063_;
    public GameRenderer gameRenderer;
    public Gui f_91065_;
    public Options f_91066_;
    public Options options;
    public MouseHandler f_91067_;
    public KeyboardHandler f_91068_;
    public File f_91069_;
    public MultiPlayerGameMode f_91072_;
    public MultiPlayerGameMode gameMode;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public Entity f_91076_;
    public HitResult f_91077_;
    public Screen f_91080_;
    public Screen screen;

    public Window window;
    public TextureManager textureManager;
    public ResourceManager resourceManager;
    public SoundManager soundManager = new SoundManager();
    public MusicManager musicManager;
    public RenderTarget mainRenderTarget;
    public RenderBuffers renderBuffers;
    public EntityModelSet entityModels;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public EntityRenderDispatcher entityRenderDispatcher;
    public ItemRenderer itemRenderer;
    public BlockRenderDispatcher blockRenderer;
    public ModelManager modelManager;
    public ItemColors itemColors;
    public BlockColors blockColors;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    public Overlay overlay;
    public Entity cameraEntity;
    public boolean paused;
    public boolean windowActive;
    public InputType lastInputType = InputType.NONE;
    public float partialTick;
    public float deltaFrameTime;
    public boolean running = true;
    private int rightClickDelay;

    /**
     * Host: what the game sets up when it starts, before mods load: its content bootstrapped (its main's first
     * step), the game dir, options, an
     * 854x480 window whose OpenGL context is current on this (the render) thread, the mouse and
     * keyboard handlers, the texture manager, a font, the main render target at the window's size,
     * the particle engine, the game renderer with its view (the options' render distance in
     * blocks, the default field of view, the window's size), the music manager, the render buffers,
     * the level renderer, Forge's HUD, the model set and manager, and the item, block, entity and block
     * entity renderers.
     */
    public void start(File gameDirectory) {
        net.minecraft.server.Bootstrap.bootStrap();
        this.f_91069_ = gameDirectory;
        this.options = this.f_91066_ = new Options();
        this.window = new Window(openGlfwWindow(854, 480), 854, 480);
        openGlContext(window.m_85441_(), window.m_85442_());
        this.f_91067_ = new MouseHandler();
        this.f_91068_ = new KeyboardHandler();
        this.textureManager = new TextureManager();
        FontSet glyphs = new FontSet();
        this.font = this.f_91062_ = new Font(id -> glyphs, false);
        this.mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, ON_OSX);
        this.particleEngine = this.f_91061_ = new ParticleEngine(level);
        this.gameRenderer = this.f_91063_ = new GameRenderer();
        gameRenderer.setView(options.m_193772_() * 16, 70.0D, window.m_85441_(), window.m_85442_());
        this.musicManager = new MusicManager();
        this.renderBuffers = new RenderBuffers();
        this.f_91060_ = new LevelRenderer();
        this.f_91065_ = new ForgeGui();
        this.entityModels = new EntityModelSet();
        this.modelManager = new ModelManager();
        this.itemRenderer = new ItemRenderer(modelManager);
        this.blockRenderer = new BlockRenderDispatcher(modelManager);
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    }

    /**
     * The game window as GLFW knows it, here on GLFW's own windowless (null) platform, as there is no
     * display: an invisible window of that size, without a context of its own, whose key and mouse
     * state GLFW answers (nothing is held).
     */
    private static long openGlfwWindow(int width, int height) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW could not open the game window");
        }
        return window;
    }

    /**
     * The OpenGL context the game window gives the render thread, here without a window: an EGL
     * context (core profile 3.2, as the game asks for) on the first EGL device, made current with
     * an off-screen surface of the window's framebuffer size.
     */
    private static void openGlContext(int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer devices = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            if (!EXTDeviceEnumeration.eglQueryDevicesEXT(devices, count) || count.get(0) == 0) {
                throw new IllegalStateException("no EGL device for the client's OpenGL context");
            }
            long display = EGL15.eglGetPlatformDisplay(EXTPlatformDevice.EGL_PLATFORM_DEVICE_EXT, devices.get(0),
                    stack.pointers(EGL15.EGL_NONE));
            PointerBuffer config = stack.mallocPointer(1);
            if (!EGL15.eglInitialize(display, stack.mallocInt(1), stack.mallocInt(1))
                    || !EGL15.eglBindAPI(EGL15.EGL_OPENGL_API)
                    || !EGL15.eglChooseConfig(display, stack.ints(EGL15.EGL_RENDERABLE_TYPE, EGL15.EGL_OPENGL_BIT,
                    EGL15.EGL_SURFACE_TYPE, EGL15.EGL_PBUFFER_BIT, EGL15.EGL_NONE), config, count) || count.get(0) == 0) {
                throw new IllegalStateException("EGL error 0x" + Integer.toHexString(EGL15.eglGetError()));
            }
            long surface = EGL15.eglCreatePbufferSurface(display, config.get(0),
                    stack.ints(EGL15.EGL_WIDTH, width, EGL15.EGL_HEIGHT, height, EGL15.EGL_NONE));
            long context = EGL15.eglCreateContext(display, config.get(0), EGL15.EGL_NO_CONTEXT, stack.ints(
                    EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 2,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL15.EGL_NONE));
            if (surface == EGL15.EGL_NO_SURFACE || context == EGL15.EGL_NO_CONTEXT
                    || !EGL15.eglMakeCurrent(display, surface, surface, context)) {
                throw new IllegalStateException("EGL error 0x" + Integer.toHexString(EGL15.eglGetError()));
            }
        }
        GL.createCapabilities();
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public static boolean m_91085_() {
        Minecraft minecraft = INSTANCE;
        return minecraft.f_91066_ != null && minecraft.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == clientThread;
    }

    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * Host: one client tick as the game runs it: ClientTickEvent START; what the crosshair is on (the game
     * renderer's pick); with a level and unless paused,
     * the game mode's tick; the open screen's tick; with a level and unless paused, the perspective, inventory, attack, use and pick
     * keys (with no screen or overlay open) and the level's entities; the sound manager; then, with a level and unless paused, the level's tick (its clock) and
     * the particles; ClientTickEvent END.
     */
    public void m_91398_() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        gameRenderer.m_109087_(1.0F);
        if (f_91073_ != null && !paused) {
            f_91072_.m_105287_();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91073_ != null && !paused) {
            if (f_91080_ == null && overlay == null) {
                handleKeybinds();
            }
            f_91073_.m_104804_();
        }
        soundManager.tick();
        if (f_91073_ != null && !paused) {
            f_91073_.m_104726_(() -> true);
            f_91061_.m_107388_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Host: one frame of the game's loop at the partial tick (the frame part of its runTick): Forge's
     * RenderTickEvent START, the game renderer's frame, RenderTickEvent END.
     */
    public void renderFrame(float partialTick) {
        this.partialTick = partialTick;
        mainRenderTarget.m_83947_(true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        gameRenderer.m_109093_(partialTick, System.nanoTime(), true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    /**
     * The keys, with no screen open: each click of the perspective key moves the camera type to the next; each
     * click of the inventory key opens the player's inventory screen. Then the attack, use and pick keys: while
     * the player uses an item, the use key up
     * releases it (the game mode's release) and the keys' clicks are dropped; otherwise each click acts (the
     * pick key's posts its event only, the block is not picked). A held use key uses again once 4 ticks have
     * passed since the last use, and the attack key held goes on with the attack unless a click broke its
     * block at once.
     */
    private void handleKeybinds() {
        while (f_91066_.f_92103_.m_90859_()) {
            f_91066_.m_92157_(f_91066_.m_92176_().next());
        }
        while (f_91066_.f_92092_.m_90859_()) {
            m_91152_(new InventoryScreen(f_91074_));
        }
        boolean attacked = false;
        if (f_91074_.m_6117_()) {
            if (!f_91066_.f_92095_.m_90857_()) {
                f_91072_.m_105277_(f_91074_);
            }
            while (f_91066_.f_92096_.m_90859_() || f_91066_.f_92095_.m_90859_() || f_91066_.f_92097_.m_90859_()) {
            }
        } else {
            while (f_91066_.f_92096_.m_90859_()) {
                attacked |= startAttack();
            }
            while (f_91066_.f_92095_.m_90859_()) {
                startUseItem();
            }
            while (f_91066_.f_92097_.m_90859_()) {
                interactionKey(2, f_91066_.f_92097_, InteractionHand.MAIN_HAND);
            }
        }
        if (f_91066_.f_92095_.m_90857_() && rightClickDelay == 0 && !f_91074_.m_6117_()) {
            startUseItem();
        }
        continueAttack(!attacked && f_91066_.f_92096_.m_90857_());
    }

    /**
     * The attack key held, unless the player uses an item: at a block (not air), after Forge's
     * InteractionKeyMappingTriggered (cancelled: only the swing, if the event asks for it), the game mode goes
     * on breaking it and the hand swings; let go, or at no block, the dig under way stops.
     */
    private void continueAttack(boolean held) {
        if (f_91074_.m_6117_()) {
            return;
        }
        if (held && f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
            if (!f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
                InputEvent.InteractionKeyMappingTriggered event = interactionKey(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
                if (!event.isCanceled() && f_91072_.m_105283_(hit.m_82425_(), hit.m_82434_()) && event.shouldSwingHand()) {
                    f_91074_.m_6674_(InteractionHand.MAIN_HAND);
                }
            }
        } else {
            f_91072_.m_105276_();
        }
    }

    /** Forge's InteractionKeyMappingTriggered for the key's action with the hand; cancelled, the hand swings if the event says so. */
    private InputEvent.InteractionKeyMappingTriggered interactionKey(int button, KeyMapping key, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button, key, hand);
        if (MinecraftForge.EVENT_BUS.post(event) && event.shouldSwingHand()) {
            f_91074_.m_6674_(hand);
        }
        return event;
    }

    /**
     * The attack key's click, by what the crosshair is on: an entity is attacked, a block (not air) starts
     * to break, nothing (or air) resets the attack strength and posts Forge's LeftClickEmpty; the hand swings.
     * True only when the click broke its block at once.
     */
    private boolean startAttack() {
        InputEvent.InteractionKeyMappingTriggered event = interactionKey(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (event.isCanceled()) {
            return false;
        }
        boolean broke = false;
        if (f_91077_ instanceof EntityHitResult hit) {
            f_91072_.m_105223_(f_91074_, hit.m_82443_());
        } else if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                && !f_91073_.m_8055_(hit.m_82425_()).m_60795_()) {
            f_91072_.m_105269_(hit.m_82425_(), hit.m_82434_());
            broke = f_91073_.m_8055_(hit.m_82425_()).m_60795_();
        } else {
            f_91074_.m_36334_();
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(f_91074_));
        }
        if (event.shouldSwingHand()) {
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        return broke;
    }

    /**
     * The use key's click, for the main hand and then the off hand until one acts: at an entity the game
     * mode's use at the point, else its plain use of the entity; at a block the game mode's use on it; else
     * (or when that passes) the held item's use. An action that consumes the click swings the hand when its
     * result says so, and a failed use on a block ends the click.
     */
    private void startUseItem() {
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = interactionKey(1, f_91066_.f_92095_, hand);
            if (event.isCanceled()) {
                return;
            }
            if (f_91077_ instanceof EntityHitResult hit) {
                InteractionResult result = f_91072_.m_105230_(f_91074_, hit.m_82443_(), hit, hand);
                if (!result.m_19077_()) {
                    result = f_91072_.m_105226_(f_91074_, hit.m_82443_(), hand);
                }
                if (consumed(result, event, hand)) {
                    return;
                }
            } else if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
                InteractionResult result = f_91072_.m_233732_(f_91074_, hand, hit);
                if (consumed(result, event, hand) || result == InteractionResult.FAIL) {
                    return;
                }
            }
            if (!f_91074_.m_21120_(hand).m_41619_() && consumed(f_91072_.m_233721_(f_91074_, hand), event, hand)) {
                return;
            }
        }
    }

    /** Whether the action's result consumed the click; the hand swings when the result says so, unless the event stops it. */
    private boolean consumed(InteractionResult result, InputEvent.InteractionKeyMappingTriggered event, InteractionHand hand) {
        if (result.m_19080_() && event.shouldSwingHand()) {
            f_91074_.m_6674_(hand);
        }
        return result.m_19077_();
    }

    /** Host: the client enters a level (null when it leaves); the particle engine goes to it too. */
    public void setLevel(ClientLevel level) {
        this.level = this.f_91073_ = level;
        particleEngine.setLevel(level);
    }

    /**
     * Host: the client leaves its world (its disconnect, the level cleared): Forge's LoggingOut, LevelEvent.Unload
     * for the client level, then no level, player, camera entity, game mode, connection, boss bars or open screen.
     */
    public void clearLevel() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91072_, f_91074_,
                connection == null ? null : connection.m_104910_()));
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        }
        setLevel(null);
        this.player = this.f_91074_ = null;
        this.cameraEntity = null;
        this.gameMode = this.f_91072_ = null;
        this.connection = null;
        f_91065_.m_93090_().reset();
        m_91152_(null);
    }

    /** Host: the screen shown (null: none); the one before is removed, and opening one lets go of every key mapping. */
    public void m_91152_(Screen next) {
        if (this.f_91080_ != null && this.f_91080_ != next) {
            this.f_91080_.m_7861_();
        }
        this.f_91080_ = next;
        this.screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
        }
        if (next != null && window != null) {
            next.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** Host: the window's size changed: the open screen is resized to the window's GUI-scaled size. */
    public void m_5741_() {
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void setScreen(Screen next) {
        m_91152_(next);
    }

    public Window m_91268_() {
        return window;
    }

    public Window getWindow() {
        return m_91268_();
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public TextureManager getTextureManager() {
        return m_91097_();
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public SoundManager getSoundManager() {
        return m_91106_();
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public RenderTarget getMainRenderTarget() {
        return m_91385_();
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return m_91291_();
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return m_91289_();
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public Overlay m_91265_() {
        return overlay;
    }

    public Overlay getOverlay() {
        return m_91265_();
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public Entity getCameraEntity() {
        return m_91288_();
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean m_91104_() {
        return paused;
    }

    public boolean isPaused() {
        return m_91104_();
    }

    public boolean m_91302_() {
        return windowActive;
    }

    public boolean isWindowActive() {
        return m_91302_();
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public float m_91296_() {
        return partialTick;
    }

    public float getFrameTime() {
        return m_91296_();
    }

    public float getPartialTick() {
        return m_91296_();
    }

    public float m_91297_() {
        return deltaFrameTime;
    }

    /** Glowing outlines are never drawn by this client stand-in, so no entity appears glowing. */
    public boolean m_91314_(Entity entity) {
        return false;
    }

    public CompletableFuture<Void> m_91391_() {
        return CompletableFuture.completedFuture(null);
    }

    public void m_91395_() {
        running = false;
    }
}
