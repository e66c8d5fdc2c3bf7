package com.renvivel.goeticlegacy.common.item.nihiltools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/**
 * A Nihil tool's hit sound, joined by VoidPlayerAttackSoundMixin's wrap of the attack sounds' playSound calls in
 * Player.attack: the test build adds the wrap's body to Player (testsupport.MixinState), and the test calls it where
 * the attack plays a strong hit's sound, with that call as the original.
 */
class NihilToolHitSoundTest {
    @Test
    void aNihilAxesStrongHitPlaysTheAxesOwnHitSound() throws ReflectiveOperationException {
        ServerPlayer player = TestGame.player(TestGame.level(), "Woodcutter");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_AXE.get()));
        Method wrap = Player.class.getDeclaredMethod("voidAudio$attack", Level.class, Player.class, double.class,
                double.class, double.class, SoundEvent.class, SoundSource.class, float.class, float.class, Operation.class);
        wrap.setAccessible(true);
        List<SoundEvent> played = new ArrayList<>();

        wrap.invoke(player, player.m_9236_(), null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12316_, player.m_5720_(), 1.0F, 1.0F, (Operation<Void>) args -> {
                    played.add((SoundEvent) args[5]);
                    return null;
                });

        assertEquals(List.of(ModSounds.NIHIL_AXE_HIT.get()), played);
    }
}
