/*
 * Turns a menu slot into a sacrifice input. Whenever its content changes and the level check
 * passes, tryConsume asks SacrificeRegistry to evaluate the stack against the menu, and only an
 * accepted, consumable stack loses one item. The slot, player and menu are fixed at construction.
 * The per-instance isProcessing flag guards the write-back inside tryConsume, because that
 * write-back can re-enter m_6654_. Each outcome sends one of three message ids to a ServerPlayer
 * and plays a sound picked at random from the success or failure pool.
 */
package com.renvivel.goeticlegacy.common.nightcube.menu;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeMessage;
import com.renvivel.goeticlegacy.registries.common.SacrificeRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * 献祭槽
 * <p>放入即消耗：槽位内容在服务端变化时自动执行献祭流程</p>
 *
 * <h3>音效说明：</h3>
 * <ul>
 *   <li>成功时：随机播放 VOID_TOUCHED_ACTIVATE 或 VOID_TOUCHED_DEACTIVATE 或 VOID_RIFT_OPEN</li>
 *   <li>失败时：随机播放 SOUL_HEAL 或 VOID_PREPARE_SPELL</li>
 *   <li>音效在服务端随机选取并播放</li>
 * </ul>
 *
 * <h3>流程：</h3>
 * <ul>
 *   <li>物品合法且可消耗 → 消耗一个 → 执行献祭结果 → 发送消息 1</li>
 *   <li>物品合法但不可消耗 → 发送消息 3，物品保留在槽中</li>
 *   <li>物品不合法 → 发送消息 2，物品保留在槽中</li>
 * </ul>
 *
 * <p>使用 isProcessing 防重入锁，确保一次放入只触发一次处理</p>
 */
public class SacrificeSlot extends SlotItemHandler {

    private final Player player;
    private final NightCubeMenu menu;
    private boolean isProcessing = false; // 防重入锁 - 需要实例变量，因为每个槽位独立

    // ========== 音效配置 ==========
    // 成功音效池（随机选取）
    private static final List<SoundEvent> SUCCESS_SOUNDS = Arrays.asList(
            ModSounds.VOID_TOUCHED_ACTIVATE.get(),
            ModSounds.VOID_TOUCHED_DEACTIVATE.get(),
            ModSounds.VOID_RIFT_OPEN.get()
    );

    // 失败音效池
    private static final List<SoundEvent> FAILURE_SOUNDS = Arrays.asList(
            ModSounds.SOUL_HEAL.get(),
            ModSounds.VOID_PREPARE_SPELL.get()
    );

    // 献祭完成的 pdata 标记
    private static final String SACRIFICE_DONE_TAG = "GoeticLegacySacrificeDone";

    // 随机数（共享，避免每次创建）
    private static final Random RANDOM = new Random();

    /**
     * The player is used for the level-side check and as the target of messages and sounds; the
     * menu supplies the unlock state and the evaluation context.
     */
    public SacrificeSlot(NightCubeItemHandler handler, int index, int x, int y, Player player, NightCubeMenu menu) {
        super(handler, index, x, y);
        this.player = player;
        this.menu = menu;
    }

    /**
     * Once menu.isFullyUnlocked() is true nothing can be placed. Before that, any stack is
     * accepted here and filtering happens later in tryConsume, so rejected items stay in the slot.
     */
    @Override
    public boolean m_5857_(ItemStack stack) {
        // 完全解锁后不允许再放入
        if (menu.isFullyUnlocked()) return false;
        return true;
    }

    @Override
    public void m_6654_() {
        // The parent call runs before tryConsume, so the inherited behaviour is kept and
        // consumption then reads the stack through m_7993_.
        super.m_6654_();
        // 服务器端物品变化时 → 尝试消耗
        if (!player.m_9236_().m_5776_()) {
            tryConsume();
        }
    }

    /**
     * 尝试消耗放入槽中的物品
     * 使用 isProcessing 防重入锁，防止递归调用
     */
    private void tryConsume() {
        // 防重入
        if (isProcessing) return;

        ItemStack stack = m_7993_();
        // A stack for which m_41619_ is true ends processing with no message and no sound.
        if (stack.m_41619_()) return;

        // 评估物品
        SacrificeRegistry.SacrificeResult result = SacrificeRegistry.evaluate(stack, menu);

        // Both conditions must hold. A successful evaluation whose canConsume rejects falls to
        // message 3, while a failed evaluation gives message 2 without calling canConsume.
        if (result.success() && result.canConsume().test(menu, stack)) {
            // The flag is set before the write-back, so a nested tryConsume triggered by m_5852_
            // returns at once instead of evaluating the reduced stack again.
            isProcessing = true;
            try {
                // 1. 消耗物品
                stack.m_41774_(1);
                // For example, a stack of 3 becomes 2 and is written back; the remaining 2 are not
                // processed in this call.
                m_5852_(stack); // 写回槽位，此时 isProcessing=true，不会递归

                // 2. 执行奖励
                result.apply(menu, player);

                // 3. 标记已献祭
                player.getPersistentData().m_128379_(SACRIFICE_DONE_TAG, true);

                // 4. 发送消息
                sendMessagePacket(1); // 献祭成功

                // 5. 播放随机成功音效
                playRandomSound(SUCCESS_SOUNDS);
            } finally {
                // Clearing the flag in finally means an exception from apply or the packet send
                // cannot leave the slot ignoring every later change.
                isProcessing = false;
            }
        } else if (result.success()) {
            // 物品合法但条件不满足
            sendMessagePacket(3); // 未达成条件

            playRandomSound(FAILURE_SOUNDS);
        } else {
            // 物品不合法或不属于任何内容
            sendMessagePacket(2); // 不适合献祭

            playRandomSound(FAILURE_SOUNDS);
        }
    }

    // ========== 音效工具方法 ==========

    /**
     * 从给定的音效池中随机选取一个音效播放
     * <p>音效在服务端播放</p>
     */
    private void playRandomSound(List<SoundEvent> sounds) {
        // An empty pool returns here, because nextInt(0) would throw.
        if (sounds.isEmpty()) return;
        SoundEvent sound = sounds.get(RANDOM.nextInt(sounds.size()));

        // With nextFloat returning 0.5 for both draws, volume and pitch are both 1.0; the sound is
        // played at the player's position.
        player.m_9236_().m_5594_(
                null, // null 表示不排除任何玩家
                player.m_20183_(),
                sound,
                SoundSource.PLAYERS,
                0.8F + RANDOM.nextFloat() * 0.4F, // 音量 0.8-1.2 随机
                0.9F + RANDOM.nextFloat() * 0.2F  // 音调 0.9-1.1 随机
        );
    }

    private void sendMessagePacket(int messageId) {
        // Only a ServerPlayer receives the packet. For any other Player the message is skipped,
        // while the sound is still played.
        if (player instanceof ServerPlayer sp) {
            PacketNightCubeMessage.sendToPlayer(sp, messageId);
        }
    }
}
