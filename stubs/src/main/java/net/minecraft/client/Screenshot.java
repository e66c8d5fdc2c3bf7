// Stand-in for net.minecraft.client.Screenshot (host/library type; only what the mod uses).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Writes the target's image to screenshots/name (or a dated name) and reports where. */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> message) {
        File directory = new File(gameDirectory, "screenshots");
        directory.mkdirs();
        String fileName = name != null ? name
                : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        File file = new File(directory, fileName);
        try (NativeImage image = m_92279_(target)) {
            image.m_85066_(file.toPath());
            message.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            message.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** A copy of the target's pixels; nothing is drawn here, so the image is blank. */
    public static NativeImage m_92279_(RenderTarget target) {
        return new NativeImage(target.f_83915_, target.f_83916_, false);
    }
}
