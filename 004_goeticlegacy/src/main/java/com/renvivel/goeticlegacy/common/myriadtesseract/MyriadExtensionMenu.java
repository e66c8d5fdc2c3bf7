package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MyriadExtensionMenu extends AbstractContainerMenu {
    public static final int WIDTH = 194;
    public static final int HEIGHT = 150;
    /**
     * Extension slots sit 27 pixels apart, so their x positions are 62, 89 and 116.
     */
    public static final int EXT_X = 62;
    public static final int EXT_Y = 33;
    public static final int INV_X = 16;
    public static final int INV_Y = 68;
    public static final int HOTBAR_Y = 126;
    private final InteractionHand hand;
    private final UUID instanceId;
    private final ItemStack myriad;
    private final SimpleContainer extensions;
    private boolean loading = true;

    /**
     * Client-side constructor; the hand is read from the buffer as an enum and passed to the main
     * constructor.
     */
    public MyriadExtensionMenu(int id, Inventory inventory, FriendlyByteBuf buf) { this(id, inventory, buf.m_130066_(InteractionHand.class)); }
    public MyriadExtensionMenu(int id, Inventory inventory, InteractionHand hand) {
        super(ModMenus.MYRIAD_EXTENSION_MENU.get(), id);
        this.hand = hand;
        myriad = inventory.f_35978_.m_21120_(hand);
        // Storage migration runs only on the server, and it runs before the instance id is read or
        // created.
        if (inventory.f_35978_ instanceof ServerPlayer sp) MyriadServantStorage.ensureMigrated(sp.m_284548_(), myriad);
        instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        // Writes slot changes back to the Myriad stack, except while the slots are being (re)loaded from it
        extensions = new SimpleContainer(3) { @Override public void m_6596_() { super.m_6596_(); if (loading) return; for (int i=0;i<3;i++) MyriadTesseractItem.setExtension(myriad,i,m_8020_(i)); if (inventory.f_35978_ instanceof ServerPlayer sp) MyriadServantStorage.ensureMigrated(sp.m_284548_(), myriad);} };
        // The flag is cleared only after all three slots are filled, so later player edits are
        // written back.
        for (int i=0;i<3;i++) extensions.m_6836_(i,MyriadTesseractItem.getExtension(myriad,i)); loading = false;
        for (int i=0;i<3;i++) m_38897_(new Slot(extensions,i,EXT_X+i*27,EXT_Y){
            @Override public boolean m_5857_(ItemStack stack){return EsotericTesseractAdapter.isTesseract(stack);} 
            @Override public boolean m_8010_(Player player){ return EsotericTesseractAdapter.entries(m_7993_().m_41784_()).isEmpty(); } 
            @Override public int m_6641_(){return 1;}
        });
        // Inventory indices 9-35 become menu slots 3-29, laid out in rows 18 pixels apart.
        for(int r=0;r<3;r++) for(int c=0;c<9;c++) m_38897_(new Slot(inventory,c+r*9+9,INV_X+c*18,INV_Y+r*18));
        // Hotbar indices 0-8 become menu slots 30-38.
        for(int c=0;c<9;c++) m_38897_(new Slot(inventory,c,INV_X+c*18,HOTBAR_Y));
    }
    /**
     * If the stack's extension data changed elsewhere, the slots are reset to match it. Only slots
     * that differ are replaced. Loading is raised meanwhile so the change hook does not write the
     * same data back.
     */
    @Override public void m_38946_(){ loading=true; for(int i=0;i<3;i++){ ItemStack actual=MyriadTesseractItem.getExtension(myriad,i); if(!ItemStack.m_41728_(actual,extensions.m_8020_(i))) extensions.m_6836_(i,actual); } loading=false; super.m_38946_(); }
    /**
     * The menu stays open only while the same hand holds a tesseract with the same instance id, so
     * swapping to a different tesseract closes it.
     */
    @Override public boolean m_6875_(Player player){ ItemStack held=player.m_21120_(hand); return held.m_41720_() instanceof MyriadTesseractItem && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held)); }
    /**
     * From slots 0-2, a stack goes to slots 3-38, filled from the end when the pickup check allows
     * it. From inventory, only tesseracts go into 0-2. Example: a tesseract on hotbar slot 0 (menu
     * 30) lands in the first extension slot that fits. The pre-move copy is returned on success.
     */
    @Override public ItemStack m_7648_(Player player,int index){ if(index<0||index>=f_38839_.size()) return ItemStack.f_41583_; Slot slot=f_38839_.get(index); if(!slot.m_6657_()) return ItemStack.f_41583_; ItemStack original=slot.m_7993_(); ItemStack copy=original.m_41777_(); if(index<3){ if(!slot.m_8010_(player)) return ItemStack.f_41583_; if(!m_38903_(original,3,f_38839_.size(),true)) return ItemStack.f_41583_; } else { if(!EsotericTesseractAdapter.isTesseract(original)) return ItemStack.f_41583_; if(!m_38903_(original,0,3,false)) return ItemStack.f_41583_; } if(original.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_(); return copy; }
}
