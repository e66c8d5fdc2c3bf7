// Stand-in for Forge's net.minecraftforge.fml.InterModComms (host type; keeps messages for the host to hand on).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class InterModComms {
    /** One message: who sent it, to which mod, under which method name, and its lazy payload. */
    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> thing) {
    }

    private static final List<IMCMessage> MESSAGES = new ArrayList<>();

    public static synchronized boolean sendTo(String modId, String method, Supplier<?> thing) {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        String sender = context == null ? "" : context.getContainer().getModId();
        MESSAGES.add(new IMCMessage(sender, modId, method, thing));
        return true;
    }

    /** Host: every message sent so far, in order. */
    public static synchronized List<IMCMessage> getMessages() {
        return List.copyOf(MESSAGES);
    }
}
