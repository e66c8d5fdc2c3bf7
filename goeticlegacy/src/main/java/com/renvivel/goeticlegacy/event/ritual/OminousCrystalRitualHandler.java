/*
 * Handles four rituals on a dark altar, selected by recipe id: creating, dyeing, extracting from
 * and cleansing an ominous crystal. Dyeing and extraction span two events. The start handler finds
 * a pedestal within 8 blocks holding the needed item, snapshots it and caches data for that altar;
 * the finish handler then takes that cache to build the result. onPostConsumeIngredients drops
 * snapshots back onto a pedestal that has since been emptied, and interruption discards the
 * caches. Page text uses a colour line followed by key:value lines; parseCrystalConfigFromBook
 * reads it into a CrystalConfig tag and formatConfigToBookText writes one back in the same form.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 处理黑暗祭坛上的不祥水晶仪式（创建、染色、提取、清除）

@Mod.EventBusSubscriber
public class OminousCrystalRitualHandler {

    private static final ResourceLocation DYE_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/ominous_crystal_dye");
    private static final ResourceLocation CREATE_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/ominous_crystal");
    private static final ResourceLocation EXTRACT_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/ominous_crystal_extract");
    private static final ResourceLocation CLEANSE_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/ominous_crystal_cleanse");

    /**
     * Per-altar caches shared between the start, finish, post-consume and interrupt handlers. Each
     * map is an IdentityHashMap, so a different altar object at the same position is a separate
     * key.
     */
    private static final Map<DarkAltarBlockEntity, BookState> BOOK_STATES = new IdentityHashMap<>();
    private static final Map<DarkAltarBlockEntity, CompoundTag> PARSED_CONFIGS = new IdentityHashMap<>();
    private static final Map<DarkAltarBlockEntity, CompoundTag> EXTRACTED_CONFIGS = new IdentityHashMap<>();
    private static final Map<DarkAltarBlockEntity, BookState> CRYSTAL_STATES = new IdentityHashMap<>();

    private OminousCrystalRitualHandler() {}

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!DYE_RECIPE.equals(event.getRecipeId())) return;

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !activation.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        Level level = event.getLevel();
        BlockPos bookPos = findBookAndQuillPedestalPos(level, event.getPos());
        if (bookPos == null) return;

        BlockEntity be = level.m_7702_(bookPos);
        if (!(be instanceof PedestalBlockEntity pedestal)) return;

        ItemStack book = pedestal.itemStackHandler
                .map(h -> h.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (book.m_41619_() || !book.m_150930_(Items.f_42614_)) return;

        // The book snapshot is cached before parsing, so even an unreadable book is still eligible
        // for drop-back.
        BOOK_STATES.put(event.getAltar(), new BookState(book.m_41777_(), bookPos.m_7949_()));

        CompoundTag config = parseCrystalConfigFromBook(book);
        // On a parse failure the player gets the invalid_color message with sample formats, and
        // PARSED_CONFIGS stays empty. onRitualFinished then returns early and leaves the ritual's
        // output as it is.
        if (config == null) {
            event.getPlayer().m_5661_(
                    Component.m_237110_(
                            "message.goeticlegacy.ominous_crystal.invalid_color",
                            "#RRGGBB / 十进制 / #FF4444, #00FF44"
                    ), true
            );
            return;
        }

        PARSED_CONFIGS.put(event.getAltar(), config);
    }

    // 原料消耗后，把记录的书本/水晶副本掉落回已空的基座上方

    public static void onPostConsumeIngredients(DarkAltarBlockEntity altar) {
        // An entry leaves its map only once its drop has actually happened. If the pedestal is
        // unloaded or still occupied, the snapshot stays cached for a later call or until an
        // interruption clears it.
        BookState state = BOOK_STATES.get(altar);
        if (state != null && !state.copy.m_41619_()) {
            dropBackState(altar, state, BOOK_STATES);
        }

        BookState crystalState = CRYSTAL_STATES.get(altar);
        if (crystalState != null && !crystalState.copy.m_41619_()) {
            dropBackState(altar, crystalState, CRYSTAL_STATES);
        }
    }

    /**
     * Any failed check returns without touching the cache, which leaves the entry available for a
     * retry.
     */
    private static void dropBackState(DarkAltarBlockEntity altar, BookState state,
                                       Map<DarkAltarBlockEntity, BookState> cache) {
        Level level = altar.m_58904_();
        if (level == null || level.f_46443_) return;

        if (!level.m_46749_(state.pedestalPos)) return;

        BlockEntity be = level.m_7702_(state.pedestalPos);
        if (!(be instanceof PedestalBlockEntity pedestal)) return;

        ItemStack current = pedestal.itemStackHandler
                .map(h -> h.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);

        if (current.m_41619_()) {
            // The item is dropped at the block's centre, one block up, and it is a copy of the
            // snapshot, so the cached stack itself is never handed out.
            Containers.m_18992_(level,
                    state.pedestalPos.m_123341_() + 0.5,
                    state.pedestalPos.m_123342_() + 1.0,
                    state.pedestalPos.m_123343_() + 0.5,
                    state.copy.m_41777_());
            cache.remove(altar);
        }
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        // Dye finish: remove() reads and discards the cached config in one step, so a parsed
        // config applies to only one finish. The output becomes a copy of the activation crystal
        // with CrystalConfig set to the parsed tag.
        if (!DYE_RECIPE.equals(event.getRecipeId())) return;

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !activation.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        CompoundTag config = PARSED_CONFIGS.remove(event.getAltar());
        if (config == null) return;

        ItemStack result = activation.m_41777_();
        result.m_41784_().m_128365_("CrystalConfig", config);
        event.setResult(result);
    }

    @SubscribeEvent
    public static void onCreateCrystal(RitualFinishedEvent event) {
        // Hands the ritual's own output back as the result once it passes the ominous-crystal
        // check.
        if (!CREATE_RECIPE.equals(event.getRecipeId())) return;

        ItemStack result = event.getItemStack();
        if (result.m_41619_() || !result.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        event.setResult(result);
    }

    @SubscribeEvent
    public static void onCleanse(RitualFinishedEvent event) {
        // Cleanse: passes the seven Ominous* stat keys to m_128473_ on the output's tag.
        // CrystalConfig and any other keys are not named here.
        if (!CLEANSE_RECIPE.equals(event.getRecipeId())) return;

        ItemStack result = event.getItemStack();
        if (result.m_41619_() || !result.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        CompoundTag tag = result.m_41783_();
        if (tag != null) {
            tag.m_128473_("OminousDamageOp");
            tag.m_128473_("OminousDamageAmount");
            tag.m_128473_("OminousSpeedOp");
            tag.m_128473_("OminousSpeedAmount");
            tag.m_128473_("OminousMagicDamage");
            tag.m_128473_("OminousPotency");
            tag.m_128473_("OminousDurabilityPenaltyPercent");
            if (tag.m_128456_()) result.m_41751_(null);
        }

        event.setResult(result);
    }

    @SubscribeEvent
    public static void onExtractStarted(RitualStartedEvent event) {
        // Extract start: the activation must be the book item, and the crystal is looked up on a
        // nearby pedestal.
        if (!EXTRACT_RECIPE.equals(event.getRecipeId())) return;

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !activation.m_150930_(Items.f_42614_)) return;

        Level level = event.getLevel();
        BlockPos crystalPos = findCrystalPedestalPos(level, event.getPos());
        if (crystalPos == null) return;

        BlockEntity be = level.m_7702_(crystalPos);
        if (!(be instanceof PedestalBlockEntity pedestal)) return;

        ItemStack crystal = pedestal.itemStackHandler
                .map(h -> h.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (crystal.m_41619_() || !crystal.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        // ensureDefaultTag runs on the live pedestal stack before it is read. EXTRACTED_CONFIGS is
        // filled only when CrystalConfig is a compound (NBT type 10), but the crystal snapshot is
        // cached either way.
        OminousCrystalItem.ensureDefaultTag(crystal);
        CompoundTag tag = crystal.m_41783_();
        if (tag != null && tag.m_128425_("CrystalConfig", 10)) {
            EXTRACTED_CONFIGS.put(event.getAltar(),
                    tag.m_128469_("CrystalConfig").m_6426_());
        }
        CRYSTAL_STATES.put(event.getAltar(),
                new BookState(crystal.m_41777_(), crystalPos.m_7949_()));
    }

    @SubscribeEvent
    public static void onExtractFinished(RitualFinishedEvent event) {
        // Extract finish: removing the crystal's snapshot here means no later drop-back returns
        // the crystal. When nothing was extracted, the method returns first and the snapshot stays
        // cached.
        if (!EXTRACT_RECIPE.equals(event.getRecipeId())) return;

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !activation.m_150930_(Items.f_42614_)) return;

        CompoundTag config = EXTRACTED_CONFIGS.remove(event.getAltar());
        if (config == null) return;

        CRYSTAL_STATES.remove(event.getAltar());

        // The single page is built by formatConfigToBookText in the same layout that
        // parseCrystalConfigFromBook accepts, so an extracted book can be fed straight into a dye
        // ritual.
        String pageText = formatConfigToBookText(config);

        ItemStack result = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        // The page is stored as plain text, as a writable book expects, which
        // parseCrystalConfigFromBook reads directly.
        pages.add(StringTag.m_129297_(pageText));
        result.m_41784_().m_128365_("pages", pages);

        event.setResult(result);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (DYE_RECIPE.equals(event.getRecipeId())) {
            BOOK_STATES.remove(event.getAltar());
            PARSED_CONFIGS.remove(event.getAltar());
        }

        if (EXTRACT_RECIPE.equals(event.getRecipeId())) {
            EXTRACTED_CONFIGS.remove(event.getAltar());
            CRYSTAL_STATES.remove(event.getAltar());
        }
    }

    @Nullable
    private static BlockPos findCrystalPedestalPos(Level level, BlockPos altarPos) {
        int range = 8;
        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-range, -range, -range),
                altarPos.m_7918_(range, range, range))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity && !(be instanceof DarkAltarBlockEntity)) {
                PedestalBlockEntity pedestal = (PedestalBlockEntity) be;
                ItemStack stack = pedestal.itemStackHandler
                        .map(h -> h.getStackInSlot(0))
                        .orElse(ItemStack.f_41583_);
                if (!stack.m_41619_() && stack.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) {
                    return pos.m_7949_();
                }
            }
        }
        return null;
    }

    /**
     * Writes the config back as page text. Colours [0xFF4444, 0x00FF44] with the parse defaults
     * produce "#FF4444, #00FF44", then alpha:0.6, rotate:cw, speed:1.0, rays:8, pulse:0.15 and
     * blend:radial, each on its own line. NBT type checks 11, 5 and 3 mean int array, float and
     * int.
     */
    private static String formatConfigToBookText(CompoundTag config) {
        StringBuilder sb = new StringBuilder();
        if (config.m_128425_("colors", 11)) {
            int[] colors = config.m_128465_("colors");
            for (int i = 0; i < colors.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(String.format("#%06X", colors[i] & 0xFFFFFF));
            }
        }
        sb.append("\n");
        if (config.m_128425_("alpha", 5)) {
            sb.append("alpha:").append(config.m_128457_("alpha")).append("\n");
        }
        if (config.m_128425_("rotationDirection", 3)) {
            // Any direction other than 1 is written as ccw; likewise, any gradientType other than
            // 0 is written as angular.
            sb.append("rotate:").append(config.m_128451_("rotationDirection") == 1 ? "cw" : "ccw").append("\n");
        }
        if (config.m_128425_("rotationSpeed", 5)) {
            sb.append("speed:").append(config.m_128457_("rotationSpeed")).append("\n");
        }
        if (config.m_128425_("rayCount", 3)) {
            sb.append("rays:").append(config.m_128451_("rayCount")).append("\n");
        }
        if (config.m_128425_("pulseAmplitude", 5)) {
            sb.append("pulse:").append(config.m_128457_("pulseAmplitude")).append("\n");
        }
        if (config.m_128425_("gradientType", 3)) {
            sb.append("blend:").append(config.m_128451_("gradientType") == 0 ? "radial" : "angular").append("\n");
        }
        // Trailing newlines are stripped, so a config holding only colours yields just the colour
        // line.
        String result = sb.toString();
        while (result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        return result;
    }

    @Nullable
    private static BlockPos findBookAndQuillPedestalPos(Level level, BlockPos altarPos) {
        int range = 8;
        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-range, -range, -range),
                altarPos.m_7918_(range, range, range))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity && !(be instanceof DarkAltarBlockEntity)) {
                PedestalBlockEntity pedestal = (PedestalBlockEntity) be;
                ItemStack stack = pedestal.itemStackHandler
                        .map(h -> h.getStackInSlot(0))
                        .orElse(ItemStack.f_41583_);
                if (!stack.m_41619_() && stack.m_150930_(Items.f_42614_)) {
                    return pos.m_7949_();
                }
            }
        }
        return null;
    }

    @Nullable
    private static CompoundTag parseCrystalConfigFromBook(ItemStack book) {
        CompoundTag tag = book.m_41783_();
        if (tag == null) return null;

        ListTag pages = tag.m_128437_("pages", 8);
        if (pages.isEmpty()) return null;

        String raw = pages.m_128778_(0);
        String text = raw;
        // A page written as a JSON text component is unwrapped to its "text" field. If the JSON
        // does not parse, the raw string is used.
        if (text.startsWith("{")) {
            try {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                if (json.has("text")) {
                    text = json.get("text").getAsString();
                }
            } catch (Exception ignored) {}
        }

        // CRLF and lone CR are normalised to LF first, so pages with any line-ending style split
        // the same way.
        String[] lines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n");
        if (lines.length == 0) return null;

        List<Integer> colors = parseColors(lines[0].trim());
        if (colors == null || colors.isEmpty()) {
            return null;
        }

        // These defaults apply to every key the page leaves out, and they match what
        // formatConfigToBookText would print for a fresh config.
        float alpha = 0.6f;
        int rotationDirection = 1;
        float rotationSpeed = 1.0f;
        int rayCount = 8;
        float pulseAmplitude = 0.15f;
        int gradientType = 0;

        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim().toLowerCase();
            // Lines are lowercased before matching, and blank lines or lines starting with // or #
            // are skipped as comments.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;

            // Only the first colon splits, so "speed:1:2" yields the value "1:2", which then fails
            // Float.parseFloat. Keys that no case below handles leave valid true and are ignored.
            String[] parts = line.split(":", 2);
            if (parts.length != 2) continue;

            String key = parts[0].trim();
            String val = parts[1].trim();

            boolean valid = true;

            switch (key) {
                case "alpha" -> {
                    try {
                        alpha = Float.parseFloat(val);
                        // Alpha is clamped rather than rejected: "alpha:1.5" becomes 1.0 and
                        // "alpha:-2" becomes 0.
                        alpha = Math.max(0, Math.min(1, alpha));
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                case "rotate" -> {
                    if (val.equals("cw") || val.equals("ccw")) {
                        rotationDirection = val.equals("ccw") ? -1 : 1;
                    } else {
                        valid = false;
                    }
                }
                case "speed" -> {
                    try {
                        rotationSpeed = Float.parseFloat(val);
                        // Speed below 0.1 voids the whole parse; there is no upper bound.
                        if (rotationSpeed < 0.1f) valid = false;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                case "rays" -> {
                    try {
                        int r = Integer.parseInt(val);
                        // Ray counts from 2 to 64 inclusive are accepted; "rays:1" or "rays:65"
                        // voids the parse.
                        if (r >= 2 && r <= 64) {
                            rayCount = r;
                        } else {
                            valid = false;
                        }
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                case "pulse" -> {
                    try {
                        pulseAmplitude = Float.parseFloat(val);
                        if (pulseAmplitude < 0 || pulseAmplitude > 1) valid = false;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                }
                case "blend" -> {
                    if (val.equals("radial") || val.equals("angular")) {
                        gradientType = val.equals("angular") ? 1 : 0;
                    } else {
                        valid = false;
                    }
                }
            }

            // A single bad value makes the whole page invalid, even if later lines are fine.
            if (!valid) return null;
        }

        CompoundTag config = new CompoundTag();
        config.m_128385_("colors", colors.stream().mapToInt(Integer::intValue).toArray());
        config.m_128350_("alpha", alpha);
        config.m_128405_("rotationDirection", rotationDirection);
        config.m_128350_("rotationSpeed", rotationSpeed);
        config.m_128405_("rayCount", rayCount);
        config.m_128350_("pulseAmplitude", pulseAmplitude);
        config.m_128405_("gradientType", gradientType);
        return config;
    }

    @Nullable
    private static List<Integer> parseColors(String line) {
        // Splits on either the ASCII comma or the full-width comma. Empty segments are skipped, so
        // "#FF0000,,#00FF00" gives two colours, while one bad segment voids the whole line.
        String[] parts = line.split("[，,]");
        List<Integer> colors = new ArrayList<>();
        for (String part : parts) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            int color = parseSingleColor(s);
            if (color == -1) return null;
            colors.add(color);
        }
        return colors.isEmpty() ? null : colors;
    }

    /**
     * Returns -1 as a failure marker. Every valid result lies in 0..0xFFFFFF, so the two never
     * collide.
     */
    private static int parseSingleColor(String s) {
        if (s.isEmpty()) return -1;

        if (s.startsWith("#")) {
            String hex = s.substring(1).trim();
            // With a leading #, six to eight hex digits are allowed, but only the first six are
            // kept: "#FF000080" gives 0xFF0000.
            if (hex.length() < 6) return -1;
            if (hex.length() > 8) return -1;
            if (!hex.matches("[0-9a-fA-F]+")) return -1;
            try {
                long val = Long.parseLong(hex.substring(0, 6), 16);
                return (int) (val & 0xFFFFFF);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String candidate = s.trim();
        // A bare six-character hex string is tried before decimal, so "123456" becomes 0x123456,
        // not decimal 123456.
        if (candidate.matches("[0-9a-fA-F]{6}")) {
            try {
                long val = Long.parseLong(candidate, 16);
                return (int) (val & 0xFFFFFF);
            } catch (NumberFormatException ignored) {}
        }

        // Decimal form must lie between 0 and 16777215: "16711680" gives 0xFF0000. A value too
        // large for a long throws and also returns -1.
        if (candidate.matches("[0-9]+")) {
            long val;
            try {
                val = Long.parseLong(candidate);
                if (val < 0 || val > 16777215L) return -1;
            } catch (NumberFormatException e) {
                return -1;
            }
            return (int) val;
        }

        return -1;
    }

    /**
     * Snapshot used for both the book and the crystal: a copy of the stack plus the pedestal it
     * came from, which is where dropBackState puts it back.
     */
    private static class BookState {
        final ItemStack copy;
        final BlockPos pedestalPos;

        BookState(ItemStack copy, BlockPos pedestalPos) {
            this.copy = copy;
            this.pedestalPos = pedestalPos;
        }
    }
}
