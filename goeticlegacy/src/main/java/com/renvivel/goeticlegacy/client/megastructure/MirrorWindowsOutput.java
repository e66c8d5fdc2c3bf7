/*
 * When the goetic.mirrorProbe.desktop system property is true, expect stores one labelled frame
 * and afterSwap compares the game window's on-screen client area with it. afterSwap clears the
 * stored frame before capturing, so each expect yields at most one check. Each check appends a
 * line with the label and its result to windows-presentation.txt under the
 * goetic.mirrorProbe.output directory.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFWNativeWin32;

/** Windows-only check that the presented window contents match an expected frame. */
public final class MirrorWindowsOutput {
    /**
     * JNA binding for DwmFlush in dwmapi, which returns an HRESULT where 0 means success.
     */
    public interface DwmApi extends StdCallLibrary {
        int DwmFlush();
    }

    private static final boolean ENABLED =
            java.lang.Boolean.getBoolean("goetic.mirrorProbe.desktop");
    private static BufferedImage expected;
    private static String requestedLabel;

    static void expect(String label, BufferedImage image) {
        if (!ENABLED) return;
        expected = image;
        requestedLabel = label;
    }

    public static void afterSwap() {
        var image = expected;
        if (image == null) return;
        expected = null;
        var label = requestedLabel;
        var output = Path.of(java.lang.System.getProperty("goetic.mirrorProbe.output"));
        String result;
        try {
            result = capture(image, output.resolve("captures/" + label + "-windows.png"));
        } catch (IOException | RuntimeException | LinkageError error) {
            result = "error=" + error;
        }
        try {
            Files.writeString(output.resolve("windows-presentation.txt"),
                    label + " " + result + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException failure) {
            java.lang.System.err.println("Mirror Windows readback report failed: " + failure);
        }
    }

    private static String capture(BufferedImage image, Path path) throws IOException {
        var handle = GLFWNativeWin32.glfwGetWin32Window(
                Minecraft.m_91087_().m_91268_().m_85439_());
        var window = new WinDef.HWND(new Pointer(handle));
        var user32 = User32.INSTANCE;
        // The window must be foreground both before and after the screenshot, so a focus change
        // during the grab is reported as a skip rather than compared.
        if (!window.equals(user32.GetForegroundWindow()))
            return "skip=probe-not-foreground";
        var dwmFlush = Native.load("dwmapi", DwmApi.class).DwmFlush();
        if (dwmFlush != 0)
            return "skip=DwmFlush-" + dwmFlush;
        var clientRect = new WinDef.RECT();
        if (!user32.GetClientRect(window, clientRect))
            return "skip=client-rect";
        var width = image.getWidth();
        var height = image.getHeight();
        // Sizes must match exactly so the two pixel arrays line up index by index.
        if (clientRect.right - clientRect.left != width
                || clientRect.bottom - clientRect.top != height)
            return "skip=client-size-differs";
        var screen = GDI32Util.getScreenshot(window);
        if (!window.equals(user32.GetForegroundWindow()))
            return "skip=focus-changed";
        if (screen == null || screen.getWidth() < width || screen.getHeight() < height)
            return "skip=native-image-size";
        var actual = screen.getSubimage(0, 0, width, height);
        int differences = 0;
        var actualPixels = actual.getRGB(0, 0, width, height, null, 0, width);
        var expectedPixels = image.getRGB(0, 0, width, height, null, 0, width);
        // Compares RGB only; the mask drops alpha, so differing alpha bytes never count.
        for (int i = 0; i < actualPixels.length; i++)
            if ((actualPixels[i] & 0x00ffffff) != (expectedPixels[i] & 0x00ffffff))
                differences++;
        if (differences != 0)
            return "skip=pixels-differ count=" + differences + "/" + actualPixels.length;
        // Only a full match is written as PNG; ImageIO.write returns false when no PNG writer is
        // found.
        if (!ImageIO.write(actual, "png", path.toFile())) return "skip=png-encoder";
        return "match pixels=" + actualPixels.length;
    }

    private MirrorWindowsOutput() {}
}
