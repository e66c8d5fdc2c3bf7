/*
 * Shows a statue core block's status in Jade. On the server, appendServerData stores the compound
 * from CoreStatus.read under goeticlegacy:core_post, and only when m_128456_ is false for it. On
 * the client, appendTooltip turns that compound into lines, each built by line under the
 * jade.goeticlegacy.core_post. key prefix. The order is state, enabled flag, role, health,
 * cooldown, fuel, horse, blocked, and finally one waiting, space or owner-away line.
 */
package com.renvivel.goeticlegacy.compat.jade;

import com.renvivel.goeticlegacy.common.entity.statue.core.CoreStatus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

public enum StatueCoreBlockProvider implements IServerDataProvider<BlockAccessor>, IBlockComponentProvider {
    INSTANCE;

    private static final String KEY = "goeticlegacy:core_post";

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Cleared first, so a non-server level or an empty status sends nothing stale.
        data.m_128473_(KEY);
        if (accessor.getLevel() instanceof ServerLevel level) {
            CompoundTag status = CoreStatus.read(level, accessor.getPosition());
            if (!status.m_128456_()) {
                data.m_128365_(KEY, status);
            }
        }
    }

    private static Component line(String key, Object... args) {
        return Component.m_237110_("jade.goeticlegacy.core_post." + key, args);
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        CompoundTag data = accessor.getServerData();
        // 10 = compound tag
        if (!data.m_128425_(KEY, 10)) {
            return;
        }
        CompoundTag status = data.m_128469_(KEY);
        // The State string is itself a key suffix, nested as the argument of the state line.
        tooltip.add(line("state", line(status.m_128461_("State"))));
        if (status.m_128441_("Enabled")) {
            tooltip.add(line(status.m_128471_("Enabled") ? "enabled" : "disabled"));
        }
        if (status.m_128441_("Role")) {
            String roleKey = switch (status.m_128461_("Role")) {
                case "CAVALRY" -> "statue_cavalry";
                case "ARCHER" -> "statue_archer";
                case "GOLEM" -> "statue_golem";
                case "SHIELD_GUARD" -> "statue_shield_guard";
                // Any role other than the four listed, including an unknown one, is shown as the
                // spearman block name.
                default -> "statue_spearman";
            };
            tooltip.add(line("role", Component.m_237115_("block.goeticlegacy." + roleKey)));
        }
        // Health shows only when Max is positive; both values are rounded to one decimal, e.g.
        // 12.345 gives round(123.45) = 123, then 12.3.
        if (status.m_128457_("Max") > 0) {
            tooltip.add(line("health", Math.round(status.m_128457_("Health") * 10) / 10f,
                    Math.round(status.m_128457_("Max") * 10) / 10f));
        }
        if (status.m_128441_("Seconds")) {
            tooltip.add(line("cooldown", status.m_128454_("Seconds")));
        }
        // A fuel reason key replaces the soul-item line, and a soul item whose stack has m_41619_
        // true adds nothing.
        if (status.m_128441_("FuelReason")) {
            tooltip.add(line(status.m_128461_("FuelReason")));
        } else if (status.m_128425_("SoulItem", 10)) {
            ItemStack item = ItemStack.m_41712_(status.m_128469_("SoulItem"));
            if (!item.m_41619_()) tooltip.add(line("fuel", item.m_41786_()));
        }
        if (status.m_128471_("HorseLost")) {
            // The horse line shows a cooldown when HorseSeconds is present, otherwise a waiting
            // message.
            tooltip.add(status.m_128441_("HorseSeconds")
                    ? line("horse_cooldown", status.m_128454_("HorseSeconds"))
                    : line("horse_waiting"));
        }
        if (status.m_128471_("Blocked")) {
            tooltip.add(line("blocked"));
        }
        // At most one of these three lines appears, with waiting first; the space line is skipped
        // when Blocked is set because the blocked line is already shown.
        if (status.m_128471_("Waiting")) {
            tooltip.add(line("waiting"));
        } else if (status.m_128471_("Space") && !status.m_128471_("Blocked")) {
            tooltip.add(line("space"));
        } else if (status.m_128471_("OwnerAway")) {
            tooltip.add(line("owner_away"));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", "core_post");
    }
}
