/*
 * Turns raw structure-workshop data into text for players to read: task errors, module and pool
 * names, connector descriptions, validation problem codes and status words. Name and connector
 * lookups search a detail tag's Modules list first and its Choices list second. When neither list
 * has a match, a shortened UUID is shown so the entry still gets a label. problem() splits a
 * pipe-separated code and resolves its module and connector through connectorIdentity(), which
 * combines connector(), moduleName() and connectorType().
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class WorkshopUiText {
    private WorkshopUiText() {
    }

    /**
     * Messages that start with the facing prefix get their own message, with only the text after
     * the prefix as the argument. Any other message is passed whole to the generic task-failed
     * message. The message must not be null, because startsWith is called on it.
     */
    static Component taskError(String message) {
        String facingPrefix = "connector is not on its outward-facing boundary: ";
        if (message.startsWith(facingPrefix)) {
            return Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.connector_facing_invalid",
                    new Object[]{message.substring(facingPrefix.length())});
        }
        return Component.m_237110_("gui.goeticlegacy.structure_workshop.task_failed", new Object[]{message});
    }

    /**
     * Returns "?" for a null id. Otherwise the first Modules entry with a matching Id wins, then
     * the first Choices entry with a matching ModuleId. Only if neither matches does it fall back
     * to the shortened id.
     */
    static String moduleName(CompoundTag detail, UUID id) {
        if (id == null) {
            return "?";
        }

        ListTag modules = detail.m_128437_("Modules", 10);
        for (int i = 0; i < modules.size(); i++) {
            CompoundTag module = modules.m_128728_(i);
            if (module.m_128403_("Id") && module.m_128342_("Id").equals(id)) {
                return module.m_128461_("Name");
            }
        }

        ListTag choices = detail.m_128437_("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.m_128728_(i);
            if (choice.m_128403_("ModuleId") && choice.m_128342_("ModuleId").equals(id)) {
                return choice.m_128461_("ModuleName");
            }
        }

        // A UUID string is always 36 characters, so this keeps the first 8, the group before the
        // first hyphen. For example, 123e4567-e89b-... shows as 123e4567.
        String idText = id.toString();
        return idText.substring(0, Math.min(8, idText.length()));
    }

    /**
     * Works like moduleName but searches only the Pools list.
     */
    static String poolName(CompoundTag detail, UUID id) {
        if (id == null) {
            return "?";
        }

        ListTag pools = detail.m_128437_("Pools", 10);
        for (int i = 0; i < pools.size(); i++) {
            CompoundTag pool = pools.m_128728_(i);
            if (pool.m_128403_("Id") && pool.m_128342_("Id").equals(id)) {
                return pool.m_128461_("Name");
            }
        }

        String idText = id.toString();
        return idText.substring(0, Math.min(8, idText.length()));
    }

    /**
     * Looks inside the Connectors list of a matching module's nested Module tag, then at Choices
     * entries whose ModuleId and Connector Id both match. It returns a new empty tag rather than
     * null when nothing matches, so callers can read fields from the result directly.
     */
    static CompoundTag connector(CompoundTag detail, UUID moduleId, String connectorId) {
        ListTag modules = detail.m_128437_("Modules", 10);
        for (int i = 0; i < modules.size(); i++) {
            CompoundTag module = modules.m_128728_(i);
            // A matching module that lacks the connector does not end the search: later modules
            // and then Choices are still checked.
            if (module.m_128403_("Id") && module.m_128342_("Id").equals(moduleId)) {
                ListTag connectors = module.m_128469_("Module").m_128437_("Connectors", 10);
                for (int j = 0; j < connectors.size(); j++) {
                    CompoundTag connector = connectors.m_128728_(j);
                    if (connector.m_128461_("Id").equals(connectorId)) {
                        return connector;
                    }
                }
            }
        }

        ListTag choices = detail.m_128437_("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.m_128728_(i);
            if (choice.m_128403_("ModuleId") && choice.m_128342_("ModuleId").equals(moduleId)
                    && choice.m_128469_("Connector").m_128461_("Id").equals(connectorId)) {
                return choice.m_128469_("Connector");
            }
        }

        return new CompoundTag();
    }

    /**
     * Builds "module name · connector id" and adds the translated type in brackets only when Type
     * is not blank. For example, module Hall, connector north and type door give "Hall · north
     * [普通门]".
     */
    static String connectorIdentity(CompoundTag detail, UUID moduleId, String connectorId) {
        CompoundTag connector = connector(detail, moduleId, connectorId);
        String type = connector.m_128461_("Type");
        return moduleName(detail, moduleId) + " · " + connectorId
                + (type.isBlank() ? "" : "  [" + connectorType(type) + "]");
    }

    /**
     * Matches the four known types without regard to case. Unknown types come back unchanged, and
     * null or blank input gets the uncategorised label.
     */
    static String connectorType(String raw) {
        return switch (raw == null ? "" : raw.toLowerCase(Locale.ROOT)) {
            case "door" -> "普通门";
            case "corridor" -> "走廊";
            case "stairs" -> "楼梯";
            case "shaft" -> "竖井";
            default -> raw == null || raw.isBlank() ? "未分类" : raw;
        };
    }

    /**
     * raw has the form CODE|moduleUuid|connectorId; the split limit of 3 keeps any further pipes
     * inside the connector id. "MISSING_CONNECTOR|<uuid>|east" resolves to the module's name plus
     * "east". If the second part is absent or not a UUID, identity is just the connector id, or
     * "?" when there is no third part. Unknown codes are shown as the raw string.
     */
    static Component problem(CompoundTag detail, String raw) {
        String[] parts = raw.split("\\|", 3);
        String code = parts.length == 0 ? raw : parts[0];
        UUID moduleId = parseUuid(parts.length > 1 ? parts[1] : "");
        String connectorId = parts.length > 2 ? parts[2] : "?";
        String identity = moduleId == null ? connectorId : connectorIdentity(detail, moduleId, connectorId);
        MutableComponent component = switch (code) {
            case "CLOSURE_HAS_OUTPUTS" -> Component.m_237113_(identity + " 仍有未封闭出口，不能用于结束分支");
            case "EXTENSION_HAS_NO_OUTPUT" -> Component.m_237113_(identity + " 没有剩余出口，更适合用于结束分支");
            case "ENTRY_BOUND_AS_OUTPUT" -> Component.m_237113_(identity + " 是入口，不能作为向外扩展的出口");
            case "MISSING_ROOT" -> Component.m_237113_("起始模块已经不存在，请重新选择起点");
            case "MISSING_POOL" -> Component.m_237113_("绑定的房间池已经不存在，请重新选择");
            case "MISSING_MODULE" -> Component.m_237113_("找不到候选模块：" + identity);
            case "MISSING_CONNECTOR" -> Component.m_237113_("找不到已配置的接口：" + identity);
            case "OPEN_ROOT_CONNECTOR" -> Component.m_237113_(identity + " 尚未设置去向或封闭方式");
            default -> Component.m_237113_(raw);
        };
        return component;
    }

    /**
     * Several phases share one label, for example CLEANED, DISCARDED and DRAFT. Blank input gets
     * the not-yet-generated label, and unrecognised names pass through unchanged.
     */
    static String phase(String raw) {
        return switch (raw) {
            case "READY" -> "等待建筑师检查";
            case "APPROVED", "ACCEPTED" -> "验收已通过";
            case "CLEANING_ACCEPTED", "CLEANING_UNACCEPTED" -> "正在清理样本";
            case "BUILDING" -> "正在生成样本";
            case "FAILED" -> "生成失败";
            case "CLEANED", "DISCARDED", "DRAFT" -> "尚未生成样本";
            default -> raw == null || raw.isBlank() ? "尚未生成样本" : raw;
        };
    }

    /**
     * Maps object states onto labels in the same way as phase(). Here ACTIVE shares the processing
     * label with CAPTURING, COMPILING and BUILDING.
     */
    static String objectStatus(String raw) {
        return switch (raw) {
            case "CAPTURING", "COMPILING", "BUILDING" -> "正在处理";
            case "COMPILED" -> "等待验收";
            case "READY" -> "可以编辑";
            case "APPROVED", "ACCEPTED" -> "已准备完成";
            case "FAILED" -> "处理失败";
            case "CLEANED" -> "已验收，样本已清理";
            case "CLEANING_ACCEPTED", "CLEANING_UNACCEPTED" -> "正在清理";
            case "DISCARDED" -> "样本已清理";
            case "DRAFT" -> "尚未完成";
            case "INVALID" -> "需要处理问题";
            case "ACTIVE" -> "正在处理";
            default -> raw == null || raw.isBlank() ? "状态未知" : raw;
        };
    }

    /**
     * Returns null instead of throwing for any text that UUID.fromString rejects, including the
     * empty string that problem() passes when the module part is absent.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
