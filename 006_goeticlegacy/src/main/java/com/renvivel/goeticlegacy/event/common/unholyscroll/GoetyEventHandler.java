/*
 * Bridges Goety spell events on the server into this mod: each event passes through handle, which
 * checks the caster, saves a history entry with GoetySpellHelper, and sends start, cast, stop and
 * casting labels to GoetySpellHooks. Two per-player maps keyed by player UUID and spell class name
 * tie events together: onCasting stores the latest charging tick, onCast removes it as the cast
 * duration and sets a mark, and onStop removes that mark to skip writing a second history entry.
 * onStart clears an old mark, and SpellContextTracker is given start and stop calls around each
 * spell. Curio changes and logins push the scroll focus and player data to that player's client.
 */
package com.renvivel.goeticlegacy.event.common.unholyscroll;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.Polarice3.Goety.common.events.spell.CastingMagicEvent;
import com.Polarice3.Goety.common.events.spell.StartMagicEvent;
import com.Polarice3.Goety.common.events.spell.StopMagicEvent;
import com.Polarice3.Goety.common.events.spell.TouchMagicEvent;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.goety.GoetySpellHooks;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellHistoryManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerData;
import com.renvivel.goeticlegacy.utils.goety.GoetySpellHelper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

/**
 * Goety 法术事件处理器。
 * <p>
 * 监听 Goety 的 Start / Casting / Cast / Stop / Touch 事件，
 * 委托给 {@link GoetySpellHooks} 进行分发，
 * 同时维护 NBT 法术历史记录。
 * <p>
 * <b>Cast 与 Stop 去重机制</b>：
 * 在 onCast 中通过 pollLatestCastingTick 取出的蓄力 tick 作为
 * actualCastDuration 保存到 NBT 历史记录中。
 * 部分法术会先触发 onCast 再触发 StopMagicEvent，
 * 而另一些法术只触发 onStop 不触发 onCast。
 * 为避免重复记录，onStop 中会检查 per-player 标记：
 * - onCast 执行时标记该法术已被记录
 * - onStop 检测到标记则跳过（不再重复记录）
 *
 * <h3>事件处理流程：</h3>
 * <pre>
 * StartMagicEvent  → 解析上下文 → NBT历史记录(开始) → GoetySpellHooks.onStart
 * CastingMagicEvent → 缓存蓄力 tick → NBT历史记录(蓄力中) → GoetySpellHooks.onCasting
 * CastMagicEvent   → 解析上下文 → NBT历史记录(释放) → GoetySpellHooks.onCast → 记录法术持续时间标记
 * StopMagicEvent   → onStop清除上下文 → NBT历史记录(停止) → GoetySpellHooks.onStop → 检查onCast标记(若无则记录)
 * TouchMagicEvent  → 解析上下文 → NBT历史记录(触摸)
 * ServerTickEvent  → 清理过期上下文 Tick
 * </pre>
 *
 * @see GoetySpellHooks
 * @see GoetySpellHelper
 * @see SpellContextTracker
 * @see UnholyScrollSpellHistoryManager#recordSpell
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoetyEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** NBT 历史记录最大条数 */
    private static final int MAX_HISTORY = 100;

    /**
     * 记录每个玩家最近一次蓄力事件的 tick，供 onCast 使用。
     * key: 玩家UUID → (key: 法术实例className → 最近一次蓄力事件的 tick)
     */
    private static final Map<UUID, Map<String, Integer>> SPELL_LATEST_CASTING_TICK = new ConcurrentHashMap<>();

    /**
     * 记录每个玩家已在 onCast 中被记录过的法术 className 集合。
     * 用于 onStop 判断是否需要额外记录。
     * key: 玩家UUID → 已被 onCast 记录过的法术 className
     */
    private static final Map<UUID, Set<String>> SPELL_RECORDED_ON_CAST = new ConcurrentHashMap<>();

    /**
     * 玩家 Goety 法术开始。
     */
    @SubscribeEvent
    public static void onStart(StartMagicEvent event) {
        // The null check comes before the log line, because logging calls methods on the spell.
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onStart 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(),
                event.getSpell().getClass().getSimpleName());
        // 解析法术类型，记录到 SpellContextTracker
        if (event.getEntity() instanceof Player player) {
            // This is the only caller here that passes true as the last argument; onCast and
            // onTouch pass false.
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStart(
                    player, event.getSpell().getSpellType(),
                    event.getSpell().getClass().getName(), true);
            // Clears a mark left by an earlier onCast that no onStop consumed. Without this, this
            // cast's own Stop would wrongly be skipped. Only server players carry marks.
            Set<String> recorded = player instanceof ServerPlayer ? SPELL_RECORDED_ON_CAST.get(player.m_20148_()) : null;
            if (recorded != null) {
                recorded.remove(event.getSpell().getClass().getName());
            }
        }
        // 交由统一处理逻辑
        handle("开始", event.getEntity(), event.getSpell());
    }

    /**
     * 玩家释放 Goety 法术。
     */
    @SubscribeEvent
    public static void onCast(CastMagicEvent event) {
        // Same null guard as onStart, placed before the log line that reads the spell.
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onCast 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(),
                event.getSpell().getClass().getSimpleName());

        // Client-side and non-player casters stop here, so they get no context, hook or history.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ISpell spell = event.getSpell();
        // Every instance of the same spell class shares this key in both per-player maps.
        String spellName = spell.getClass().getName();

        // 解析法术类型，记录到 SpellContextTracker
        SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);

        // 立即清理上下文，确保 onStop 事件中不会误判为异步法术
        SpellContextTracker.onSpellStop(player, spellName);

        // handle runs first. Then the cached tick is taken as the duration, the mark is set for
        // onStop, and the history entry is written with that duration.
        handle("释放", player, spell);

        // 获取实际释放时间，写入 NBT 并清理施法时间记录
        int actualCastDuration = pollLatestCastingTick(player, spellName);
        // 标记该法术已被 onCast 记录
        markRecorded(player, spellName);

        // NBT 历史记录（显式传入实际释放时间）
        UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onCast", false, actualCastDuration);
    }

    /**
     * 玩家法术停止施法。
     * <p>
     * 部分法术的触发顺序为 onCast → onStop。
     * 因此如果本法术已在 onCast 中被记录过，则此处跳过，
     * 避免 onStop 再次写入 actualCastDuration=0 的重复条目。
     * <p>
     * 不触发 onCast 的法术，本方法会正常记录。
     */
    @SubscribeEvent
    public static void onStop(StopMagicEvent event) {
        // Same null guard as the other spell events.
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onStop 事件触发 - Entity: {}, Spell: {}",
                event.getEntity().m_7755_().getString(),
                event.getSpell().getClass().getSimpleName());

        // 清理上下文（始终执行）
        if (event.getEntity() instanceof Player player) {
            // Context cleanup runs for any Player, including client-side ones, before the
            // server-only history check below.
            com.renvivel.goeticlegacy.common.spell.SpellContextTracker.onSpellStop(
                    player, event.getSpell().getClass().getName());
        }

        // 始终处理"停止"
        handle("停止", event.getEntity(), event.getSpell());

        // 检查该法术是否已在 onCast 中被记录，若已记录则跳过
        if (event.getEntity() instanceof ServerPlayer player) {
            // History entries come only from server players; handle above already ran for this
            // event.
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();

            // Keyed by spell class; the check consumes the mark, so only the Stop after that onCast
            // is skipped.
            if (wasRecorded(player, spellName)) {
                // Only the history write is skipped; context cleanup and the stop hook have
                // already run.
                LOGGER.debug("[GoetyEventHandler] onStop 跳过（已由onCast记录）- Spell: {}", spellName);
                return;
            }

            // onCast 未记录 → 直接记录（actualCastDuration=0）
            LOGGER.debug("[GoetyEventHandler] onStop 记录法术历史 - Spell: {}", spellName);
                    // Uses the overload without a duration argument.
                    UnholyScrollSpellHistoryManager.recordSpell(player, spell, "onStop", false);
        }
    }

    /**
     * 玩家触摸法术。
     */
    @SubscribeEvent
    public static void onTouch(TouchMagicEvent event) {
        // Unlike the other handlers, a null spell returns here without logging.
        if (event.getSpell() == null) {
            return;
        }
        // 解析法术类型，记录到 SpellContextTracker
        if (event.getEntity() instanceof ServerPlayer player) {
            ISpell spell = event.getSpell();
            String spellName = spell.getClass().getName();
            // Context is started and stopped at once, as in onCast, so nothing is left open for
            // this one-shot event.
            SpellContextTracker.onSpellStart(player, spell.getSpellType(), spellName, false);
            SpellContextTracker.onSpellStop(player, spellName);
        }
        // The touch label matches no case in handle's switch, so it saves history but calls no
        // hook.
        handle("触摸", event.getEntity(), event.getSpell());
        if (event.getEntity() instanceof ServerPlayer player) {
            // Touch events are recorded every time; there is no mark check as in onStop.
            UnholyScrollSpellHistoryManager.recordSpell(player, event.getSpell(), "onTouch", false);
        }
    }

    /**
     * 服务器 Tick 事件。
     * <p>
     * 推进 SpellContextTracker 和 UnholyScrollCastTracker 的 tick。
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick fires in START and END phases; both trackers advance once per tick, on
        // END.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        SpellContextTracker.tick();
        UnholyScrollCastTracker.tick();
    }

    /**
     * Curios 装备栏变化事件。
     * <p>
     * 当死灵书被装备时：
     * <ul>
     *   <li>初始化/迁移玩家数据</li>
     *   <li>同步焦点物品到客户端</li>
     * </ul>
     * 当死灵书被卸装时：
     * <ul>
     *   <li>清空焦点同步（客户端同步空焦点）</li>
     * </ul>
     * </p>
     */
    @SubscribeEvent
    public static void onCurioChange(CurioChangeEvent event) {
        // Curio changes on non-server entities are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();

        // If a scroll replaces another scroll, isScroll is true and the new focus is synced. If
        // neither stack is a scroll, nothing happens.
        boolean wasScroll = from.m_41720_() instanceof UnholyScrollItem;
        boolean isScroll = to.m_41720_() instanceof UnholyScrollItem;

        if (isScroll) {
            // 装备了死灵书
            UnholyScrollPlayerData.initialize(player);
            // Player data is initialized before data is migrated from the equipped scroll.
            UnholyScrollPlayerData.migrateFromScroll(player, to);

            // 立即同步焦点到客户端
            ItemStack focusStack = to.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .map(handler -> handler.getStackInSlot(0))
                    .orElse(ItemStack.f_41583_);
            // Sent only to this player. The focus is slot 0 of the scroll's item handler, or the
            // empty stack when the capability is absent.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollFocus(focusStack, focusStack.m_41786_().getString())
            );
        } else if (wasScroll) {
            // 卸装了死灵书，清除客户端焦点显示
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncScrollFocus(ItemStack.f_41583_, "")
            );
        }
    }

    /**
     * 玩家登录事件。
     * <p>
     * 初始化 Goety 法术历史记录数据，并发送初始同步包。
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server players return at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // 初始化 NBT 数据
        UnholyScrollPlayerData.initialize(player);
        
        LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll data initialized", player.m_7755_().getString());

        // 发送初始同步包
        CompoundTag rootData = UnholyScrollPlayerData.getOrCreateData(player);
        // The player's whole root data tag goes to that player's client in one packet.
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollPlayerData(rootData)
        );
        
        LOGGER.debug("[GoetyEventHandler] Player {} UnholyScroll initial sync sent ({} bytes)",
                player.m_7755_().getString(), rootData.m_263179_());
    }

    /**
     * Goety 法术蓄力事件。
     * <p>
     * 每20 tick记录一次蓄力中的状态，供调试和扩展使用。
     * <p>
     * 同时缓存蓄力 tick，供 onCast 事件作为实际释放时间使用。
     */
    @SubscribeEvent
    public static void onCasting(CastingMagicEvent event) {
        // Same null guard as the other spell events.
        if (event.getSpell() == null) {
            LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Spell 为 null，跳过处理");
            return;
        }
        // 每20 tick记录一次蓄力中的状态
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only ticks that are multiples of 20 are cached and handled. Example: casting events at
        // ticks 20, 40 and 55 leave 40 stored, so an onCast right after tick 55 records a duration
        // of 40, not 55.
        int tick = event.castingTime();
        if (tick % 20 != 0) {
            return;
        }
        LOGGER.debug("[GoetyEventHandler] onCasting 事件触发 - Entity: {}, Spell: {}, Tick: {}",
                player.m_7755_().getString(),
                event.getSpell().getClass().getSimpleName(),
                tick);
        ISpell spell = event.getSpell();
        String spellName = spell.getClass().getName();
        // 缓存当前蓄力 tick，供 onCast 取用
        SPELL_LATEST_CASTING_TICK.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>())
                .put(spellName, tick);
        // The hook receives the tick; the other labels go through the overload that passes 0.
        handle("蓄力中", player, spell, tick);
    }

    /**
     * 标记某法术已在 onCast 中被记录。
     */
    private static void markRecorded(ServerPlayer player, String spellName) {
        // The per-player set is created lazily as a concurrent set, matching the concurrent outer
        // map.
        SPELL_RECORDED_ON_CAST.computeIfAbsent(player.m_20148_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(spellName);
    }

    /**
     * 检查某法术是否已在 onCast 中被记录，并清除该标记。
     */
    private static boolean wasRecorded(ServerPlayer player, String spellName) {
        Set<String> recorded = SPELL_RECORDED_ON_CAST.get(player.m_20148_());
        if (recorded == null) {
            return false;
        }
        // remove returns true only if the mark was present and consumes it, so a mark can skip at
        // most one onStop.
        return recorded.remove(spellName);
    }

    /**
     * 取出该法术最近一次蓄力 tick 并清理。
     *
     * @return 实际释放时间，如果未找到则返回 0
     */
    private static int pollLatestCastingTick(ServerPlayer player, String spellName) {
        // A player with no cached ticks gets 0, the same as onCast arriving without any charging
        // event on a multiple of 20.
        Map<String, Integer> playerTicks = SPELL_LATEST_CASTING_TICK.get(player.m_20148_());
        if (playerTicks == null) {
            return 0;
        }
        // The entry is removed, so a second onCast with no new charging events returns 0.
        Integer tick = playerTicks.remove(spellName);
        return tick != null ? tick : 0;
    }

    // ── 统一处理逻辑 ────────────────────────────────────────────

    private static void handle(String label, Object entity, Object spellObj) {
        handle(label, entity, spellObj, 0);
    }

    /**
     * Entities that are not server players, fail isValidCaster, or whose spell object is not an
     * ISpell get neither history nor hooks.
     */
    private static void handle(String label, Object entity, Object spellObj, int tick) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!GoetySpellHelper.isValidCaster(player)) {
            return;
        }
        if (!(spellObj instanceof ISpell spell)) {
            return;
        }

        // History is saved for every label that passes the guards, including ones the switch then
        // ignores.
        GoetySpellHelper.SpellInfo info = GoetySpellHelper.getSpellInfo(spell, player);

        // 保存历史记录（最多 MAX_HISTORY 条）
        GoetySpellHelper.saveHistory(player, label, info, MAX_HISTORY);

        // 按标签路由到对应的 Hook 方法
        switch (label) {
            case "开始":
                GoetySpellHooks.onStart(player, spell);
                break;
            case "释放":
                GoetySpellHooks.onCast(player, spell);
                break;
            case "停止":
                GoetySpellHooks.onStop(player, spell);
                break;
            case "蓄力中":
                GoetySpellHooks.onCasting(player, spell, tick);
                break;
            // Labels not listed above, such as the touch label, reach this branch and call no
            // hook.
            default:
                break;
        }
    }
}
