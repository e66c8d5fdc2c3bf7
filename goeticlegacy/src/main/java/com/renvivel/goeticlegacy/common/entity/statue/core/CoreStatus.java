/*
 * Builds a status tag for a statue or statue core block in a server level. It returns an empty tag
 * when nothing applies. It returns early with a fixed State for an unmarked statue, a missing or
 * unhealthy ledger, or an unbound core. Otherwise it finds the post through the runtime ledger by
 * dimension and stone position, checks that the block belongs to that post, then copies in phase,
 * flags, supply, health and timers.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CoreStatus {
    private CoreStatus() {
    }

    public static CompoundTag read(ServerLevel level, BlockPos position) {
        CompoundTag data = new CompoundTag();
        // The shifts turn block x and z into chunk coordinates (x 37 becomes 2); if that lookup
        // yields null, the result is an empty tag.
        if (level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4) == null) {
            return data;
        }
        BlockEntity block = level.m_7702_(position);
        boolean core = block instanceof StatueCoreBlockEntity;
        if (!core && !(block instanceof StatueBlockEntity)) {
            return data;
        }
        // Ledger entries are keyed by the stone position, so a core looks up the position given by
        // m_7494_ while a statue uses its own.
        BlockPos stonePosition = core ? position.m_7494_() : position;
        // An unmarked statue reports only dormant or decoration, from its DORMANT block state, and
        // never consults the runtime.
        if (!core && block instanceof StatueBlockEntity statue && !statue.coreMarked()) {
            data.m_128359_(
                    "State",
                    statue.m_58900_().m_61143_(StatueBlock.DORMANT) ? "structure_dormant" : "decoration"
            );
            return data;
        }

        CoreRuntime runtime = CoreRuntime.existing(level.m_7654_());
        if (runtime == null || runtime.ledger() == null || !runtime.ledger().healthy()) {
            data.m_128359_("State", "unavailable");
            return data;
        }

        Optional<CompoundTag> entry = runtime.ledger().at(level.m_46472_().m_135782_().toString(), stonePosition.m_121878_());
        // A core with no ledger entry reports as unbound with its own enabled flag; a statue with
        // no entry gets an empty tag.
        if (entry.isEmpty()) {
            if (core) {
                data.m_128359_("State", "unbound");
                data.m_128379_("Enabled", ((StatueCoreBlockEntity) block).enabled());
                data.m_128359_("FuelReason", "fuel_empty");
            }
            return data;
        }
        CompoundTag post = runtime.peek(entry.get().m_128342_("Asset"));
        // The post must name this core's id, or the core reports nothing.
        if (core && (!post.m_128403_("Core") || !post.m_128342_("Core").equals(((StatueCoreBlockEntity) block).coreId()))) {
            return data;
        }
        // A statue's core source must read as an identity equal to the post's identity; an
        // unreadable source also yields an empty tag.
        if (!core && CoreIdentity.read(((StatueBlockEntity) block).coreSource())
                .filter(CorePostService.identity(runtime, post)::equals)
                .isEmpty()) {
            return data;
        }

        String phase = post.m_128461_("Phase");
        // A dormant post with DecorationDetached set reports "detached"; other phases are
        // lowercased with the root locale, so "REBUILD_COOLDOWN" becomes "rebuild_cooldown"
        // whatever the default locale.
        data.m_128359_("State", post.m_128471_("DecorationDetached") && phase.equals("DORMANT")
                ? "detached" : phase.toLowerCase(java.util.Locale.ROOT));
        data.m_128379_("Enabled", post.m_128471_("Enabled"));
        if (!post.m_128469_("Stone").m_128456_()) {
            data.m_128359_("Role", post.m_128461_("Role"));
        }
        CoreSoulSupply.status(level, post, data);
        if (Set.of("ACTIVE", "RETURNING", "REBUILD_COOLDOWN", "RESTORING").contains(phase)
                && CorePostService.restoreBlocked(runtime, level, post)) {
            data.m_128379_("Blocked", true);
        }

        LivingEntity member = member(level, runtime, post, "Member");
        boolean deployed = Set.of("ACTIVE", "RETURNING").contains(phase);
        boolean pair = post.m_128461_("Role").equals("CAVALRY");
        // For a cavalry post that is not single stock and whose horse is not marked lost, an
        // unresolvable horse member leaves it waiting while deployed.
        boolean midair = pair && !CoreCavalryStock.single(post) && !post.m_128471_("HorseLost")
                && member(level, runtime, post, "HorseMember") == null;
        // A resolved member's health wins; otherwise Body health and the post's MaxHealth are used
        // when Body is a compound (tag type 10).
        if (deployed && (member == null || midair)) {
            data.m_128379_("Waiting", true);
        } else if (member != null) {
            data.m_128350_("Health", member.m_21223_());
            data.m_128350_("Max", member.m_21233_());
        } else if (post.m_128425_("Body", 10)) {
            data.m_128350_("Health", post.m_128469_("Body").m_128457_("Health"));
            data.m_128350_("Max", post.m_128457_("MaxHealth"));
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        // ReadyAt applies during rebuild cooldown and WakeReadyAt in every other phase.
        long wake = phase.equals("REBUILD_COOLDOWN") ? post.m_128454_("ReadyAt") : post.m_128454_("WakeReadyAt");
        if (wake > now) {
            // Adding 19 before dividing by 20 rounds up, so 21 remaining report 2 and exactly 20
            // report 1.
            data.m_128356_("Seconds", (wake - now + 19L) / 20L);
        }
        if (post.m_128471_("HorseLost")) {
            data.m_128379_("HorseLost", true);
            long horse = post.m_128454_("HorseRepairAt");
            if (horse > now) {
                data.m_128356_("HorseSeconds", (horse - now + 19L) / 20L);
            }
        }
        data.m_128379_("OwnerAway", CorePostService.owner(level, post) == null);
        // && binds tighter than ||, so Space is set in RESTORING, or in REBUILD_COOLDOWN once the
        // ready time has passed.
        if (phase.equals("RESTORING") || phase.equals("REBUILD_COOLDOWN") && wake <= now) {
            data.m_128379_("Space", true);
        }
        return data;
    }

    /**
     * Resolves the entity whose id the post stores under tag. It returns null unless the entity
     * passes the m_6084_ and m_213877_ checks, is IOwned by the post's Owner, and carries a
     * StatueCoreSource identity matching the ledger world and the post's Asset and Nonce.
     */
    private static LivingEntity member(ServerLevel level, CoreRuntime runtime, CompoundTag post, String tag) {
        if (!post.m_128403_(tag) || !(level.m_8791_(post.m_128342_(tag)) instanceof LivingEntity living)
                || !living.m_6084_() || living.m_213877_() || !(living instanceof IOwned owned)
                || !post.m_128342_("Owner").equals(owned.getOwnerId())) {
            return null;
        }
        Optional<CoreIdentity> source = CoreIdentity.read(living.getPersistentData().m_128469_("StatueCoreSource"));
        return source.filter(identity -> identity.world().equals(runtime.ledger().world())
                        && identity.asset().equals(post.m_128342_("Asset"))
                        && identity.nonce().equals(post.m_128342_("Nonce")))
                .isPresent() ? living : null;
    }
}
