/*
 * Keeps per-asset soul payment receipts in each owner's persisted player data so a payment's
 * ledger after-image can be recovered from the player side. remember stores a receipt holding the
 * world, the base revision and the after-image; checkpoint needs that receipt already present,
 * rewrites it, forces a player save and confirms the written files. pending and recover use a
 * receipt only while its base revision equals the ledger record's revision, and ready prunes
 * receipts the ledger has moved past, seals the ledger on damaged ones and caps their number. An
 * offline owner makes each step skip, refuse or throw.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.Polarice3.Goety.utils.SEHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

final class CoreSoulPayment {
    /**
     * Names the compound under PlayerPersisted that maps asset UUID strings to receipts; ready
     * admits a new asset only while at most 63 entries exist, so at most 64 are held.
     */
    private static final String KEY="goeticlegacy_statue_soul_receipts";
    private CoreSoulPayment(){}

    /**
     * Creates PlayerPersisted and the receipt compound when missing, then returns the stored
     * receipt compound that remember and ready write into.
     */
    private static CompoundTag receipts(ServerPlayer player){ CompoundTag data=player.getPersistentData(); if(!data.m_128425_("PlayerPersisted",10)) data.m_128365_("PlayerPersisted",new CompoundTag()); CompoundTag persisted=data.m_128469_("PlayerPersisted"); if(!persisted.m_128425_(KEY,10)) persisted.m_128365_(KEY,new CompoundTag()); return persisted.m_128469_(KEY); }
    /**
     * Returns null when the asset has no receipt or the receipt is for an older revision, and
     * throws when it is malformed or ahead of the ledger. A receipt with BaseRevision 5 is
     * returned for Revision 5, ignored for Revision 6 and rejected for Revision 4.
     */
    private static CompoundTag pending(ServerPlayer player, CompoundTag current){ CompoundTag values=player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY); if(!values.m_128441_(current.m_128342_("Asset").toString())) return null; CompoundTag receipt=values.m_128469_(current.m_128342_("Asset").toString()); if(!receipt.m_128425_("BaseRevision",4)||receipt.m_128454_("BaseRevision")<0||!receipt.m_128403_("World")||!receipt.m_128342_("World").equals(current.m_128342_("World"))||!receipt.m_128425_("After",10)||receipt.m_263179_()>262400) throw new IllegalStateException("Damaged native payment receipt"); if(receipt.m_128454_("BaseRevision")>current.m_128454_("Revision")) throw new IllegalStateException("Future payment receipt"); if(receipt.m_128454_("BaseRevision")!=current.m_128454_("Revision")||!receipt.m_128403_("World")||!receipt.m_128342_("World").equals(current.m_128342_("World"))||!receipt.m_128425_("After",10)) return null; return receipt; }

    /**
     * With the owner offline or no matching receipt, current comes back unchanged. Otherwise the
     * after-image must name the same asset, this owner and the same revision, and pass ledger
     * validation, or an IllegalStateException is raised; a passing after-image replaces current.
     */
    static CompoundTag recover(MinecraftServer server, CompoundTag current){ ServerPlayer player=server.m_6846_().m_11259_(current.m_128342_("Owner")); if(player==null) return current; CompoundTag receipt=pending(player,current); if(receipt==null) return current; CompoundTag after=receipt.m_128469_("After"); if(!after.m_128403_("Asset")||!after.m_128342_("Asset").equals(current.m_128342_("Asset"))||!after.m_128403_("Owner")||!after.m_128342_("Owner").equals(player.m_20148_())||after.m_128454_("Revision")!=current.m_128454_("Revision")) throw new IllegalStateException("Conflicting payment after-image"); try{CoreRuntime.get(server).ledger().validate(after);}catch(IOException bad){throw new IllegalStateException("Invalid payment after-image",bad);} return after.m_6426_(); }
    /**
     * Unlike recover, an offline owner is an error here. recover runs only for its checks, so a
     * conflicting or invalid receipt throws instead of returning true; its result is discarded.
     */
    static boolean hasReceipt(MinecraftServer server, CompoundTag current){ ServerPlayer player=server.m_6846_().m_11259_(current.m_128342_("Owner")); if(player==null) throw new IllegalStateException("Payment owner unavailable during abort"); if(pending(player,current)==null) return false; recover(server,current); return true; }
    // Prunes receipts whose ledger record is gone or already past them; a damaged receipt seals the ledger.
    static boolean ready(MinecraftServer server, CompoundTag current){ CoreRuntime runtime=CoreRuntime.get(server); if(runtime.saving()||runtime.waiting(current)||!fits(server,current)) return false; ServerPlayer player=server.m_6846_().m_11259_(current.m_128342_("Owner")); if(player==null) return false; CompoundTag values=receipts(player); for(String key:List.copyOf(values.m_128431_())){ try{ Optional<CompoundTag> base=runtime.ledger().get(UUID.fromString(key)); CompoundTag value=values.m_128469_(key); if(!base.isPresent()||value.m_128425_("BaseRevision",4)&&value.m_128454_("BaseRevision")>=0&&value.m_128454_("BaseRevision")<=base.get().m_128454_("Revision")&&value.m_128403_("World")&&value.m_128342_("World").equals(runtime.ledger().world())&&value.m_128425_("After",10)&&value.m_263179_()<=262400){ if(base.isEmpty()||base.get().m_128454_("Revision")>values.m_128469_(key).m_128454_("BaseRevision")) values.m_128473_(key); continue;} runtime.ledger().seal(); return false;} catch(IllegalArgumentException bad){values.m_128473_(key);} } return values.m_128441_(current.m_128342_("Asset").toString())||values.m_128440_()<=63; }
    /**
     * Tests a working tag with PaymentPending set to true; a size above 262144 or any validation
     * failure gives false. pending accepts receipts up to 262400, leaving 256 for the World and
     * BaseRevision fields around the After copy.
     */
    static boolean fits(MinecraftServer server, CompoundTag value){ CompoundTag bounded=value.m_6426_(); bounded.m_128379_("PaymentPending",true); if(bounded.m_263179_()>262144) return false; try{CoreRuntime.get(server).ledger().validate(bounded); return true;}catch(IOException|RuntimeException bad){return false;} }

    /**
     * Overwrites any earlier receipt for the same asset; BaseRevision is the current revision, so
     * pending returns this receipt until the ledger record's revision changes.
     */
    static void remember(MinecraftServer server, CompoundTag current){ ServerPlayer player=server.m_6846_().m_11259_(current.m_128342_("Owner")); if(player==null) throw new IllegalStateException("Remote source owner unavailable during payment"); if(current.m_263179_()>262144) throw new IllegalStateException("Payment after-image too large"); CompoundTag receipt=new CompoundTag(); receipt.m_128362_("World",current.m_128342_("World")); receipt.m_128356_("BaseRevision",current.m_128454_("Revision")); receipt.m_128365_("After",current.m_6426_()); receipts(player).m_128365_(current.m_128342_("Asset").toString(),receipt); }
    // Forces a player save and checks the written files hold the receipt, soul balance and inventory.
    static void checkpoint(MinecraftServer server, CompoundTag current) throws IOException{ ServerPlayer player=server.m_6846_().m_11259_(current.m_128342_("Owner")); if(player==null||pending(player,current)==null) throw new IOException("Pending native payment receipt missing"); remember(server,current); CompoundTag expected=receipts(player).m_6426_(); ListTag inventory=player.m_150109_().m_36026_(new ListTag()); int selected=player.m_150109_().f_35977_; int soul=SEHelper.getSESouls(player); if(server.m_7779_(player.m_36316_())) server.m_195514_(true,true,true); else server.m_6846_().m_11302_(); Path file=server.m_129843_(LevelResource.f_78176_).resolve(player.m_20149_()+".dat"); verify(NbtIo.m_128937_(file.toFile()),expected,soul,inventory,selected); if(server.m_7779_(player.m_36316_())){ Path level=server.m_129843_(LevelResource.f_78182_).resolve("level.dat"); if(!Files.isRegularFile(level)) throw new IOException("Singleplayer source checkpoint missing"); verify(NbtIo.m_128937_(level.toFile()).m_128469_("Data").m_128469_("Player"),expected,soul,inventory,selected); } }
    /**
     * All four values must equal those captured before the save: the receipt compound, the goety
     * soul energy value, the inventory list and the selected slot; a null tag or any difference
     * throws.
     */
    private static void verify(CompoundTag player, CompoundTag expected, int soul, ListTag inventory, int selected) throws IOException{ if(player==null||!player.m_128469_("ForgeData").m_128469_("PlayerPersisted").m_128469_(KEY).equals(expected)||player.m_128469_("ForgeCaps").m_128469_("goety:soulenergy").m_128451_("soulEnergy")!=soul||!player.m_128437_("Inventory",10).equals(inventory)||player.m_128451_("SelectedItemSlot")!=selected) throw new IOException("Remote source and payment receipt checkpoint not confirmed"); }
}
