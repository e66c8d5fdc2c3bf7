/*
 * Client-side wiring for the trial tool. It opens the trial menu or radial screen from an item. It
 * sends server trial packets either to whichever trial screen is open or to
 * TrialWorldOverlayRenderer, and it passes ticks, world and HUD rendering, interaction and scroll
 * input on to that renderer. While a TrialRadialScreen is open, it reads six movement mappings
 * straight from the GLFW window so the player can still move, and it hides the crosshair. Loot
 * table names from the latest catalog packet stay cached in a static immutable list until logout.
 */
package com.renvivel.goeticlegacy.client.gui.trial;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.trial.TrialTool;
import com.renvivel.goeticlegacy.network.trial.TrialCatalogEvent;
import com.renvivel.goeticlegacy.network.trial.TrialPortalCueEvent;
import com.renvivel.goeticlegacy.network.trial.TrialPreviewEvent;
import com.renvivel.goeticlegacy.network.trial.TrialViewEvent;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid="goeticlegacy",value=Dist.CLIENT)
public final class TrialClientEvents{
    /**
     * Empty until the first TrialCatalogEvent arrives and again after logout, so callers of
     * lootTables() must handle an empty list.
     */
    private static List<String>cachedLootTables=List.of();
    private TrialClientEvents(){}

    public static List<String>lootTables(){return cachedLootTables;}

    /**
     * Returns false and opens nothing when f_91074_ is null or TrialTool.allowed rejects it. The
     * hand is MAIN_HAND only when stack is the very object that m_21205_() returns (reference ==,
     * not an item match); any other stack, including an equal copy, is treated as OFF_HAND.
     */
    public static boolean menu(Minecraft minecraft,ItemStack stack){
        if(minecraft.f_91074_==null||!TrialTool.allowed(minecraft.f_91074_))return false;
        InteractionHand hand=minecraft.f_91074_.m_21205_()==stack?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND;
        minecraft.m_91152_(new TrialScreen(hand));
        return true;
    }

    /**
     * Uses the same gate and hand choice as menu, but opens TrialRadialScreen instead.
     */
    public static boolean radial(Minecraft minecraft,ItemStack stack){
        if(minecraft.f_91074_==null||!TrialTool.allowed(minecraft.f_91074_))return false;
        minecraft.m_91152_(new TrialRadialScreen(minecraft.f_91074_.m_21205_()==stack?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event){
        Minecraft minecraft=Minecraft.m_91087_();
        // At START, while the radial screen is up, mapping down-states are rewritten from the
        // physical key state before the tick consumes them; at END the overlay renderer advances
        // its own state.
        if(event.phase==TickEvent.Phase.START&&minecraft.f_91080_ instanceof TrialRadialScreen)refreshMovementMappings(minecraft.f_91066_);
        if(event.phase==TickEvent.Phase.END)TrialWorldOverlayRenderer.clientTick(minecraft);
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event){
        Minecraft minecraft=Minecraft.m_91087_();
        // Rewrites input only for the local player and only while TrialRadialScreen is current;
        // otherwise the normal input is left untouched.
        if(!(minecraft.f_91080_ instanceof TrialRadialScreen)||minecraft.f_91074_!=event.getEntity())return;
        Options options=minecraft.f_91066_;Input input=event.getInput();
        input.f_108568_=physical(options.f_92085_);input.f_108569_=physical(options.f_92087_);
        input.f_108570_=physical(options.f_92086_);input.f_108571_=physical(options.f_92088_);
        input.f_108572_=physical(options.f_92089_);input.f_108573_=physical(options.f_92090_);
        // Each axis is +1 when only the first key of its pair is down, -1 when only the second is
        // down, and 0 when both or neither are, e.g. f_92085_ and f_92087_ both held gives 0.
        input.f_108567_=input.f_108568_==input.f_108569_?0:input.f_108568_?1:-1;
        input.f_108566_=input.f_108570_==input.f_108571_?0:input.f_108570_?1:-1;
        // When m_108635_() holds, both axes are scaled to 30%, e.g. 1 becomes 0.3 and -1 becomes
        // -0.3.
        if(minecraft.f_91074_.m_108635_()){input.f_108567_*=0.3F;input.f_108566_*=0.3F;}
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiOverlayEvent.Pre event){
        if(Minecraft.m_91087_().f_91080_ instanceof TrialRadialScreen&&event.getOverlay()==VanillaGuiOverlay.CROSSHAIR.type())event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post event){
        // Draws the trial HUD right after the hotbar overlay, sized from the window's m_85445_ and
        // m_85446_ values.
        if(event.getOverlay()==VanillaGuiOverlay.HOTBAR.type())
            TrialWorldOverlayRenderer.renderHud(event.getGuiGraphics(),event.getWindow().m_85445_(),event.getWindow().m_85446_());
    }

    @SubscribeEvent public static void worldRender(RenderLevelStageEvent event){TrialWorldOverlayRenderer.renderWorld(event);}
    @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered event){TrialWorldOverlayRenderer.onInteraction(event);}
    @SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent event){TrialWorldOverlayRenderer.onMouseScroll(event);}
    /**
     * Drops the cached loot tables and the overlay state so nothing carries over into the next
     * connection.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event){cachedLootTables=List.of();TrialWorldOverlayRenderer.clear();}

    /**
     * Sets seven mappings (the six movement ones plus f_92091_) to their physical state; this is
     * package-private and is also called from tick.
     */
    static void refreshMovementMappings(Options options){
        for(KeyMapping key:new KeyMapping[]{options.f_92085_,options.f_92087_,options.f_92086_,options.f_92088_,options.f_92089_,options.f_92090_,options.f_92091_})
            key.m_7249_(physical(key));
    }

    private static boolean physical(KeyMapping key){
        Minecraft minecraft=Minecraft.m_91087_();
        // Reports not pressed when m_91302_() is false, key is null or m_90862_() is true.
        // Otherwise it polls the bound key or mouse button on the GLFW window directly rather than
        // reading the mapping's own down state; any other key type reads as not pressed.
        if(!minecraft.m_91302_()||key==null||key.m_90862_())return false;
        long window=minecraft.m_91268_().m_85439_();
        return switch(key.getKey().m_84868_()){
            case KEYSYM->InputConstants.m_84830_(window,key.getKey().m_84873_());
            case MOUSE->GLFW.glfwGetMouseButton(window,key.getKey().m_84873_())==GLFW.GLFW_PRESS;
            default->false;
        };
    }

    @SubscribeEvent
    public static void view(TrialViewEvent event){
        // Replies with action "set_box" go to the world overlay whatever screen is open. Every
        // other view is handed to the first matching trial screen and is dropped when none of the
        // four kinds is open.
        if("set_box".equals(event.view.action())){
            TrialWorldOverlayRenderer.onBoxReply(event.view);
            return;
        }
        Screen current=Minecraft.m_91087_().f_91080_;
        if(current instanceof TrialScreen screen)screen.receive(event.view);
        else if(current instanceof TrialScreen.Confirmation confirmation)confirmation.receive(event.view);
        else if(current instanceof TrialRegistryScreen picker)picker.receive(event.view);
        else if(current instanceof TrialLocationsScreen locPicker)locPicker.receive(event.view);
    }

    /**
     * Stores an immutable copy, so later changes to the event's list don't show here; List.copyOf
     * throws if the list holds a null element.
     */
    @SubscribeEvent
    public static void catalog(TrialCatalogEvent event){cachedLootTables=List.copyOf(event.lootTables);}
    @SubscribeEvent
    public static void preview(TrialPreviewEvent event){TrialWorldOverlayRenderer.onPreview(event);}

    /** 按服务器发来的 identity 在客户端播放传送门表现。纯表现，失败不影响逻辑。 */
    @SubscribeEvent
    public static void portalCue(TrialPortalCueEvent event){
        // Nothing is shown when f_91073_ is null. Lifetime is raised to at least 40 ticks, e.g. a
        // cue asking for 10 plays for 40.
        Minecraft minecraft=Minecraft.m_91087_();
        if(minecraft.f_91073_==null)return;
        try{
            PortalVisuals.openStructured(minecraft.f_91073_,new Vec3(event.x,event.y,event.z),event.yawRadians,event.identity,Math.max(40,event.lifetimeTicks));
        }catch(RuntimeException ignored){
        }
    }
}
