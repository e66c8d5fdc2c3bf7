/*
 * Manages the soul fuel kept in a core record's SoulSource slot. The fuel is either a totem that
 * holds its own souls or a soul-transfer item bound to an owner, which draws on that owner's soul
 * pool while the owner is online with it active. available, powered and canPay decide whether fuel
 * can be spent. debit and refund move souls, and a failed debit rolls the record back through the
 * runtime. use lets the post's owner insert or remove the item and commits the change through the
 * ledger, and status reports why fuel is unusable.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.Polarice3.Goety.utils.SEHelper;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.config.StatueCoreConfig;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

public final class CoreSoulSupply {
    public static final String SLOT = "SoulSource";
    private static final ResourceLocation TRANSFER = ResourceLocation.fromNamespaceAndPath("goety", "soul_transfer");

    private CoreSoulSupply() {
    }

    public static ItemStack source(CompoundTag record) {
        return ItemStack.m_41712_(record.m_128469_(SLOT));
    }

    public static boolean remote(ItemStack source) {
        return BuiltInRegistries.f_257033_.m_7981_(source.m_41720_())
                .equals(TRANSFER);
    }

    /**
     * A source qualifies only as a single, non-empty item that is a totem or the soul-transfer
     * item and whose saved tag reports a size of at most 8192.
     */
    static boolean valid(ItemStack source) {
        return !source.m_41619_() && source.m_41613_() == 1
                && (source.m_41720_() instanceof ITotem || remote(source))
                && source.m_41739_(new CompoundTag()).m_263179_() <= 8192;
    }

    /**
     * Totems pass on validity alone. A transfer item must also carry an owner UUID equal to owner.
     */
    public static boolean acceptable(ItemStack source, UUID owner) {
        return valid(source) && (!remote(source)
                || source.m_41782_() && source.m_41783_().m_128403_("owner")
                && owner.equals(source.m_41783_().m_128342_("owner")));
    }

    /**
     * Yields null for totems, unbound or foreign transfer items, an offline owner, or an owner
     * whose soul pool is not active.
     */
    static ServerPlayer pool(ServerLevel level, CompoundTag record) {
        ItemStack source = source(record);
        if (!remote(source) || !acceptable(source, record.m_128342_("Owner"))) {
            return null;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(record.m_128342_("Owner"));
        return owner != null && SEHelper.getSEActive(owner) ? owner : null;
    }

    /**
     * Negative counts are clamped to 0, so callers can compare the result directly against a cost.
     */
    public static int available(ServerLevel level, CompoundTag record) {
        ItemStack source = source(record);
        if (!valid(source)) {
            return 0;
        }
        if (source.m_41720_() instanceof ITotem) {
            return Math.max(0, ITotem.currentSouls(source));
        }
        ServerPlayer owner = pool(level, record);
        return owner == null ? 0 : Math.max(0, SEHelper.getSESouls(owner));
    }

    public static boolean powered(ServerLevel level, CompoundTag record) {
        // existing is used instead of get, so a server with no runtime reports unpowered and no
        // runtime is created.
        CoreRuntime runtime = CoreRuntime.existing(level.m_7654_());
        return runtime != null && runtime.ledger() != null && runtime.ledger().healthy()
                && !runtime.waiting(record)
                && available(level, record) > 0;
    }

    /**
     * The record's Revision must equal the ledger's current copy for its Asset, so a stale record
     * cannot pay. A zero amount skips the soul and remote-readiness checks but still needs a
     * healthy, idle ledger and a current record.
     */
    static boolean canPay(ServerLevel level, CompoundTag record, int amount) {
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        Optional<CompoundTag> current = runtime.ledger() == null ? Optional.empty()
                : runtime.ledger().get(record.m_128342_("Asset"));
        return runtime.ledger() != null && runtime.ledger().healthy() && !runtime.saving()
                && amount >= 0
                && !runtime.waiting(record)
                && current.isPresent() && current.get().m_128454_("Revision")
                == record.m_128454_("Revision") && (amount == 0
                || available(level, record) >= amount
                && (!remote(source(record))
                || CoreSoulPayment.ready(level.m_7654_(), record)));
    }

    static void prepare(CoreRuntime runtime, ServerLevel level, CompoundTag record, int amount)
            throws IOException {
        // Only a positive remote payment merges the runtime's prepared payment fields into the
        // record; totems need no preparation.
        if (amount > 0 && remote(source(record))) {
            record.m_128391_(runtime.preparePayment(record));
        }
    }

    /**
     * A rejected debit rolls record back in place and returns false, and a zero amount succeeds
     * without touching souls. A totem with 30 souls paying 12 is rewritten with 18 and stored back
     * in the record; the ledger is not updated here.
     */
    static boolean debit(ServerLevel level, CompoundTag record, int amount) throws IOException {
        if (!canPay(level, record, amount)) {
            return reject(level, record);
        }
        if (amount == 0) {
            return true;
        }
        ItemStack source = source(record);
        if (source.m_41720_() instanceof ITotem) {
            ITotem.setSoulsAmount(source, available(level, record) - amount);
            record.m_128365_(SLOT, source.m_41739_(new CompoundTag()));
            return true;
        }
        // A remote debit goes ahead only when the record carries PaymentPending; without it the
        // record is rolled back.
        if (!record.m_128471_("PaymentPending")) {
            return reject(level, record);
        }
        ServerPlayer owner = pool(level, record);
        if (owner == null || !SEHelper.decreaseSESouls(owner, amount)) {
            return reject(level, record);
        }
        SEHelper.sendSEUpdatePacket(owner);
        return true;
    }

    private static boolean reject(ServerLevel level, CompoundTag record) throws IOException {
        // When the runtime returns a clean record, this tag is emptied and refilled so every
        // holder of the same object sees the rollback. The key set is copied first so it is not
        // changed while being iterated. A null result leaves record as it was.
        CompoundTag clean = CoreRuntime.get(level.m_7654_()).abortUnspent(record.m_128342_("Asset"));
        if (clean != null) {
            for (String key : List.copyOf(record.m_128431_())) {
                record.m_128473_(key);
            }
            record.m_128391_(clean);
        }
        return false;
    }

    static void refund(ServerLevel level, CompoundTag record, int amount) throws IOException {
        if (amount <= 0) {
            return;
        }
        // A refund while the runtime is saving throws instead of changing the record.
        if (CoreRuntime.get(level.m_7654_()).saving()) {
            throw new IOException("Reentrant core refund");
        }
        ItemStack source = source(record);
        if (source.m_41720_() instanceof ITotem) {
            // addExact throws ArithmeticException instead of wrapping past Integer.MAX_VALUE.
            ITotem.setSoulsAmount(source, Math.addExact(ITotem.currentSouls(source), amount));
            record.m_128365_(SLOT, source.m_41739_(new CompoundTag()));
            return;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        // The record's restored form, without the wake payment and members and in phase RESTORING,
        // must fit the payment bounds before anything changes.
        CompoundTag intended = record.m_6426_();
        intended.m_128473_("WakePaid");
        intended.m_128473_("Member");
        intended.m_128473_("HorseMember");
        intended.m_128359_("Phase", "RESTORING");
        if (!CoreSoulPayment.fits(level.m_7654_(), intended)) {
            throw new IOException("Refund after-image exceeds bounds");
        }
        // The payment is prepared before the owner lookup, so with the owner offline the prepared
        // fields stay on the record and the method throws without crediting.
        record.m_128391_(runtime.preparePayment(record));
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(record.m_128342_("Owner"));
        if (owner == null) {
            throw new IOException("Remote wake refund waits for source owner");
        }
        SEHelper.setSESouls(owner, Math.addExact(SEHelper.getSESouls(owner), amount));
        SEHelper.sendSEUpdatePacket(owner);
    }

    static int wake(CompoundTag record) {
        // Every role other than cavalry and golem uses the infantry cost; rebuild follows the same
        // split.
        return switch (CorePostService.role(record)) {
            case CAVALRY -> Config.read(() -> StatueCoreConfig.WAKE_CAVALRY);
            case GOLEM -> Config.read(() -> StatueCoreConfig.WAKE_GOLEM);
            default -> Config.read(() -> StatueCoreConfig.WAKE_INFANTRY);
        };
    }

    static int rebuild(CompoundTag record) {
        return switch (CorePostService.role(record)) {
            case CAVALRY -> Config.read(() -> StatueCoreConfig.REBUILD_CAVALRY);
            case GOLEM -> Config.read(() -> StatueCoreConfig.REBUILD_GOLEM);
            default -> Config.read(() -> StatueCoreConfig.REBUILD_INFANTRY);
        };
    }

    public static InteractionResult use(
            StatueCoreBlockEntity post,
            ServerLevel level,
            Player player,
            InteractionHand hand
    ) {
        if (hand != InteractionHand.MAIN_HAND || player.m_5833_()
                || !player.m_20148_().equals(post.owner())) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.m_21120_(hand);
        // Sneaking with an empty hand means removal. Otherwise a one-item copy of the held stack
        // is what gets checked and stored.
        boolean remove = held.m_41619_() && player.m_6144_();
        ItemStack candidate = held.m_255036_(1);
        if (!remove && (player.m_6144_() || !acceptable(candidate, player.m_20148_()))) {
            return InteractionResult.PASS;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger ledger = runtime.ledger();
        if (ledger == null || !ledger.healthy() || runtime.busyMutation() || post.coreId() == null) {
            return InteractionResult.FAIL;
        }
        Optional<CompoundTag> core = ledger.core(post.coreId());
        CompoundTag record = core.isPresent() ? runtime.current(core.get().m_128342_("Asset")) : null;
        if (record != null && (!CorePostService.validCore(level, record)
                || !Set.of("DORMANT", "ACTIVE", "RETURNING", "REBUILD_COOLDOWN")
                .contains(record.m_128461_("Phase")))) {
            return InteractionResult.FAIL;
        }
        // Removing from an empty slot or inserting into a filled one is consumed without change,
        // so a source is never swapped in one step.
        if (remove && (record == null || source(record).m_41619_())
                || !remove && record != null && !source(record).m_41619_()) {
            return InteractionResult.CONSUME;
        }
        try {
            ItemStack resulting = remove ? source(record) : ItemStack.f_41583_;
            // A post with no record yet gets a new DORMANT spearman record. It is committed and
            // saved to disk with the post's chunk before the fuel changes.
            if (record == null) {
                long owned = ledger.records().stream()
                        .filter(candidateRecord -> candidateRecord.m_128403_("Core")
                                && player.m_20148_().equals(candidateRecord.m_128342_("Owner")))
                        .count();
                // Per-player limit on core records
                if (owned >= 64L) {
                    return InteractionResult.FAIL;
                }
                record = new CompoundTag();
                record.m_128362_("Nonce", UUID.randomUUID());
                record.m_128362_("Owner", player.m_20148_());
                record.m_128362_("Core", post.coreId());
                record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                record.m_128356_("CorePos", post.m_58899_().m_121878_());
                record.m_128356_("StonePos", post.m_58899_().m_7494_().m_121878_());
                record.m_128359_("Role", "SPEARMAN");
                record.m_128359_("Phase", "DORMANT");
                record.m_128365_("Stone", new CompoundTag());
                record.m_128379_("DecorationDetached", true);
                record.m_128379_("Enabled", post.enabled());
                record = ledger.commit(UUID.randomUUID(), -1L, record);
                CoreSaveFence.save(level, new ChunkPos(post.m_58899_()),
                        disk -> CoreSaveFence.blockMatches(disk, post.m_58899_(), post.m_58900_())
                                && CoreSaveFence.blockEntityMatches(
                                        disk, post.m_58899_(), "StatueCorePost", post.postTag()));
            }
            if (!CoreSoulPayment.ready(level.m_7654_(), record)) {
                return InteractionResult.FAIL;
            }
            // The change is first tried on a copy and checked against the payment bounds, so an
            // oversized item fails before the runtime is touched.
            CompoundTag intended = record.m_6426_();
            if (remove) {
                intended.m_128473_(SLOT);
            } else {
                intended.m_128365_(SLOT, candidate.m_41739_(new CompoundTag()));
            }
            if (!CoreSoulPayment.fits(level.m_7654_(), intended)) {
                return InteractionResult.FAIL;
            }
            record = runtime.preparePayment(record);
            if (remove) {
                record.m_128473_(SLOT);
            } else {
                record.m_128365_(SLOT, candidate.m_41739_(new CompoundTag()));
            }
            CoreSoulPayment.remember(level.m_7654_(), record);
            record = runtime.commit(record);
            // The player's hand changes only after the commit succeeds, so a failed commit leaves
            // the item with the player.
            if (remove) {
                player.m_21008_(hand, resulting);
            } else {
                held.m_41774_(1);
            }
            post.setSupplyView(source(record), powered(level, record));
            return InteractionResult.CONSUME;
        } catch (IOException | RuntimeException exception) {
            // An unexpected RuntimeException seals the ledger; an IOException only fails this
            // interaction.
            if (!(exception instanceof IOException)) {
                ledger.seal();
            }
            LogUtils.getLogger().error("Statue core supply change sealed at {}",
                    post.m_58899_(), exception);
            return InteractionResult.FAIL;
        }
    }

    static void status(ServerLevel level, CompoundTag record, CompoundTag status) {
        ItemStack source = source(record);
        status.m_128365_("SoulItem", source.m_41739_(new CompoundTag()));
        // The first matching reason wins, in the order empty, invalid, wrong owner, owner offline,
        // no souls. Recovery waiting overrides them all, and an empty reason writes no FuelReason
        // key.
        String reason = source.m_41619_() ? "fuel_empty"
                : !valid(source) ? "fuel_invalid"
                : remote(source) && !acceptable(source, record.m_128342_("Owner")) ? "fuel_owner"
                : remote(source) && pool(level, record) == null ? "fuel_offline"
                : available(level, record) == 0 ? "fuel_depleted" : "";
        if (CoreRuntime.get(level.m_7654_()).waiting(record)) {
            reason = "fuel_recovery";
        }
        if (!reason.isEmpty()) {
            status.m_128359_("FuelReason", reason);
        }
    }
}
