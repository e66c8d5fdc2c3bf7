/*
 * Gives newly spawned Neollagers whose owner is a player a configured chance to become magic
 * users, but only when that player holds the Vizier book or has it in the night cube.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.illager.Neollager;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({Neollager.class})
public class NeollagerMagicMixin {
    /**
     * 主人持有维齐尔之书（参考 {@link InventoryQueryUtils}）或其在枢密库立方中时，
     * 新生成的 Neollager 以配置概率成为法系（setMagic(true)）。
     */
    @Inject(method = "finalizeSpawn", at = @At("TAIL"), remap = true)
    private void goeticlegacy$boostMagicChance(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, SpawnGroupData pSpawnData, CompoundTag pDataTag, CallbackInfoReturnable<SpawnGroupData> cir) {
        Neollager self = (Neollager) (Object) this;
        if (self.getTrueOwner() instanceof Player owner) {
            if (InventoryQueryUtils.hasBook(owner, ModItems.VIZIER_BOOK.get())
                    || InventoryQueryUtils.hasItemInNightCube(owner, BuiltInRegistries.f_257033_.m_7981_(ModItems.VIZIER_BOOK.get()))) {
                double chance = Config.VIZIER_BOOK.magicChance.get();
                // The random float is compared against the configured chance. For example, a
                // chance of 0.25 with a roll of 0.1 makes the Neollager magic, a chance of 0 never
                // does, and a chance of 1.0 always does.
                if (self.m_217043_().m_188501_() < chance) {
                    self.setMagic(true);
                }
            }
        }
    }
}
