/*
 * Draws an orb charge effect in two steps: submit captures the transforms and timing of one frame,
 * and renderPending later replays the queued frames with those captured matrices. The effect
 * definition is looked up under a short or long name chosen by duration. Its layers are turned
 * into cached LayerPass objects, one render type each, whose uniforms are set from per-frame
 * fields. Each layer's mesh parts are posed by sampling their tracks and are written into the
 * vertex consumer triangle by triangle.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualRenderTypes;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Orb charge effect drawn on a held item; frames are queued and replayed later. */
public final class OrbChargeItemPass {
    /**
     * Snapshot of one frame: the view-combined pose and normal matrices, the projection, the
     * timing inputs, and the client world it was captured in.
     */
    private record Pending(Matrix4f pose,Matrix3f normal,Matrix4f projection,float ticks,int duration,float remaining,boolean first,Object world){}
    private static final OrbFrameQueue<Pending> PENDING=new OrbFrameQueue<>(8);
    private static final MultiBufferSource.BufferSource REPLAY=MultiBufferSource.m_109898_(new BufferBuilder(1<<18));
    /**
     * Clearing RECIPES as well as the queue forces every LayerPass and render type to be rebuilt
     * on the next render.
     */
    private OrbChargeItemPass(){} public static void clear(){RECIPES.clear();clearPending();}
    public static void clearPending(){PENDING.clear();}
    /**
     * The view matrix is folded into copies of the pose matrices here, so replay can run with an
     * identity model-view and still land in the same place.
     */
    public static void submit(UUID owner,PoseStack pose,float ticks,int duration,float remaining,boolean first,double distance){Matrix4f view=RenderSystem.getModelViewMatrix();PENDING.put(owner,first,distance,new Pending(new Matrix4f(view).mul(pose.m_85850_().m_252922_()),new Matrix3f(view).mul(pose.m_85850_().m_252943_()),new Matrix4f(RenderSystem.getProjectionMatrix()),ticks,duration,remaining,first,Minecraft.m_91087_().f_91073_));}
    public static void renderPending(boolean first){for(Pending frame:PENDING.take(first))renderFrame(frame);}
    /**
     * Frames captured in a different world, or while the second client field is null, are dropped
     * without drawing; the projection is swapped for the captured one before rendering.
     */
    private static void renderFrame(Pending frame){Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_!=frame.world||mc.f_91074_==null)return;try(EffectRenderState ignored=new EffectRenderState()){mc.m_91385_().m_83947_(true);RenderSystem.getProjectionMatrix().set(frame.projection);RenderSystem.getModelViewMatrix().identity();RenderSystem.applyModelViewMatrix();PoseStack pose=new PoseStack();pose.m_85850_().m_252922_().set(frame.pose);pose.m_85850_().m_252943_().set(frame.normal);render(pose,REPLAY,frame.ticks,frame.duration,frame.remaining);REPLAY.m_109911_();}finally{RenderSystem.applyModelViewMatrix();}}
    /**
     * sampleAge rescales ticks to a fixed time base: duration 10 and ticks 5 give 5*20/10 = 10,
     * duration 40 and ticks 20 give 20*60/40 = 30, and durations over 60 pass ticks through.
     * window(10) is (20-1)/20 = 0.95.
     */
    public static float clock(float ticks,int duration){return Math.max(0,ticks/20f);}public static float sampleAge(float ticks,int duration){return ticks*(duration<=60?(duration<=20?20f:60f)/Math.max(1,duration):1);}public static float window(int duration){return(sampleAge(duration,duration)-1)/20;}
    /**
     * Only layer index 7 blends additively and only indices below 5 write depth. apply runs when
     * the render type fetches its shader and reads the mutable age, clock, warmup, retire,
     * widthScale and window fields, so those hold whatever the last render call set. A float
     * uniform is its input value times its curve sample times its retire-curve sample;
     * PacketWindow is then overwritten with window and ViewRibbonWidth is scaled by widthScale.
     */
    private record Recipe(EffectDefinition definition,List<LayerPass> layers){}private static final Map<String,Recipe> RECIPES=new HashMap<>();private static final class LayerPass{final EffectDefinition.Layer layer;final boolean additive,depthWrite;final RenderType type;float age,clock,warmup,retire,widthScale,window;LayerPass(EffectDefinition.Layer layer,int index){this.layer=layer;additive=index==7;depthWrite=index<5;type=GfbsVisualRenderTypes.effect("orb_item_"+layer.mesh(),layer.texture(),()->{EffectShaders.materialState=this::apply;apply();return EffectShaders.mesh;},additive?"additive":"alpha",false,true,depthWrite);}void apply(){ShaderInstance s=EffectShaders.mesh;RenderSystem.enableBlend();RenderSystem.disableCull();RenderSystem.enableDepthTest();RenderSystem.blendEquation(32774);RenderSystem.blendFunc(770,additive?1:771);RenderSystem.depthMask(depthWrite);for(EffectDefinition.FloatBinding binding:layer.floats()){float value=input(binding.external(),binding.value())*binding.curve().sample(input(binding.curveInput(),0))*binding.retireCurve().sample(retire);if(binding.uniform().name().equals("ViewRibbonWidth"))value*=widthScale;if(binding.uniform().name().equals("PacketWindow"))value=window;s.m_173356_(binding.uniform().name()).m_5985_(value);}for(EffectDefinition.VectorBinding binding:layer.vectors()){VisualVec3 v=binding.value();s.m_173356_(binding.uniform().name()).m_5889_(v.x(),v.y(),v.z());}for(EffectDefinition.Vector2Binding binding:layer.vectors2()){VisualVec2 v=binding.value();s.m_173356_(binding.uniform().name()).m_7971_(v.x(),v.y());}}float input(String name,float fallback){return switch(name){case"$age","$layerAge"->age;case"warmup"->warmup;case"intensity"->1;case"seed"->.37f;case"$retire"->retire;case"$chargeClock","orbClock"->clock;default->fallback;};}}
    /**
     * The recipe is rebuilt only when the cached definition is a different instance. The layer
     * loop starts at 1, so layer 0 is never drawn, and durations of 6 or less draw only layers 5
     * and 6. For QUADS render types each triangle is sent as four corners, with the third index
     * repeated: indices 4,5,6 become 4,5,6,6. Parts whose sampled scale is zero or negative on any
     * axis are skipped.
     */
    public static void render(PoseStack pose,MultiBufferSource buffers,float ticks,int duration,float remaining){if(EffectShaders.mesh==null)return;String name=duration<=20?"short":"long";float sampleAge=sampleAge(ticks,duration);ResourceLocation id=EffectResources.location("goeticlegacy:orb_revision_"+name);if(!EffectResources.ids().contains(id))return;EffectDefinition def=EffectResources.require(id);Recipe recipe=RECIPES.get(name);if(recipe==null||recipe.definition!=def){ArrayList<LayerPass>layers=new ArrayList<>();for(int i=0;i<def.layers().size();i++)layers.add(new LayerPass(def.layers().get(i),i));recipe=new Recipe(def,layers);RECIPES.put(name,recipe);}pose.m_85836_();pose.m_85837_(.5322104375,1.1779849375,.53125);pose.m_85841_(.46F,.46F,.46F);for(int index=1;index<recipe.layers.size();index++){if(duration<=6&&index!=5&&index!=6)continue;LayerPass pass=recipe.layers.get(index);pass.age=sampleAge/20;pass.clock=clock(sampleAge,duration);pass.warmup=Math.min(1,ticks/4f);pass.window=window(duration);pass.retire=1-remaining;pass.widthScale=pose.m_85850_().m_252922_().getScale(new Vector3f()).x;VertexConsumer consumer=buffers.m_6299_(pass.type);for(MeshAssembly.Part part:ProceduralGeometry.assembly(pass.layer.mesh()).parts()){MeshAssembly.Pose p=duration>60&&(index==5||index==6)?OrbParticleTimeline.sample(part,pass.age,pass.window,pass.warmup,pass.retire):part.sample(part.chargeClock()?pass.clock:pass.age,.37f,pass.warmup,pass.retire,false);if(p.sx()<=0||p.sy()<=0||p.sz()<=0)continue;pose.m_85836_();pose.m_252880_(p.x(),p.y(),p.z());pose.m_252781_(p.rotation());pose.m_85841_(p.sx(),p.sy(),p.sz());for(int t=0;t<part.indices().length;t+=3){int count=pass.type.m_173186_()==VertexFormat.Mode.QUADS?4:3;for(int corner=0;corner<count;corner++){int v=part.indices()[t+Math.min(corner,2)];consumer.m_252986_(pose.m_85850_().m_252922_(),part.positions()[v*3],part.positions()[v*3+1],part.positions()[v*3+2]).m_85950_(part.colors()[v*4],part.colors()[v*4+1],part.colors()[v*4+2],part.colors()[v*4+3]).m_7421_(part.uv()[v*2],part.uv()[v*2+1]).m_86008_(0).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(),part.normals()[v*3],part.normals()[v*3+1],part.normals()[v*3+2]).m_5752_();}}pose.m_85849_();}}pose.m_85849_();}
}
