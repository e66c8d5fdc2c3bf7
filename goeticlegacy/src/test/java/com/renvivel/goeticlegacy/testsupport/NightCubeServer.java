package com.renvivel.goeticlegacy.testsupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.GoeticLegacy;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The host's part of a server start for the Night Cube: the recipes are loaded (with the
 * sacrifice definitions that the mod's RecipeManager.apply mixin adds, TestGame.loadRecipes) and
 * ServerAboutToStartEvent is posted; a player joining; and Curios putting a stack into a slot.
 */
public final class NightCubeServer {
    private NightCubeServer() {
    }

    /** A fresh level whose server has loaded its recipes and advancements and posted ServerAboutToStartEvent. */
    public static ServerLevel start() {
        ServerLevel level = TestGame.level();
        TestGame.loadRecipes(level.m_7654_());
        loadAdvancements(level.m_7654_());
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(level.m_7654_()));
        return level;
    }

    /** A player joining the server: TestGame's player, then PlayerLoggedInEvent. */
    public static ServerPlayer join(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The mod's advancements (data/goeticlegacy/advancements/*.json) with their criteria, as the server loads them. */
    public static void loadAdvancements(MinecraftServer server) {
        try {
            Path folder = Path.of(GoeticLegacy.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .resolve("data/goeticlegacy/advancements");
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                    JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    String name = file.getFileName().toString().replaceAll("\\.json$", "");
                    server.m_129889_().add(new Advancement(new ResourceLocation(GoeticLegacy.MODID, name),
                            List.copyOf(json.getAsJsonObject("criteria").keySet())));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * TestGame.equipCurio, then Curios reports the change (CurioChangeEvent, then the item's
     * onEquip). Returns the slot's context.
     */
    public static SlotContext wear(Player player, String slotType, ItemStack stack) {
        TestGame.equipCurio(player, slotType, stack);
        int index = CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                .getStacksHandler(slotType).orElseThrow().getSlots() - 1;
        SlotContext context = new SlotContext(slotType, player, index, false, true);
        MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(player, stack));
        if (stack.m_41720_() instanceof ICurioItem curio) {
            curio.onEquip(context, ItemStack.f_41583_, stack);
        }
        return context;
    }
}
