/*
 * Registers the client-side goeticlegacy_sky_debug command, whose branches drive two pieces of
 * client state. The on, off and phase branches, plus four named phase presets, drive the debug
 * clock in MindCourtSkyTime. The level and event branches drive the preview and playback controls
 * in PersonalCourtSkyEventDirector. Each executor makes one static call, sends a §d (light purple)
 * chat line back to the source, and returns 1 as its success count. Phase-setting executors read
 * the current client level time through gameTime, so the debug clock starts counting from the tick
 * the command runs.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtSkyEventDirector;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 镜界时间调试命令。只改视觉相位或事件层，不影响服务器世界时间。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class MindCourtSkyDebugCommand {
    /**
     * Not instantiable; every member is static.
     */
    private MindCourtSkyDebugCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // Brigadier checks argument bounds before any executor runs, so executors only receive
        // phase in 0..1, level in 0..2, seek seconds in 0..52 and speed in 0.05..8. "level clear"
        // passes null instead of a number, and "event color" and "event time" trigger levels 1 and
        // 2 respectively.
        event.getDispatcher().register(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal(
                "goeticlegacy_sky_debug")
                .then(Commands.m_82127_("on").executes(ctx -> enable(ctx.getSource())))
                .then(Commands.m_82127_("off").executes(ctx -> disable(ctx.getSource())))
                .then(Commands.m_82127_("phase")
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0F, 1.0F))
                                .executes(ctx -> phase(ctx.getSource(), FloatArgumentType.getFloat(ctx, "value")))))
                .then(Commands.m_82127_("night").executes(ctx -> phase(ctx.getSource(), 0.21F)))
                .then(Commands.m_82127_("dawn").executes(ctx -> phase(ctx.getSource(), 0.42F)))
                .then(Commands.m_82127_("sunrise").executes(ctx -> phase(ctx.getSource(), 0.50F)))
                .then(Commands.m_82127_("sunset").executes(ctx -> phase(ctx.getSource(), 0.84F)))
                .then(Commands.m_82127_("level")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 2))
                                .executes(ctx -> previewLevel(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "value"))))
                        .then(Commands.m_82127_("clear").executes(ctx -> previewLevel(ctx.getSource(), null))))
                .then(Commands.m_82127_("event")
                        .then(Commands.m_82127_("color").executes(ctx -> previewEvent(ctx.getSource(), 1)))
                        .then(Commands.m_82127_("time").executes(ctx -> previewEvent(ctx.getSource(), 2)))
                        .then(Commands.m_82127_("seek")
                                .then(Commands.m_82129_("seconds", FloatArgumentType.floatArg(0.0F, 52.0F))
                                        .executes(ctx -> seekEvent(ctx.getSource(),
                                                FloatArgumentType.getFloat(ctx, "seconds")))))
                        .then(Commands.m_82127_("pause").executes(ctx -> pauseEvent(ctx.getSource())))
                        .then(Commands.m_82127_("resume").executes(ctx -> resumeEvent(ctx.getSource())))
                        .then(Commands.m_82127_("speed")
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.05F, 8.0F))
                                        .executes(ctx -> speedEvent(ctx.getSource(),
                                                FloatArgumentType.getFloat(ctx, "value")))))
                        .then(Commands.m_82127_("stop").executes(ctx -> stopEvent(ctx.getSource())))));
    }

    /**
     * Returns 0 when no client level is loaded. Otherwise it returns the level's m_46467_ value
     * narrowed to float.
     */
    private static float gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0F : (float) level.m_46467_();
    }

    private static int enable(net.minecraft.commands.CommandSourceStack source) {
        // Seeds the debug clock with the phase already on screen, so the sky does not jump. From
        // then on it loops once per 1,200 ticks, which is the 60 seconds at 20 ticks per second
        // that the message reports.
        MindCourtSkyTime.enableDebugTime(gameTime());
        source.m_288197_(() -> Component.m_237113_("§d[Sky] 调试时间已启用：60 秒循环"), false);
        return 1;
    }

    private static int disable(net.minecraft.commands.CommandSourceStack source) {
        // After this the sky returns to the director-driven or plain game-time phase. The next on
        // or phase command captures precession afresh.
        MindCourtSkyTime.disableDebugTime();
        source.m_288197_(() -> Component.m_237113_("§d[Sky] 已恢复正式天空时间"), false);
        return 1;
    }

    /**
     * The named presets also arrive here. Against MindCourtSkyTime's daylight arc (phases 0.42 to
     * 0.90), 0.21 and 0.42 both sit at the -16 degree floor. At 0.50 the arc is 0.167, sin gives
     * 0.5, and raising to 0.82 gives 0.566, so the sun is at -16 + 31 × 0.566 ≈ +1.6 degrees. At
     * 0.84 the sun is about -1.9 degrees.
     */
    private static int phase(net.minecraft.commands.CommandSourceStack source, float phase) {
        MindCourtSkyTime.setDebugPhase(gameTime(), phase);
        source.m_288197_(() -> Component.m_237113_(String.format("§d[Sky] 调试时间已启用，当前相位 %.2f", phase)),
                false);
        return 1;
    }

    private static int previewLevel(net.minecraft.commands.CommandSourceStack source, Integer level) {
        // Null, from "level clear", clears the preview; 0..2 sets it.
        PersonalCourtSkyEventDirector.setPreviewLevel(level);
        source.m_288197_(() -> Component.m_237113_(level == null
                ? "§d[Sky] 已清除客户端等级预览"
                : "§d[Sky] 客户端等级预览：" + level), false);
        return 1;
    }

    private static int previewEvent(net.minecraft.commands.CommandSourceStack source, int level) {
        // Only 1 or 2 reach this method, so the message treats anything other than 1 as the time
        // event.
        PersonalCourtSkyEventDirector.trigger(level);
        source.m_288197_(() -> Component.m_237113_(level == 1
                ? "§d[Sky] 预览：色彩苏生"
                : "§d[Sky] 预览：时间点火"), false);
        return 1;
    }

    private static int stopEvent(net.minecraft.commands.CommandSourceStack source) {
        PersonalCourtSkyEventDirector.stop();
        source.m_288197_(() -> Component.m_237113_("§d[Sky] 已停止扩容事件预览"), false);
        return 1;
    }

    private static int seekEvent(net.minecraft.commands.CommandSourceStack source, float seconds) {
        PersonalCourtSkyEventDirector.seekEvent(seconds);
        source.m_288197_(
                () -> Component.m_237113_(String.format("§d[Sky] 事件跳转至 %.2f 秒", seconds)),
                false);
        return 1;
    }

    private static int pauseEvent(net.minecraft.commands.CommandSourceStack source) {
        PersonalCourtSkyEventDirector.pauseEvent();
        source.m_288197_(() -> Component.m_237113_("§d[Sky] 事件已暂停"), false);
        return 1;
    }

    private static int resumeEvent(net.minecraft.commands.CommandSourceStack source) {
        PersonalCourtSkyEventDirector.resumeEvent();
        source.m_288197_(() -> Component.m_237113_("§d[Sky] 事件已继续"), false);
        return 1;
    }

    private static int speedEvent(net.minecraft.commands.CommandSourceStack source, float speed) {
        PersonalCourtSkyEventDirector.setEventSpeed(speed);
        source.m_288197_(() -> Component.m_237113_(String.format("§d[Sky] 事件速度 %.2fx", speed)), false);
        return 1;
    }
}
