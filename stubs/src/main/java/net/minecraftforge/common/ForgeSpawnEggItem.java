// Stand-in for Forge's net.minecraftforge.common.ForgeSpawnEggItem (host type; a spawn egg whose entity type is looked up late).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.typeSupplier = type;
    }

    /** getType: the entity named in the stack's EntityTag when there is one, otherwise the egg's own type. */
    public EntityType<?> m_43228_(CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                EntityType<?> named = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(entityTag.m_128461_("id")));
                if (named != null) return named;
            }
        }
        return typeSupplier.get();
    }

    /**
     * useOn: spawns the egg's type in the clicked block when it has no collision shape, else on the
     * clicked face, and uses the egg up unless the player builds instantly (creative).
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        Direction face = context.m_43719_();
        BlockPos spawnPos = level.m_8055_(pos).m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(face);
        Player player = context.m_43723_();
        if (m_43228_(stack.m_41783_()).m_20592_(level, stack, player, spawnPos, MobSpawnType.SPAWN_EGG, true,
                !spawnPos.equals(pos) && face == Direction.UP) != null) {
            if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
            level.m_142346_(player, GameEvent.f_157810_, pos);
        }
        return InteractionResult.CONSUME;
    }
}
