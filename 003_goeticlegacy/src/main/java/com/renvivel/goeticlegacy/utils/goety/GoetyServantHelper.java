/*
 * Finds a player's servants and applies filters, healing and equipment to them. Every player-based
 * lookup starts from getServants(Player), which scans Summoned entities in the player's m_20191_
 * box expanded with m_82400_(64.0) and keeps those that pass isOwnedBy. The predicate, affinity
 * and mob-type variants filter that list, and the forEach, heal and equip helpers act on the
 * result. Nothing is cached, so each call scans the level again.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.utils.ServantUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@SuppressWarnings("unused")
public class GoetyServantHelper {

    // ==================== 基础判定 ====================
    
    /**
     * 便捷判定：服仆亲和
     */
    public static boolean isAffinity(Summoned servant, ServantAffinity affinity) {
        return affinity.matches(servant);
    }

    /**
     * 获取玩家拥有的指定亲和类型的服仆
     */
    public static List<Summoned> getServants(Player player, ServantAffinity affinity) {
        // Goes through the predicate overload, so ServantAffinity.matches only sees servants the
        // owner scan already found.
        return getServants(player, s -> affinity.matches(s));
    }

    /**
     * 遍历玩家拥有的指定亲和类型的服仆
     */
    public static void forEachServant(Player player, ServantAffinity affinity, Consumer<Summoned> action) {
        getServants(player, affinity).forEach(action);
    }

    /**
     * 获取服仆的所有者玩家
     */
    public static Player getOwnerPlayer(Summoned servant) {
        // A null owner and an owner that is not a Player both give null.
        if (servant.getTrueOwner() instanceof Player player) {
            return player;
        }
        return null;
    }

    // ==================== 服仆基础获取 ====================

    /**
     * 获取玩家拥有的所有服仆
     */
    public static List<Summoned> getServants(Player player) {
        List<Summoned> result = new ArrayList<>();
        // Owned servants outside the searched box are left out; the result is a fresh mutable
        // ArrayList.
        player.m_9236_().m_6443_(
                Summoned.class,
                player.m_20191_().m_82400_(64.0),
                s -> isOwnedBy(s, player)
        ).forEach(result::add);
        return result;
    }

    /**
     * 获取玩家拥有的符合条件的服仆
     */
    public static List<Summoned> getServants(Player player, Predicate<Summoned> filter) {
        // Stream.toList gives an unmodifiable list, unlike the ArrayList returned by the
        // unfiltered overload.
        return getServants(player).stream().filter(filter).toList();
    }

    // ==================== 服仆类型获取 ====================

    /**
     * 获取玩家拥有的亡灵服仆
     */
    public static List<Summoned> getUndeadServants(Player player) {
        // Checks the mob type only, so unlike ServantAffinity.NECRO it ignores the NECRO_HEAL tag.
        return getServants(player, s -> s.m_6336_() == MobType.f_21641_);
    }

    /**
     * 判断灾厄村民服仆
     */
    public static boolean isIllagerServant(Summoned s) {
        return s.m_6336_() == MobType.f_21643_;
    }

    /**
     * 获取玩家拥有的灾厄村民服仆
     */
    public static List<Summoned> getIllagerServants(Player player) {
        return getServants(player, GoetyServantHelper::isIllagerServant);
    }

    /**
     * 获取附近同一主人的灾厄村民服仆
     */
    public static List<AbstractIllagerServant> getNearbyIllagers(AbstractIllagerServant s, double range) {
        // Owners are compared with ==, not by m_20148_ as in isOwnedBy, and s itself passes the
        // test, so it appears in the returned list.
        return s.m_9236_().m_6443_(
                AbstractIllagerServant.class,
                s.m_20191_().m_82400_(range),
                e -> e.getTrueOwner() == s.getTrueOwner()
        );
    }

    // ==================== 所有权判定 ====================

    /**
     * 判断服仆归属玩家
     */
    public static boolean isOwnedBy(Summoned servant, Player player) {
        // Ownership depends on equal m_20148_ values, so a different owner object with the same
        // value still counts.
        if (servant.getTrueOwner() == null) return false;
        return servant.getTrueOwner().m_20148_().equals(player.m_20148_());
    }

    // ==================== 服仆系统：治疗 ====================

    /**
     * 治疗单个服仆
     */
    public static void healServant(Summoned servant, float amount) {
        if (servant == null || servant.m_21224_()) return;
        // No heal call is made once m_21223_ is already at or above m_21233_.
        if (servant.m_21223_() >= servant.m_21233_()) return;
        servant.m_5634_(amount);
    }

    /**
     * 治疗单个服仆（基于最大生命值百分比）
     */
    public static void healServantPercent(Summoned servant, float percent) {
        // The amount is a fraction of m_21233_: 40 with percent 0.25 passes 10 to healServant.
        healServant(servant, servant.m_21233_() * percent);
    }

    /**
     * 对一组服仆进行治疗
     */
    public static void healServants(Player player, Predicate<Summoned> filter, float amount) {
        getServants(player, filter).forEach(s -> healServant(s, amount));
    }


    // ==================== 服仆系统：装备 ====================

    /**
     * 尝试给服仆装备某个物品（直接调用 ServantUtil 逻辑）
     * 返回是否成功装备
     */
    public static boolean tryEquipItem(Summoned servant, ItemStack stack) {
        // Returns false without calling ServantUtil for a null servant or when m_41619_ holds for
        // the stack.
        if (servant == null || stack.m_41619_()) return false;
        // 创建物品副本，避免修改原物品
        InteractionResult result = ServantUtil.equipServantArmor(
                null, // player，不涉及玩家交互
                servant,
                stack.m_41777_(), // 物品副本
                InteractionResult.FAIL // 默认返回值
        );
        // Only SUCCESS counts; any other result, including the FAIL default passed in, gives
        // false.
        return result == InteractionResult.SUCCESS;
    }

    /**
     * 给一组服仆装备某个物品
     */
    public static void equipServants(List<Summoned> servants, ItemStack stack) {
        // The result of each attempt is thrown away, so callers cannot tell which servants were
        // equipped.
        servants.forEach(s -> tryEquipItem(s, stack));
    }

    // ==================== 通用遍历 ====================

    /**
     * 对玩家服仆执行动作
     */
    public static void forEachServant(Player player, Consumer<Summoned> action, Predicate<Summoned> filter) {
        // Arguments come as action then filter, while the affinity overload takes the affinity
        // before the action.
        getServants(player, filter).forEach(action);
    }

    /**
     * 对亡灵服仆执行动作
     */
    public static void forEachUndead(Player player, Consumer<Summoned> action) {
        getUndeadServants(player).forEach(action);
    }
}
