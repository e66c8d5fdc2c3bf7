/*
 * Draws the charge visuals of the Gale's Wake ultimate on the client, in the world and in the
 * first-person hand. Each AFTER_LEVEL pass picks the nearest eligible players. For each one that
 * is charging, it keeps one running effect instance in ORB_FLOWS posed at a chest-height anchor
 * and batches camera-relative point geometry from layers 5 and 6 of the orb effect into one
 * triangle draw. Flows that no player refreshed in a pass are stopped, and so are all flows when
 * the source definition is rebuilt, when rendering is turned off, or on logout. renderHand draws
 * the same two layers into the first-person hand through a quad-based render type.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWindPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.MeshAssembly;
import com.renvivel.goeticlegacy.client.visual.runtime.ProceduralGeometry;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registers the static handlers on the Forge event bus on the client side, so the class loads no
 * rendering code on a dedicated server.
 */
@Mod.EventBusSubscriber(modid="goeticlegacy",value=Dist.CLIENT)
public final class GalesWakeUltimateCharge {
  /**
   * World-space grip points keyed by player UUID, holding only finite vectors. The map is emptied
   * at the AFTER_SKY stage of every frame and on logout, so an entry lives only for the frame it
   * was captured in.
   */
  private static final Map<UUID,Vec3> GRIPS=new HashMap<>();
  /**
   * One running effect per caster, keyed by UUID. Each render pass rebuilds the set of active
   * owners and stops and removes every entry outside it, so an entry survives only while its
   * player is still drawn.
   */
  private static final Map<UUID,OrbFlow> ORB_FLOWS=new HashMap<>();
  /**
   * orbSource is the definition that orbCoarse was built from. Comparing by identity lets
   * coarseDefinition notice when resources are reloaded.
   */
  private static EffectDefinition orbSource,orbCoarse;
  /**
   * Colors are packed as 0xRRGGBB and unpacked by vertex. enabled is flipped by the client
   * command, and turning it off stops the running flows on the next render pass.
   */
  private static final int JADE=0x49DBC1,PALE=0xB9FFF0;private static boolean enabled=true;private GalesWakeUltimateCharge(){}

  /**
   * Drops null input or any NaN or infinite component, so later distance checks never see
   * non-finite values. A later call for the same player overwrites the earlier grip.
   */
  public static void captureGrip(UUID player,Vec3 worldGrip){if(worldGrip==null||!Double.isFinite(worldGrip.x)||!Double.isFinite(worldGrip.y)||!Double.isFinite(worldGrip.z))return;GRIPS.put(player,worldGrip);}

  /**
   * Adds "gl_galeswake_charge on|off" as a client command, but only outside a production
   * environment.
   */
  @SubscribeEvent public static void commands(RegisterClientCommandsEvent e){if(FMLEnvironment.production)return;e.getDispatcher().register(Commands.literal("gl_galeswake_charge").then(Commands.literal("on").executes(c->toggle(c.getSource(),true))).then(Commands.literal("off").executes(c->toggle(c.getSource(),false))));}
  /**
   * Returns 1 as the command's success count. The false argument keeps the feedback message from
   * being broadcast to operators.
   */
  private static int toggle(CommandSourceStack s,boolean v){enabled=v;s.sendSuccess(()->Component.literal("Gale's Wake charge "+(enabled?"on":"off")),false);return 1;}

  /**
   * Skipped entirely during mirror capture, so a reflection pass neither clears grips nor stops
   * flows. Players are filtered, sorted nearest first, and cut to 8. Those not in CHARGE with draw
   * < 0, and the local player in first person, are then skipped. GL state is set up once, at the
   * first drawable player. The view matrix becomes camera rotation only because every vertex is
   * already camera-relative. age is in seconds: for start 1000 and now 1050.5 it is 2.525. The
   * finally block stops stale flows and restores the saved matrices, even when drawing throws.
   */
  @SubscribeEvent(priority=EventPriority.LOW) public static void render(RenderLevelStageEvent e){if(MirrorReflectionRenderer.isCapturing())return;if(e.getStage()==RenderLevelStageEvent.Stage.AFTER_SKY){GRIPS.clear();return;}if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL)return;if(!enabled){clearOrbFlows();return;}Minecraft mc=Minecraft.getInstance();ClientLevel level=mc.level;if(level==null||mc.getOverlay()!=null)return;Vec3 camera=e.getCamera().getPosition();double now=level.getGameTime()+e.getPartialTick();Matrix4f projection=new Matrix4f(RenderSystem.getProjectionMatrix());Matrix4f view=new Matrix4f(RenderSystem.getModelViewMatrix());BufferBuilder buffer=Tesselator.getInstance().getBuilder();boolean begun=false;Set<UUID>activeFlows=new HashSet<>();try{List<AbstractClientPlayer>nearby=level.players().stream().filter(p->p.isAlive()&&visible(GalesWakeUltimateClient.activeState(p.getUUID()),now)&&camera.distanceToSqr(p.getPosition(e.getPartialTick()))<48.0*48.0).sorted(Comparator.comparingDouble(p->camera.distanceToSqr(p.getPosition(e.getPartialTick())))).limit(8).toList();for(Player player:nearby){PacketGalesWakeUltimateState cast=GalesWakeUltimateClient.activeState(player.getUUID());if(cast==null||!player.isAlive()||player==mc.player&&mc.options.getCameraType().isFirstPerson()||cast.phase()!=GalesWakeUltimateState.Phase.CHARGE||cast.draw()>=0)continue;Vec3 center=player.getPosition(e.getPartialTick());double distanceSq=camera.distanceToSqr(center);if(distanceSq>48.0*48.0)continue;double age=(now-cast.start())/20.0;syncOrbFlow(level,player,cast,center,age);activeFlows.add(player.getUUID());if(!begun){begun=true;RenderSystem.getProjectionMatrix().set(e.getProjectionMatrix());RenderSystem.getModelViewMatrix().set(new Matrix4f().rotate(Axis.XP.rotationDegrees(e.getCamera().getXRot())).rotate(Axis.YP.rotationDegrees(e.getCamera().getYRot()+180.0F)));RenderSystem.enableDepthTest();RenderSystem.depthMask(false);RenderSystem.disableCull();RenderSystem.enableBlend();RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);RenderSystem.setShader(GameRenderer::getPositionColorShader);buffer.begin(VertexFormat.Mode.TRIANGLES,DefaultVertexFormat.POSITION_COLOR);}drawOrbPoints(buffer,player,center,camera,age);}if(begun)BufferUploader.drawWithShader(buffer.end());}finally{ORB_FLOWS.entrySet().removeIf(entry->{if(activeFlows.contains(entry.getKey()))return false;entry.getValue().effect().stop();return true;});if(begun){RenderSystem.getProjectionMatrix().set(projection);RenderSystem.getModelViewMatrix().set(view);RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.disableBlend();RenderSystem.defaultBlendFunc();}}}

  /**
   * level and serial identify the world and cast an instance belongs to. A mismatch in either
   * forces a restart.
   */
  private record OrbFlow(ClientLevel level,long serial,EffectInstance effect){}
  /**
   * Stops each instance before the map is cleared, because a cleared entry is never revisited.
   */
  private static void clearOrbFlows(){ORB_FLOWS.values().forEach(flow->flow.effect().stop());ORB_FLOWS.clear();}
  /**
   * Returns null while the orb resource is not loaded. Otherwise it returns the cached subset
   * unless the loaded definition object has changed. On a rebuild, old flows are stopped first,
   * then layers 1–4 and 7 are copied with any "Tint" vector rebound to the runtime parameter
   * "jadeTint". The source therefore needs at least eight layers.
   */
  public static EffectDefinition coarseDefinition(){ResourceLocation id=EffectResources.location("goeticlegacy:orb_revision_long");if(!EffectResources.ids().contains(id))return null;EffectDefinition source=EffectResources.require(id);if(source==orbSource&&orbCoarse!=null)return orbCoarse;clearOrbFlows();orbSource=source;ArrayList<EffectDefinition.Layer>selected=new ArrayList<>();for(int index:new int[]{1,2,3,4,7}){EffectDefinition.Layer layer=source.layers().get(index);ArrayList<EffectDefinition.VectorBinding>vectors=new ArrayList<>();for(EffectDefinition.VectorBinding binding:layer.vectors())vectors.add(binding.uniform().name().equals("Tint")?new EffectDefinition.VectorBinding(binding.uniform(),binding.value(),"jadeTint"):binding);selected.add(new EffectDefinition.Layer(layer.mesh(),layer.material(),layer.sampler(),layer.texture(),layer.transform(),layer.scaleZParameter(),layer.scale(),layer.floats(),vectors,layer.vectors2(),layer.rotation(),layer.timing(),layer.scaleCurveInput(),layer.retireScaleCurve()));}orbCoarse=new EffectDefinition(source.id(),source.lifetimeTicks(),selected,source.budgetGroup());return orbCoarse;}

  /**
   * Restarts the flow when its level, its cast serial or its stopped state no longer matches. If
   * starting throws, the error is logged and the method returns, so the next frame tries again.
   * forward is the horizontal look; a horizontal part shorter than 0.1 falls back to (0,0,-1).
   * side is forward turned about Y, so forward (0,0,-1) gives side (1,0,0). The yaw atan2(-x,-z)
   * is 0 for that forward, which maps local -Z onto forward. Scale 2.5 matches the CPU-drawn
   * points.
   */
  private static void syncOrbFlow(ClientLevel level,Player player,PacketGalesWakeUltimateState cast,Vec3 center,double age){EffectDefinition definition=coarseDefinition();if(definition==null)return;UUID owner=player.getUUID();OrbFlow flow=ORB_FLOWS.get(owner);if(flow!=null&&(flow.level()!=level||flow.serial()!=cast.serial()||flow.effect().isStopped())){flow.effect().stop();ORB_FLOWS.remove(owner);flow=null;}if(flow==null){RuntimeParameters input=new RuntimeParameters().scalar("seed",0.37F).vector("jadeTint",new VisualVec3(0.55F,1.0F,0.82F));try{EffectInstance effect=EffectInstance.start(GfbsVisualAssetService.runtime().world(),level,cast.start(),definition,input,62);flow=new OrbFlow(level,cast.serial(),effect);ORB_FLOWS.put(owner,flow);}catch(RuntimeException error){LogUtils.getLogger().warn("Gale's Wake Orb charge could not start",error);return;}}Vec3 forward=player.getLookAngle();forward=new Vec3(forward.x,0,forward.z);if(forward.lengthSqr()<0.01)forward=new Vec3(0,0,-1);forward=forward.normalize();Vec3 side=new Vec3(-forward.z,0,forward.x);Vec3 anchor=center.add(side.scale(0.08)).add(forward.scale(0.22)).add(0,1.25,0);Quaternionf rotation=new Quaternionf().rotationY((float)Math.atan2(-forward.x,-forward.z));flow.effect().parameters().transform(VisualTransform.at(anchor).withRotation(rotation).withScale(2.5F)).scalar("orbClock",(float)age);}

  /**
   * Uses the same anchor and axes as syncOrbFlow, so the CPU points line up with the running
   * effect. Each part is sampled at age with seed 0.37, and parts whose sampled scale is not
   * positive are skipped. Layer 6 parts become glow discs. Layer 5 triangles are scaled, rotated,
   * then mapped as local x to side, y to up and -z to forward, times 2.5. Each index selects three
   * packed floats, x, y and z.
   */
  private static void drawOrbPoints(BufferBuilder buffer,Player player,Vec3 center,Vec3 camera,double age){ResourceLocation id=EffectResources.location("goeticlegacy:orb_revision_long");if(!EffectResources.ids().contains(id))return;List<EffectDefinition.Layer>layers=EffectResources.require(id).layers();if(layers.size()<=6)return;Vec3 forward=player.getLookAngle();forward=new Vec3(forward.x,0,forward.z);if(forward.lengthSqr()<0.01)forward=new Vec3(0,0,-1);forward=forward.normalize();Vec3 side=new Vec3(-forward.z,0,forward.x);Vec3 anchor=center.add(side.scale(0.08)).add(forward.scale(0.22)).add(0,1.25,0);for(int layer=5;layer<=6;layer++)for(MeshAssembly.Part part:ProceduralGeometry.assembly(layers.get(layer).mesh()).parts()){MeshAssembly.Pose sampled=part.sample((float)age,0.37F,1.0F,0.0F,false);if(sampled.sx()<=0||sampled.sy()<=0||sampled.sz()<=0)continue;Vec3 origin=anchor.add(side.scale(sampled.x()*2.5)).add(0,sampled.y()*2.5,0).add(forward.scale(-sampled.z()*2.5));if(layer==6){worldGlow(buffer,origin,camera,0.0275*sampled.sx()*2.5);continue;}float[]positions=part.positions();for(int index:part.indices()){int v=index*3;Vector3f local=new Vector3f(positions[v]*sampled.sx(),positions[v+1]*sampled.sy(),positions[v+2]*sampled.sz());sampled.rotation().transform(local);Vec3 world=origin.add(side.scale(local.x*2.5)).add(0,local.y*2.5,0).add(forward.scale(-local.z*2.5));vertex(buffer,world.subtract(camera),PALE,0.75);}}}

  /**
   * drawOrbPoints for any caster whose charge point and horizontal forward are already known:
   * layers 5 and 6 are placed around anchor in the same frame (local +X to side, +Y to up, -Z to
   * forward), scaled by scale, and the layer 5 triangles take color. Used for the Sage's charge.
   */
  public static void drawChargePoints(BufferBuilder buffer,Vec3 anchor,Vec3 forward,Vec3 camera,double age,double scale,int color){ResourceLocation id=EffectResources.location("goeticlegacy:orb_revision_long");if(!EffectResources.ids().contains(id))return;List<EffectDefinition.Layer>layers=EffectResources.require(id).layers();if(layers.size()<=6)return;Vec3 side=new Vec3(-forward.z,0,forward.x);for(int layer=5;layer<=6;layer++)for(MeshAssembly.Part part:ProceduralGeometry.assembly(layers.get(layer).mesh()).parts()){MeshAssembly.Pose sampled=part.sample((float)age,0.37F,1.0F,0.0F,false);if(sampled.sx()<=0||sampled.sy()<=0||sampled.sz()<=0)continue;Vec3 origin=anchor.add(side.scale(sampled.x()*scale)).add(0,sampled.y()*scale,0).add(forward.scale(-sampled.z()*scale));if(layer==6){worldGlow(buffer,origin,camera,0.0275*sampled.sx()*scale);continue;}float[]positions=part.positions();for(int index:part.indices()){int v=index*3;Vector3f local=new Vector3f(positions[v]*sampled.sx(),positions[v+1]*sampled.sy(),positions[v+2]*sampled.sz());sampled.rotation().transform(local);Vec3 world=origin.add(side.scale(local.x*scale)).add(0,local.y*scale,0).add(forward.scale(-local.z*scale));vertex(buffer,world.subtract(camera),color,0.75);}}}

  /**
   * Builds a camera-facing disc from two fans of 8 triangles. The outer fan has the full size with
   * a center alpha of 110/255, and the inner fan has 0.38 of the size with a center alpha of
   * 210/255. Rim vertices have alpha 0, so each fan fades outward. right and up span the plane
   * perpendicular to the camera direction.
   */
  private static void worldGlow(BufferBuilder buffer,Vec3 center,Vec3 camera,double size){Vec3 facing=camera.subtract(center).normalize();Vec3 right=new Vec3(0,1,0).cross(facing).normalize();Vec3 up=facing.cross(right).normalize();for(int ring=0;ring<2;ring++){double radius=size*(ring==0?1.0:0.38);int alpha=ring==0?110:210;for(int segment=0;segment<8;segment++){double a=Math.PI*segment/4.0,b=Math.PI*(segment+1)/4.0;vertex(buffer,center.subtract(camera),PALE,alpha/255.0);vertex(buffer,center.add(right.scale(radius*Math.cos(a))).add(up.scale(radius*Math.sin(a))).subtract(camera),PALE,0);vertex(buffer,center.add(right.scale(radius*Math.cos(b))).add(up.scale(radius*Math.sin(b))).subtract(camera),PALE,0);} } }

  /**
   * Because && binds tighter than ||, a state counts if it is CHARGE, if it is CANCEL, or if it
   * has a draw time at most 4.4 ticks in the past.
   */
  private static boolean visible(PacketGalesWakeUltimateState c,double now){return c!=null&&(c.phase()==GalesWakeUltimateState.Phase.CHARGE||c.phase()==GalesWakeUltimateState.Phase.CANCEL||c.draw()>=0&&now>=c.draw()&&now-c.draw()<4.4);}

  /**
   * Horizontal forward falls back from the actor's look to the cast's look and then to +Z. charge
   * reaches 1 at 3 s, and the ground ribbons fade in between 0.95 s and 1.4 s. innerRadius is
   * clamped to [6.1, 8.3]. Three ground lanes of 16 segments each run inward. A sin^6 pulse moves
   * along them, and opacity fades over the first 10% and the last 12%. groundHeights caches
   * block-column heights shared by all lanes.
   */
  private static void drawCast(BufferBuilder b,ClientLevel level,Player actor,PacketGalesWakeUltimateState c,Vec3 center,Vec3 grip,Vec3 cam,double age,double strength,boolean detail,double cancelAge){Vec3 forward=actor.getLookAngle();forward=new Vec3(forward.x,0,forward.z);if(forward.lengthSqr()<0.01)forward=new Vec3(c.look().x,0,c.look().z);if(forward.lengthSqr()<0.01)forward=new Vec3(0,0,1);forward=forward.normalize();Vec3 side=new Vec3(-forward.z,0,forward.x);double charge=smooth(age/3.0),groundAmount=smooth((age-0.95)/0.45)*strength,innerRadius=Math.max(6.1,Math.min(8.3,GalesWakeWindPreview.chargeInnerRadius(age)));Map<Long,Double>groundHeights=new HashMap<>();for(int lane=-1;lane<=1;lane++){Vec3 pp=groundPoint(level,center,forward,side,lane,0,age,innerRadius,groundHeights);for(int i=1;i<=16;i++){double next=i/16.0;Vec3 np=groundPoint(level,center,forward,side,lane,next,age,innerRadius,groundHeights);double packet=Math.pow(Math.max(0,Math.sin((next+age*(1.1+charge*0.6))*Math.PI*2)),6);double opacity=groundAmount*(0.10+0.32*packet)*smooth(next/0.10)*smooth((1-next)/0.12);flatStrip(b,pp,np,0.018+0.025*packet,cam,JADE,opacity);pp=np;} }
   // Two body ribbons, left and right, each of 14 camera-facing segments, fade in from 0.65 s over
   // 0.55 s. Their width and alpha follow a wave travelling upward.
   for(int lane:new int[]{-1,1}){Vec3 pp=bodyPoint(center,side,forward,lane,0);for(int i=1;i<=14;i++){double u=i/14.0,wave=0.55+0.45*Math.sin((u*1.8+age*(1.2+charge))*Math.PI*2);Vec3 np=bodyPoint(center,side,forward,lane,u);billboardStrip(b,pp,np,0.025+0.014*wave,cam,PALE,strength*smooth((age-0.65)/0.55)*(0.12+0.25*wave));pp=np;}
    // The tether from the top of each body lane to the grip is drawn only when the grip is within
    // 3 blocks of the player (squared distance below 9).
    if(grip!=null&&grip.distanceToSqr(center)<9.0){Vec3 chest=bodyPoint(center,side,forward,lane,1.0);billboardStrip(b,chest,grip,0.022,cam,JADE,strength*smooth((age-1.15)/0.65)*0.2);}}
   // Four arcs over the player fade in from 1.0 s over 0.7 s. env tapers each arc's width and
   // alpha to zero at both ends.
   double upper=strength*smooth((age-1.0)/0.7);for(int lane=0;lane<4;lane++){Vec3 pp=upperPoint(center,side,forward,grip,lane,0,age);for(int i=1;i<=12;i++){double u=i/12.0;Vec3 np=upperPoint(center,side,forward,grip,lane,u,age);double env=smooth(u/0.18)*smooth((1-u)/0.28);billboardStrip(b,pp,np,0.012+0.010*env,cam,JADE,upper*env*(0.14+0.07*Math.sin(age*5+u*9+lane)));pp=np;} }
   // Without detail, only the ribbons are drawn and the fragment particles are left out.
   if(!detail)return;
   // A negative or zero cancelAge keeps the fragments on their paths. A positive one drifts them
   // backward, as drawFragments does when released is false.
   drawFragments(b,level,actor,c,center,grip,cam,age,strength,cancelAge,false);}

  /**
   * The seed mixes the cast serial with both halves of the player UUID, so the pattern stays fixed
   * for a cast and differs between players. Each particle has its own phase offset and a lifetime
   * of 0.72–1.27 s, and u is its position within the current cycle. Indices 0–21 follow the ground
   * lanes, 22–37 the body lanes on alternating sides, and 38–47 the upper arcs. When departureAge
   * is positive, released particles fly forward and spread wide, while unreleased ones drift back
   * slightly. Every fifth particle is pale.
   */
  private static void drawFragments(BufferBuilder b,ClientLevel level,Player actor,PacketGalesWakeUltimateState c,Vec3 center,Vec3 grip,Vec3 cam,double age,double strength,double departureAge,boolean released){Vec3 forward=released?c.look():actor.getLookAngle();forward=new Vec3(forward.x,0,forward.z);if(forward.lengthSqr()<0.01)forward=new Vec3(0,0,1);forward=forward.normalize();Vec3 side=new Vec3(-forward.z,0,forward.x);double innerRadius=Math.max(6.1,Math.min(8.3,GalesWakeWindPreview.chargeInnerRadius(age)));Map<Long,Double>groundHeights=new HashMap<>();long seed=c.serial()^actor.getUUID().getMostSignificantBits()^actor.getUUID().getLeastSignificantBits();for(int i=0;i<48;i++){double offset=hash(seed,i,0),life=0.72+hash(seed,i,1)*0.55,cycle=age/life+offset,u=cycle-Math.floor(cycle);int lane=i%4;Vec3 pos=i<22?groundPoint(level,center,forward,side,i%3-1,u,age,innerRadius,groundHeights):i<38?bodyPoint(center,side,forward,(i&1)==0?-1:1,u):upperPoint(center,side,forward,grip,lane,u,age);if(departureAge>0){double spread=hash(seed,i,2)*2-1;pos=pos.add(forward.scale((released?5.0:-0.7)*departureAge)).add(side.scale(spread*departureAge*(released?1.8:0.9))).add(0,departureAge*(released?0.8:0.35),0);}double env=smooth(u/0.18)*smooth((1-u)/0.20);double size=i<22?0.018:i<38?0.026:0.014;diamond(b,pos,cam,size,i%5==0?PALE:JADE,strength*env*(i<22?0.42:0.56));}
   // Between 2.6 s and 3.0 s the grip diamond shrinks from 0.070 to 0.048. Its alpha factor rises
   // from 0.42 to 0.76 over the first 3 s.
   if(!released&&grip!=null&&grip.distanceToSqr(center)<9.0)diamond(b,grip,cam,0.070-0.022*smooth((age-2.6)/0.4),PALE,strength*(0.42+0.34*smooth(age/3.0)));}

  /**
   * In groundPoint, lane 0 points straight behind the player, and lanes ±1 are rotated 1.9 rad to
   * either side. The radius runs from innerRadius at u=0 to 0.8 at u=1, and the drift is zero at
   * both ends. The cache key puts block X in the high 32 bits and masked block Z in the low 32, so
   * a negative Z cannot sign-extend into X. bodyPoint rises from 0.12 to 1.48 while its side
   * offset narrows. upperPoint is a quadratic Bézier from a mouth at height 1.15, through a crest
   * at 2.7 (2.93 on odd lanes), to the grip or a point at height 1.45.
   */
  private static Vec3 groundPoint(ClientLevel level,Vec3 center,Vec3 forward,Vec3 side,int lane,double u,double age,double innerRadius,Map<Long,Double>groundHeights){double angle=lane*1.9;Vec3 radial=forward.scale(-Math.cos(angle)).add(side.scale(Math.sin(angle)));double radius=innerRadius+(0.8-innerRadius)*u,drift=0.12*Math.sin(u*10+lane*2.1+age*2)*Math.sin(u*Math.PI);Vec3 p=center.add(radial.scale(radius)).add(side.scale(drift));int blockX=(int)Math.floor(p.x),blockZ=(int)Math.floor(p.z);long key=((long)blockX<<32)^(blockZ&0xFFFFFFFFL);double y=groundHeights.computeIfAbsent(key,ignored->groundY(level,blockX,blockZ,center.y)).doubleValue();return new Vec3(p.x,y,p.z);}    private static Vec3 bodyPoint(Vec3 center,Vec3 side,Vec3 forward,int lane,double u){double angle=u*1.7+lane*0.32;return center.add(side.scale(lane*(0.58-0.27*u)+0.13*Math.sin(angle*3))).add(forward.scale(-0.16+0.22*Math.sin(angle))).add(0,0.12+1.36*u,0);}     private static Vec3 upperPoint(Vec3 center,Vec3 side,Vec3 forward,Vec3 grip,int lane,double u,double age){double spread=lane-1.5,sway=0.10*Math.sin(age*1.7+u*5+lane*1.4),mouth=0.47;Vec3 start=center.add(side.scale(spread*mouth)).add(forward.scale(-0.35)).add(0,1.15,0),crest=center.add(side.scale(spread*0.65)).add(forward.scale(-0.65)).add(0,2.7+0.23*(lane%2),0),end=grip!=null&&grip.distanceToSqr(center)<9.0?grip:center.add(side.scale(spread*0.22)).add(forward.scale(-0.15)).add(0,1.45,0);return start.scale((1-u)*(1-u)).add(crest.scale(2*u*(1-u))).add(end.scale(u*u)).add(side.scale(sway*Math.sin(u*Math.PI)));}
   /**
    * Scans at most 9 blocks downward from 3 above the reference height, clamped below the build
    * limit, and stops at the minimum build height. It ignores leaves, logs, blocks holding fluid
    * and collision shapes narrower than 0.99 in X or Z. It keeps the top surface nearest the
    * reference height, lifted by 0.035. If no block qualifies, it returns referenceY+0.035.
    */
   private static double groundY(ClientLevel level,int x,int z,double referenceY){BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos(x,Math.min(level.getMaxBuildHeight()-1,(int)Math.floor(referenceY)+3),z);double bestY=referenceY+0.035,bestDistance=Double.POSITIVE_INFINITY;for(int i=0;i<9&&pos.getY()>=level.getMinBuildHeight();i++){BlockState state=level.getBlockState(pos);if(!state.is(BlockTags.LEAVES)&&!state.is(BlockTags.LOGS)&&level.getFluidState(pos).isEmpty()){VoxelShape shape=state.getCollisionShape(level,pos);if(!shape.isEmpty()&&shape.bounds().getXsize()>=0.99&&shape.bounds().getZsize()>=0.99){double top=pos.getY()+shape.max(Direction.Axis.Y),distance=Math.abs(top-referenceY);if(distance<bestDistance){bestDistance=distance;bestY=top+0.035;}}}pos.move(Direction.DOWN);}return bestY;}

  /**
   * flatStrip widens the segment horizontally, perpendicular to its XZ direction, so it lies on
   * the ground. billboardStrip widens along delta × toCamera, so the ribbon faces the viewer.
   * diamond is a camera-facing square whose corners sit radius away along up and right. Each of
   * them returns early for near-zero geometry or non-positive alpha.
   */
  private static void flatStrip(BufferBuilder b,Vec3 a,Vec3 z,double width,Vec3 camera,int color,double alpha){Vec3 delta=z.subtract(a);if(delta.lengthSqr()<1e-8||alpha<=0)return;Vec3 side=new Vec3(-delta.z,0,delta.x).normalize().scale(width);quad(b,a.add(side),a.subtract(side),z.subtract(side),z.add(side),camera,color,alpha);} private static void billboardStrip(BufferBuilder b,Vec3 a,Vec3 z,double width,Vec3 camera,int color,double alpha){Vec3 delta=z.subtract(a);if(delta.lengthSqr()<1e-8||alpha<=0)return;Vec3 side=delta.cross(camera.subtract(a));if(side.lengthSqr()<1e-8)return;side=side.normalize().scale(width);quad(b,a.add(side),a.subtract(side),z.subtract(side),z.add(side),camera,color,alpha);} private static void diamond(BufferBuilder b,Vec3 center,Vec3 camera,double radius,int color,double alpha){if(alpha<=0)return;Vec3 facing=camera.subtract(center);Vec3 right=new Vec3(0,1,0).cross(facing);if(right.lengthSqr()<1e-8)return;right=right.normalize().scale(radius);Vec3 up=facing.cross(right).normalize().scale(radius);quad(b,center.add(up),center.add(right),center.subtract(up),center.subtract(right),camera,color,alpha);}
    /**
     * Each quad is emitted as triangles (a,b,c) and (a,c,d) because the world batch is in
     * TRIANGLES mode. vertex clamps alpha to [0,1] before scaling, so 0.75 becomes 191 and 1.4
     * becomes 255.
     */
    private static void quad(BufferBuilder b,Vec3 a,Vec3 z,Vec3 c,Vec3 d,Vec3 camera,int color,double alpha){vertex(b,a.subtract(camera),color,alpha);vertex(b,z.subtract(camera),color,alpha);vertex(b,c.subtract(camera),color,alpha);vertex(b,a.subtract(camera),color,alpha);vertex(b,c.subtract(camera),color,alpha);vertex(b,d.subtract(camera),color,alpha);} private static void vertex(BufferBuilder b,Vec3 p,int color,double alpha){b.vertex(p.x,p.y,p.z).color((color>>16)&0xFF,(color>>8)&0xFF,color&0xFF,(int)(Math.max(0,Math.min(1,alpha))*255)).endVertex();}

  /**
   * Applies the same gating as the world pass to the local player. RenderType.lightning takes
   * quads, so every mesh triangle is sent as four vertices with the third repeated. right and up
   * are the screen axes mapped back into local space by the inverse pose, which makes each glow
   * disc face the viewer. glowParticle emits center, a, b, b per segment for the same reason. Push
   * and pop stay balanced around each part.
   */
  public static void renderHand(LocalPlayer player,PoseStack pose,MultiBufferSource.BufferSource buffers){if(!enabled)return;Minecraft mc=Minecraft.getInstance();PacketGalesWakeUltimateState cast=GalesWakeUltimateClient.activeState(player.getUUID());if(cast==null||cast.phase()!=GalesWakeUltimateState.Phase.CHARGE||cast.draw()>=0||mc.level==null)return;double age=(mc.level.getGameTime()+mc.getFrameTime()-cast.start())/20.0;ResourceLocation id=EffectResources.location("goeticlegacy:orb_revision_long");if(!EffectResources.ids().contains(id))return;List<EffectDefinition.Layer>layers=EffectResources.require(id).layers();if(layers.size()<=6)return;pose.pushPose();pose.translate(0,-0.796875,0.00625);pose.scale(0.72F,0.72F,0.72F);var out=buffers.getBuffer(RenderType.lightning());Matrix4f inverse=new Matrix4f(pose.last().pose()).invert();Vector3f right=inverse.transformDirection(new Vector3f(1,0,0)).normalize(),up=inverse.transformDirection(new Vector3f(0,1,0)).normalize();for(int layer=5;layer<=6;layer++)for(MeshAssembly.Part part:ProceduralGeometry.assembly(layers.get(layer).mesh()).parts()){MeshAssembly.Pose sampled=part.sample((float)age,0.37F,1.0F,0.0F,false);if(sampled.sx()<=0||sampled.sy()<=0||sampled.sz()<=0)continue;if(layer==6){glowParticle(out,pose,sampled,right,up);continue;}pose.pushPose();pose.translate(sampled.x(),sampled.y(),sampled.z());pose.mulPose(sampled.rotation());pose.scale(sampled.sx(),sampled.sy(),sampled.sz());int[]indices=part.indices();float[]positions=part.positions();for(int i=0;i<indices.length;i+=3)for(int corner=0;corner<4;corner++){int v=indices[i+Math.min(corner,2)]*3;handVertex(out,pose,positions[v],positions[v+1],positions[v+2],0x8E,0xF6,0xD3,190);}pose.popPose();}pose.popPose();}     private static void glowParticle(VertexConsumer out,PoseStack pose,MeshAssembly.Pose sampled,Vector3f right,Vector3f up){float size=0.0275F*sampled.sx();for(int layer=0;layer<2;layer++){float radius=size*(layer==0?1.0F:0.38F);int centerAlpha=layer==0?110:210;for(int segment=0;segment<8;segment++){float a=(float)Math.PI*segment/4f,b=(float)Math.PI*(segment+1)/4f;handVertex(out,pose,sampled.x(),sampled.y(),sampled.z(),0xB9,0xFF,0xF0,centerAlpha);glowEdge(out,pose,sampled,right,up,radius,a);glowEdge(out,pose,sampled,right,up,radius,b);glowEdge(out,pose,sampled,right,up,radius,b);} } }
  /**
   * Places a rim point of radius radius at the given angle in the plane of right and up, around
   * the sampled center. Alpha 0 makes the fan fade to its edge.
   */
  private static void glowEdge(VertexConsumer out,PoseStack pose,MeshAssembly.Pose sampled,Vector3f right,Vector3f up,float radius,float angle){float x=sampled.x()+radius*(right.x()*(float)Math.cos(angle)+up.x()*(float)Math.sin(angle)),y=sampled.y()+radius*(right.y()*(float)Math.cos(angle)+up.y()*(float)Math.sin(angle)),z=sampled.z()+radius*(right.z()*(float)Math.cos(angle)+up.z()*(float)Math.sin(angle));handVertex(out,pose,x,y,z,0xB9,0xFF,0xF0,0);}
  /**
   * Coordinates are transformed by the current top pose matrix when the vertex is written.
   */
  private static void handVertex(VertexConsumer out,PoseStack pose,float x,float y,float z,int r,int g,int b,int a){out.vertex(pose.last().pose(),x,y,z).color(r,g,b,a).endVertex();}
  // Mixes seed, index and salt into a deterministic value in [0, 1).
  private static double hash(long seed,int index,int salt){long x=seed^index*0x9E3779B97F4A7C15L^salt*0xBF58476D1CE4E5B9L;x^=x>>>30;x*=0xBF58476D1CE4E5B9L;x^=x>>>27;x*=0x94D049BB133111EBL;x^=x>>>31;return(x>>>11)*(1.0/(1L<<53));}
  /**
   * Clamps the input to [0,1] and applies 3t²−2t³: 0.25 gives 0.15625, 0.5 gives 0.5, and anything
   * at or past 1 gives 1.
   */
  private static double smooth(double value){double t=Math.max(0,Math.min(1,value));return t*t*(3-2*t);} 
  /**
   * Clears grips and stops every running effect on logout, so none of them outlive the world they
   * were started in.
   */
  @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){GRIPS.clear();clearOrbFlows();}
}
