/*
 * Draws glowing trails for geomancy arrows. The client tick records the position of each arrow
 * within 64 blocks of the camera into a per-arrow trail, for at most 64 arrows. render picks the
 * 12 nearest arrows, sets the glow shader uniforms and blend state, and emits a ribbon along each
 * trail and a star at the interpolated head through the projectile effect batch. Both methods
 * first reset the tracked arrows when the client level changes.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.GlowGeometry;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.client.visual.projectile.TrailPath;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGeomancyArrow;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StatueArrowVisuals {
    private static final GlowGeometry.Palette COLOR = new GlowGeometry.Palette(0.72F,0.30F,1.00F);
    private record Flight(StatueGeomancyArrow arrow, TrailPath trail) {}
    /**
     * Arrows are keyed by UUID, and new arrows are refused once 64 are tracked, while existing
     * ones keep growing.
     */
    private static final Map<UUID, Flight> FLIGHTS = new LinkedHashMap<>();
    private static ClientLevel world;

    private static void ensureWorld() { ClientLevel current=Minecraft.m_91087_().f_91073_; if(world!=current){FLIGHTS.clear(); world=current;} }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){FLIGHTS.clear(); world=null;}
    /**
     * 4096 is 64 squared, so arrows farther than 64 blocks from the camera are dropped and not
     * picked up again. Every arrow still in range appends its current position each tick.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){ if(event.phase!=TickEvent.Phase.END)return; ensureWorld(); Minecraft minecraft=Minecraft.m_91087_(); if(world==null||minecraft.m_91104_())return; Vec3 camera=minecraft.f_91063_.m_109153_().m_90583_(); FLIGHTS.values().removeIf(f->f.arrow.m_213877_()||f.arrow.m_9236_()!=world||f.arrow.m_20238_(camera)>4096D); for(Entity entity:world.m_104735_()) if(entity instanceof StatueGeomancyArrow arrow&&!arrow.m_213877_()&&arrow.m_20238_(camera)<=4096D){Flight flight=FLIGHTS.get(arrow.m_20148_()); if(flight==null&&FLIGHTS.size()<64){flight=new Flight(arrow,new TrailPath());FLIGHTS.put(arrow.m_20148_(),flight);} if(flight!=null)flight.trail.add(arrow.m_20182_());} }
    /**
     * The pose matrix only rotates by camera pitch and yaw plus 180, so geometry is passed with
     * the camera position. Time wraps every 24000 ticks and is converted to seconds. Depth writes
     * are off so the glow does not hide what lies behind it. On minimal particle settings the
     * trail is just the head and a point one block back along the velocity. Otherwise the trail is
     * sampled from the recorded path and limited to 16 points.
     */
    public static void render(RenderLevelStageEvent event){ ensureWorld(); if(world==null||ProjectileShaders.glow==null||FLIGHTS.isEmpty())return; Vec3 camera=event.getCamera().m_90583_(); List<Flight> visible=FLIGHTS.values().stream().filter(f->!f.arrow.m_213877_()&&f.arrow.m_20238_(camera)<4096D).sorted(Comparator.comparingDouble(f->f.arrow.m_20238_(camera))).limit(12).toList(); if(visible.isEmpty())return; Vec3 right=vec(new Vector3f(1,0,0).rotate(event.getCamera().m_253121_())); Vec3 up=vec(new Vector3f(0,1,0).rotate(event.getCamera().m_253121_())); Vec3 look=vec(event.getCamera().m_253058_()); Matrix4f pose=new Matrix4f().rotateX((float)Math.toRadians(event.getCamera().m_90589_())).rotateY((float)Math.toRadians(event.getCamera().m_90590_()+180)); float partial=event.getPartialTick(); float time=((world.m_46467_()%24000L)+partial)/20F; boolean minimal=Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()==ParticleStatus.MINIMAL; ProjectileEffectBatch.submit(List.of(), emission->{ RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(false); RenderSystem.enableBlend(); RenderSystem.blendFunc(1,769); ShaderInstance shader=ProjectileShaders.glow; shader.m_173356_("EffectTime").m_5985_(time); shader.m_173356_("Emission").m_5985_(emission?1F:0F); shader.m_173356_("BodyStrength").m_5985_(.60F); shader.m_173356_("CoreColor").m_5889_(1F,.90F,1F); shader.m_173356_("OuterColor").m_5889_(.42F,.12F,.70F); RenderSystem.setShader(()->shader); BufferBuilder buffer=Tesselator.m_85913_().m_85915_(); buffer.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85818_); for(Flight flight:visible){ Vec3 head=new Vec3(flight.arrow.f_19790_,flight.arrow.f_19791_,flight.arrow.f_19792_).m_165921_(flight.arrow.m_20182_(),partial); List<Vec3> trail=minimal?List.of(head,head.m_82546_(flight.arrow.m_20184_().m_82541_())):flight.trail.sample(head,2.5D).stream().limit(16).toList(); GlowGeometry.ribbon(buffer,pose,camera,trail,look,up,null,.075D,COLOR,.85F); GlowGeometry.star(buffer,pose,camera,head,right,up,.12D,.55D,COLOR,.65F); } BufferUploader.m_231202_(buffer.m_231175_()); }); }
    private static Vec3 vec(Vector3f v){return new Vec3(v.x,v.y,v.z);}
    private StatueArrowVisuals() {}
}
