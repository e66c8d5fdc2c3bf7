/*
 * Turns workshop status codes and NBT records into text for the workshop screens. Phase and status
 * codes map to fixed labels, and module and pool UUIDs are looked up by name in the given
 * compound. Encoded problem strings are decoded into a connector identity plus a message. Most
 * labels are literal Chinese strings; only modulePhase builds a translation key, and unknown
 * problem codes go to WorkshopErrorText.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.WorkshopErrorText;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

final class WorkshopUiText {
    private WorkshopUiText() {}

    static Component taskError(String errorKey) {
        return WorkshopErrorText.describe(errorKey);
    }

    static Component modulePhase(String phase) {
        // Empty, DRAFT and SAVED share the draft key. Any other unlisted code becomes paused if it
        // starts with PAUSED_, so PAUSED_CAPTURE gives module_phase.paused, and processing
        // otherwise.
        String key = switch (phase) {
            case "", "DRAFT", "SAVED" -> "draft";
            case "CAPTURING" -> "capturing";
            case "COMPILING" -> "compiling";
            case "READY" -> "ready";
            case "DEPLOYING_VALIDATION" -> "validating";
            case "VALIDATED" -> "validated";
            case "VALIDATION_FAILED" -> "validation_failed";
            case "APPROVED" -> "approved";
            case "CLEANING_VALIDATION" -> "cleaning";
            case "FAILED" -> "failed";
            case "CANCELLED" -> "cancelled";
            default -> phase.startsWith("PAUSED_") ? "paused" : "processing";
        };
        return Component.m_237115_("gui.goeticlegacy.structure_workshop.module_phase." + key);
    }

    static String moduleName(CompoundTag module, UUID id) {
        if (id == null) {
            return "?";
        }
        // Type 10 restricts the list to compound entries. Modules is searched by Id before Choices
        // is searched by ModuleId, and the first match wins.
        ListTag modules = module.m_128437_("Modules", 10);
        for (int i = 0; i < modules.size(); i++) {
            CompoundTag entry = modules.m_128728_(i);
            if (entry.m_128403_("Id") && entry.m_128342_("Id").equals(id)) {
                return entry.m_128461_("Name");
            }
        }
        ListTag choices = module.m_128437_("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.m_128728_(i);
            if (choice.m_128403_("ModuleId") && choice.m_128342_("ModuleId").equals(id)) {
                return choice.m_128461_("ModuleName");
            }
        }
        // When no name is found, the UUID's first eight characters are shown, so
        // 123e4567-e89b-12d3-a456-426614174000 shows as 123e4567.
        String shortId = id.toString();
        return shortId.substring(0, Math.min(8, shortId.length()));
    }

    static String poolName(CompoundTag module, UUID id) {
        if (id == null) {
            return "?";
        }
        ListTag pools = module.m_128437_("Pools", 10);
        for (int i = 0; i < pools.size(); i++) {
            CompoundTag entry = pools.m_128728_(i);
            if (entry.m_128403_("Id") && entry.m_128342_("Id").equals(id)) {
                return entry.m_128461_("Name");
            }
        }
        String shortId = id.toString();
        return shortId.substring(0, Math.min(8, shortId.length()));
    }

    /**
     * Scans every Modules entry whose Id matches, not just the first, for a connector with the
     * given Id. It then checks Choices whose ModuleId and Connector Id both match. An empty
     * compound is returned when nothing matches, so callers read default values instead of
     * handling null.
     */
    static CompoundTag connector(CompoundTag module, UUID moduleId, String connectorId) {
        ListTag modules = module.m_128437_("Modules", 10);
        for (int i = 0; i < modules.size(); i++) {
            CompoundTag entry = modules.m_128728_(i);
            if (entry.m_128403_("Id") && entry.m_128342_("Id").equals(moduleId)) {
                ListTag connectors = entry.m_128469_("Module").m_128437_("Connectors", 10);
                for (int j = 0; j < connectors.size(); j++) {
                    CompoundTag connector = connectors.m_128728_(j);
                    if (connector.m_128461_("Id").equals(connectorId)) {
                        return connector;
                    }
                }
            }
        }
        ListTag choices = module.m_128437_("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.m_128728_(i);
            if (choice.m_128403_("ModuleId") && choice.m_128342_("ModuleId").equals(moduleId)
                    && choice.m_128469_("Connector").m_128461_("Id").equals(connectorId)) {
                return choice.m_128469_("Connector");
            }
        }
        return new CompoundTag();
    }

    static String connectorIdentity(CompoundTag module, UUID moduleId, String connectorId) {
        CompoundTag connector = connector(module, moduleId, connectorId);
        String type = connector.m_128461_("Type");
        // Yields, for example, the module name, a dot, then north, followed by the bracketed type
        // label; the bracket part is left out when the connector has no Type.
        return moduleName(module, moduleId) + " · " + connectorId
                + (type.isBlank() ? "" : "  [" + connectorType(type) + "]");
    }

    static String connectorType(String type) {
        // Matching ignores case, but an unknown type is returned as originally written. Null and
        // blank give the unclassified label.
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "door" -> "普通门";
            case "corridor" -> "走廊";
            case "stairs" -> "楼梯";
            case "shaft" -> "竖井";
            default -> type == null || type.isBlank() ? "未分类" : type;
        };
    }

    static Component problem(CompoundTag module, String problem) {
        // A problem string has the form CODE|moduleUuid|connectorId, and the limit of 3 keeps any
        // further bars inside the connector id. A missing or malformed UUID makes the identity
        // just the connector id, or ? when that part is absent.
        String[] parts = problem.split("\\|", 3);
        String code = parts.length == 0 ? problem : parts[0];
        UUID moduleId = parseUuid(parts.length > 1 ? parts[1] : "");
        String connectorId = parts.length > 2 ? parts[2] : "?";
        String identity = moduleId == null ? connectorId
                : connectorIdentity(module, moduleId, connectorId);
        return switch (code) {
            case "EXTENSION_HAS_NO_OUTPUT" -> Component.m_237113_(
                    identity + " 没有剩余出口，更适合用于结束分支");
            case "CLOSURE_HAS_OUTPUTS" -> Component.m_237113_(
                    identity + " 仍有未封闭出口，不能用于结束分支");
            case "ENTRY_BOUND_AS_OUTPUT" -> Component.m_237113_(
                    identity + " 是入口，不能作为向外扩展的出口");
            case "OPEN_ROOT_CONNECTOR" -> Component.m_237113_(
                    identity + " 尚未设置去向或封闭方式");
            case "MISSING_CONNECTOR" -> Component.m_237113_(
                    "找不到已配置的接口：" + identity);
            case "MISSING_MODULE" -> Component.m_237113_(
                    "找不到候选模块：" + identity);
            case "MISSING_POOL" -> Component.m_237113_("绑定的房间池已经不存在，请重新选择");
            case "MISSING_ROOT" -> Component.m_237113_("起始模块已经不存在，请重新选择起点");
            // Unknown codes pass the whole problem string, not only its code, to the error lookup.
            default -> taskError(problem);
        };
    }

    static String phase(String raw) {
        // Several codes share one label, and blank input falls back to the not-yet-generated
        // label. Any other code is shown as received.
        return switch (raw) {
            case "READY" -> "等待建筑师检查";
            case "APPROVED", "ACCEPTED" -> "验收已通过";
            case "FAILED" -> "生成失败";
            case "DISCARDED", "DRAFT" -> "尚未生成样本";
            case "CLEANED" -> "尚未生成样本";
            case "BUILDING" -> "正在生成样本";
            case "CLEANING_ACCEPTED", "CLEANING_UNACCEPTED" -> "正在清理样本";
            default -> raw == null || raw.isBlank() ? "尚未生成样本" : raw;
        };
    }

    static String objectStatus(String raw) {
        // As with phase, unlisted non-blank codes are shown as received. BUILDING, CAPTURING,
        // COMPILING and ACTIVE all share the same in-progress label.
        return switch (raw) {
            case "DRAFT" -> "尚未完成";
            case "COMPILED" -> "等待验收";
            case "CLEANING_ACCEPTED", "CLEANING_UNACCEPTED" -> "正在清理";
            case "READY" -> "可以编辑";
            case "BUILDING", "CAPTURING", "COMPILING" -> "正在处理";
            case "APPROVED", "ACCEPTED" -> "已准备完成";
            case "CLEANED" -> "已验收，样本已清理";
            case "DISCARDED" -> "样本已清理";
            case "FAILED" -> "处理失败";
            case "ACTIVE" -> "正在处理";
            case "INVALID" -> "需要处理问题";
            default -> raw == null || raw.isBlank() ? "状态未知" : raw;
        };
    }

    /**
     * UUID.fromString rejects an empty or malformed string with IllegalArgumentException, which
     * becomes null here.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
