/*
 * Draws fading afterimages of a player while GalesSpearVisuals.charging holds, on the client. Each
 * frame, the player render layer records a snapshot of the model pose and world placement into a
 * per-player track, which is a time-limited deque. From that track it draws translucent quad bands
 * swept between consecutive snapshots, and two delayed ghost copies of the model interpolated from
 * older rows. When charging stops, a short release phase collapses ghosts and bands onto the
 * player before the track is dropped. Tick, logout, unload and reload handlers prune or clear the
 * shared static maps, which are also cleared whenever the client level changes.
 */
package com.renvivel.goeticlegacy.client.visual.spear;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Subscribed on the client event bus so the static tick, logout and unload handlers run; the
 * nested Registration class attaches instances to player renderers.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GalesSpearAfterimages extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One captured frame: t is game time plus partial tick, root maps model space to world space
     * relative to position, the three part lists follow parts() order, and corners holds
     * world-space box corners for bands (empty for interpolated samples).
     */
    private record Snapshot(double t, Vec3 position, Matrix4f root, List<PartPose> parts, List<Vector3f> scales,
                            List<Boolean> visible, ResourceLocation skin, boolean young, boolean riding,
                            boolean crouching, List<Vec3[]> corners) {
    }

    /**
     * Per-player history whose rows are in rising t order, at least 0.10 ticks apart, and after
     * trimming at most 32 long and under 3.2 ticks old.
     */
    private static final class Track {
        /**
         * Entity id captured when the track is created; the tick handler checks it still resolves
         * to a player with the map key's UUID.
         */
        int entity;
        final ArrayDeque<Snapshot> rows = new ArrayDeque<>();
        /**
         * NaN while charging; set to the first release frame's time, after which the release runs
         * for RELEASE_DURATION ticks.
         */
        double release = Double.NaN;
    }

    private GalesSpearAfterimages(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Keyed by player UUID; insertion order lets the oldest track be evicted once 64 are held.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RenderType> TYPES = new LinkedHashMap<>();
    /**
     * Level the tracks belong to; a mismatch with the client's current level triggers reset().
     */
    private static ClientLevel world;
    /**
     * This twelve-part order is fixed: Snapshot lists are indexed by it and corners() picks
     * indices 0 and 2 to 6 from it.
     */
    private static List<ModelPart> parts(PlayerModel<?> m) {
        return List.of(m.f_102808_, m.f_102809_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_,
                m.f_103378_, m.f_103375_, m.f_103374_, m.f_103377_, m.f_103376_);
    }

    /**
     * Clears every cache including echo state, so tracks and render types do not carry across
     * levels, sessions or resource reloads.
     */
    private static void reset() {
        TRACKS.clear(); TYPES.clear(); EQUIPMENT_TYPES.clear(); com.renvivel.goeticlegacy.client.visual.spear.GalesSpearEquipmentEcho.reset(); world = null;
    }

    /**
     * An absolute m33 above .5 rejects orthographic projections (m33 of 1) and keeps standard
     * perspective passes (m33 of 0); mirror capture passes are rejected as well.
     */
    static boolean eligible(AbstractClientPlayer p) { return tracked(p) && Math.abs(RenderSystem.getProjectionMatrix().m33()) <= .5f && !MirrorReflectionRenderer.isCapturing(); }
    /**
     * The player must be in the current client level, charging, and pass every listed state check;
     * for the local player the option camera check must also be false.
     */
    static boolean tracked(AbstractClientPlayer p) {
        var mc = Minecraft.m_91087_();
        return mc.f_91073_!=null && p.m_9236_()==mc.f_91073_ && GalesSpearVisuals.charging(p) && !p.m_20145_() && !p.m_21224_()
                && !p.m_5833_() && !p.m_20159_() && !p.m_21255_() && !p.m_6069_() && !p.m_5803_()
                && (p!=mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_());
    }
    /**
     * The same checks as tracked() minus the charging requirement, plus no mirror capture, so a
     * track can play its release after charging ends.
     */
    private static boolean releaseEligible(AbstractClientPlayer p) {
        var mc=Minecraft.m_91087_();
        return mc.f_91073_!=null && p.m_9236_()==mc.f_91073_ && !p.m_20145_() && !p.m_21224_()
                && !p.m_5833_() && !p.m_20159_() && !p.m_21255_() && !p.m_6069_() && !p.m_5803_()
                && (p!=mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_())
                && !MirrorReflectionRenderer.isCapturing();
    }
    /**
     * True until game time plus partial tick reaches release + 0.24; false when no release has
     * started.
     */
    static boolean releasing(AbstractClientPlayer p){var t=TRACKS.get(p.m_20148_());return t!=null&&Double.isFinite(t.release)&&Minecraft.m_91087_().f_91073_!=null&&Minecraft.m_91087_().f_91073_.m_46467_()+(double)Minecraft.m_91087_().m_91296_()<t.release+RELEASE_DURATION;} private static final double RELEASE_DURATION=.24;
    /**
     * Charging has stopped but render has not yet started the release, and the last row is at most
     * 1.25 ticks old; the tick handler keeps such tracks alive in that window.
     */
    static boolean releasePending(AbstractClientPlayer p){var t=TRACKS.get(p.m_20148_());return t!=null&&!t.rows.isEmpty()&&!Double.isFinite(t.release)&&!GalesSpearVisuals.charging(p)&&world!=null&&world.m_46467_()-t.rows.peekLast().t<=1.25;}

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limb, float amount, float partial, float age, float yaw, float pitch) {
        var mc = Minecraft.m_91087_();
        // The projection test runs first so non-perspective passes neither reset nor alter tracks.
        if (Math.abs(RenderSystem.getProjectionMatrix().m33()) > .5f) return;
        if (world != mc.f_91073_) { reset(); world = mc.f_91073_; }
        if (world == null) return;
        // Mirror capture passes draw nothing and leave tracks untouched as well.
        if (MirrorReflectionRenderer.isCapturing()) return;
        // Ineligible players either play the release or lose their track and echo state at once.
        if (!eligible(player)) { if (releaseEligible(player)) release(pose, buffers, light, player, partial); else { TRACKS.remove(player.m_20148_()); GalesSpearEquipmentEcho.discard(player.m_20148_()); } return; }
        // Fractional ticks keep rows taken within one tick ordered.
        double now = world.m_46467_() + (double) partial;
        Vec3 position = player.m_20318_(partial);
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 rel = camera.m_90583_().m_82546_(position);
        // root = translate(camera − player) · inverse view rotation · current pose, mapping model
        // coordinates to world coordinates relative to the player's interpolated position.
        Matrix4f root = new Matrix4f().translation((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_).mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix())).mul(pose.m_85850_().m_252922_());
        @SuppressWarnings("unchecked")
        var model = m_117386_();
        List<ModelPart> parts = parts(model);
        var current = snapshot(player, model, parts, root, position, now);
        var track = TRACKS.get(player.m_20148_());
        // A fresh track starts when time runs backward, more than 2 ticks pass, or the player
        // moved over 4 blocks (squared distance 16), so jumps don't get a band across them.
        if (track==null||track.rows.isEmpty()||now<track.rows.peekLast().t||now-track.rows.peekLast().t>2||position.m_82557_(track.rows.peekLast().position)>16) {
            // New tracks evict the oldest at 64. Charging again cancels a release, rows are added
            // at most every 0.10 ticks, and trimming caps age at 3.2 ticks and length at 32: rows
            // 0.10 apart would fill 33 in that window, so the cap drops one.
            track=new Track(); track.entity=player.m_19879_(); if(TRACKS.size()>=64)TRACKS.remove(TRACKS.keySet().iterator().next()); TRACKS.put(player.m_20148_(),track);
        } track.release=Double.NaN; if(track.rows.isEmpty()||now-track.rows.peekLast().t>=.10)track.rows.addLast(current);
        while(!track.rows.isEmpty()&&(now-track.rows.peekFirst().t>3.2||track.rows.size()>32))track.rows.removeFirst();
        // Nothing is drawn while the player stands still.
        if (player.m_20184_().m_165925_()<.0001&&position.m_82557_(player.m_20318_(0))<.00001) return;
        ribbon(pose, buffers, root, position, current, track.rows, now);
        // Ghost delays in ticks; the older ghost is fainter.
        double[] delays = {2.8, .8};
        float[] alphas = {.28f, .46f};
        for (int i = 0; i < 2; i++) {
            double requested = now - delays[i];
            // GalesSpearEquipmentEcho may supply a time to sample instead; a non-finite result
            // means the requested time is used.
            double echoTime = GalesSpearEquipmentEcho.sampleTime(player, requested, track.rows.peekFirst().t);
            Snapshot sample = sample(track.rows, Double.isFinite(echoTime) ? echoTime : requested);
            // sample() gives null when the time precedes the oldest row; ghosts within .025 blocks
            // of the player are skipped.
            if (sample == null || position.m_82557_(sample.position) < .025D * .025D) continue;
            GalesSpearEquipmentEcho.render(pose, buffers, light, player, root, position, now, delays[i], echoTime);
            // Paired with the pop in finally, which also puts the shared model's parts and flags
            // back to the current frame for later layers.
            pose.m_85836_();
            try {
                Vec3 offset = sample.position.m_82546_(position);
                // Inverting root cancels the current placement, the translate moves to the sampled
                // position, and sample.root re-applies the sampled placement, so the ghost appears
                // where the player was.
                Matrix4f target = new Matrix4f(root).invert().translate((float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_).mul(sample.root);
                pose.m_252931_(target);
                // The normal matrix gets the same transform so shading follows the ghost's
                // orientation.
                pose.m_85850_().m_252943_().mul(target.normal(new Matrix3f()));
                // Parts are shared with the live render, so the sampled pose is written onto them
                // only inside this try.
                restore(parts, sample);
                model.f_102610_ = sample.young;
                model.f_102609_ = sample.riding;
                model.f_102817_ = sample.crouching;
                // Delay over the 3.2-tick window gives 0.875 for the older ghost and 0.25 for the
                // newer.
                int color = GalesSpearVisuals.color(delays[i] / 3.2);
                model.m_7695_(pose, buffers.m_6299_(type(sample.skin)), light, OverlayTexture.f_118083_,
                        ((color>>16)&255)/255f, ((color>>8)&255)/255f, (color&255)/255f, alphas[i]);
            } finally { restore(parts, current); model.f_102610_=current.young; model.f_102609_=current.riding; model.f_102817_=current.crouching; pose.m_85849_(); }
        }
    }

    /**
     * Scales go into new vectors and visibility into a new list, so later edits to the shared
     * model don't change stored rows.
     */
    private static Snapshot snapshot(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, List<ModelPart> parts, Matrix4f root, Vec3 position, double now) { return new Snapshot(now,position,root,parts.stream().map(ModelPart::m_171308_).toList(),parts.stream().map(p->new Vector3f(p.f_233553_,p.f_233554_,p.f_233555_)).toList(),parts.stream().map(p->p.f_104207_).toList(),player.m_108560_(),model.f_102610_,model.f_102609_,model.f_102817_,corners(parts,root,position)); }

    /**
     * Progress p runs 0 to 1 over RELEASE_DURATION with smoothstep easing: .12 ticks in gives
     * p=.5, ease=.5, fade=.5, so the newer ghost's alpha is .23. Ghost offsets shrink by fade,
     * their root blends toward the current one by ease, and bands use .62·fade alpha with corners
     * pulled toward the player; at p≥1 track and echo state are removed.
     */
    private void release(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float partial) {
        var track=TRACKS.get(player.m_20148_()); if(track==null||track.rows.isEmpty())return; var mc=Minecraft.m_91087_(); double now=world.m_46467_()+(double)partial; Vec3 position=player.m_20318_(partial); Vec3 rel=mc.f_91063_.m_109153_().m_90583_().m_82546_(position); Matrix4f root=new Matrix4f().translation((float)rel.f_82479_,(float)rel.f_82480_,(float)rel.f_82481_).mul(new Matrix4f(RenderSystem.getInverseViewRotationMatrix())).mul(pose.m_85850_().m_252922_()); @SuppressWarnings("unchecked") var model=m_117386_(); List<ModelPart> parts=parts(model); var current=snapshot(player,model,parts,root,position,now); if(!Double.isFinite(track.release))track.release=now; float p=(float)Math.max(0,Math.min(1,(now-track.release)/RELEASE_DURATION)); float ease=p*p*(3-2*p); float fade=1-ease; if(p>=1){TRACKS.remove(player.m_20148_());GalesSpearEquipmentEcho.discard(player.m_20148_());return;} ribbon(pose,buffers,root,position,current,track.rows,now,.62f*fade,fade); double[] delays={2.8,.8}; float[] alphas={.28f,.46f}; for(int i=0;i<2;i++){ double requested=now-delays[i]; double echoTime=GalesSpearEquipmentEcho.sampleTime(player,requested,track.rows.peekFirst().t); var sample=sample(track.rows,Double.isFinite(echoTime)?echoTime:requested); if(sample==null)continue; GalesSpearEquipmentEcho.render(pose,buffers,light,player,root,position,now,delays[i],echoTime,fade); pose.m_85836_(); try{ Vec3 off=sample.position.m_82546_(position).m_82490_(fade); Matrix4f start=new Matrix4f(sample.root),end=new Matrix4f(current.root); start.lerp(end,ease); Matrix4f target=new Matrix4f(root).invert().translate((float)off.f_82479_,(float)off.f_82480_,(float)off.f_82481_).mul(start); pose.m_252931_(target); pose.m_85850_().m_252943_().mul(target.normal(new Matrix3f())); restore(parts,sample); model.f_102610_=sample.young; model.f_102609_=sample.riding; model.f_102817_=sample.crouching; int color=GalesSpearVisuals.color(delays[i]/3.2); float a=alphas[i]*fade; model.m_7695_(pose,buffers.m_6299_(type(sample.skin)),light,OverlayTexture.f_118083_,((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f,a); }finally{ restore(parts,current); model.f_102610_=current.young; model.f_102609_=current.riding; model.f_102817_=current.crouching; pose.m_85849_(); } } }

    /**
     * Writes a row's pose, visibility and xyz scale back onto each part in parts() order.
     */
    private static void restore(List<ModelPart> parts, Snapshot row) { for (int i=0;i<parts.size();i++){ ModelPart p=parts.get(i); Vector3f s=row.scales.get(i); p.m_171322_(row.parts.get(i)); p.f_104207_=row.visible.get(i); p.f_233553_=s.x; p.f_233554_=s.y; p.f_233555_=s.z; } }

    /**
     * Takes the last row at or before target and the next after; null if target precedes all rows,
     * the last row unchanged if past all. Rows are at least 0.10 apart, so the divisor is nonzero.
     * Position, scale and root are lerped, rotations the shorter way: 3.0 to −3.0 wraps the −6.0
     * difference to about 0.283, so halfway is about 3.14, not 0.
     */
    private static Snapshot sample(ArrayDeque<Snapshot> rows, double target) {
        Snapshot a=null,b=null; for(var r:rows){if(r.t<=target)a=r; else{b=r;break;}} if(a==null)return null; if(b==null)return a; float f=(float)((target-a.t)/(b.t-a.t)); List<PartPose> poses=new ArrayList<>(); for(int i=0;i<a.parts.size();i++){var p=a.parts.get(i);var n=b.parts.get(i);poses.add(PartPose.m_171423_(lerp(p.f_171405_,n.f_171405_,f),lerp(p.f_171406_,n.f_171406_,f),lerp(p.f_171407_,n.f_171407_,f),rot(p.f_171408_,n.f_171408_,f),rot(p.f_171409_,n.f_171409_,f),rot(p.f_171410_,n.f_171410_,f)));} List<Vector3f> scales=new ArrayList<>(); for(int i=0;i<a.scales.size();i++){var v=new Vector3f(a.scales.get(i)); v.lerp(b.scales.get(i),f); scales.add(v);} return new Snapshot(target,a.position.m_165921_(b.position,f),new Matrix4f(a.root).lerp(b.root,f),poses,scales,a.visible,a.skin,a.young,a.riding,a.crouching,List.of()); }

    /**
     * For parts 0 and 2–6, skipping invisible ones or those with f_233556_ set, visits up to 8
     * cubes each and emits each cube's 8 world-space corners.
     */
    private static List<Vec3[]> corners(List<ModelPart> parts, Matrix4f root, Vec3 origin) {
        List<Vec3[]> result=new ArrayList<>();
        // Corner bits pick min or max per axis, bit 0 x, bit 1 y, bit 2 z, so n=5 is max x, min y,
        // max z; bounds are divided by 16 before the part transform, then offset by origin.
        for(int i:new int[]{0,2,3,4,5,6}){var part=parts.get(i);if(!part.f_104207_||part.f_233556_)continue;var stack=new PoseStack();stack.m_252931_(root);int before=result.size();part.m_171309_(stack,(pose,path,index,cube)->{ if(result.size()-before>=8)return; Vec3[]v=new Vec3[8]; for(int n=0;n<8;n++){ Vector3f local=new Vector3f(((n&1)==0?cube.f_104335_:cube.f_104338_)/16f,((n&2)==0?cube.f_104336_:cube.f_104339_)/16f,((n&4)==0?cube.f_104337_:cube.f_104340_)/16f); Vector3f p=pose.m_252922_().transformPosition(local); v[n]=origin.m_82520_(p.x,p.y,p.z); } result.add(v); });}
        return result;
    }

    /**
     * Defaults both alpha scale and displacement to 1.
     */
    private static void ribbon(PoseStack pose, MultiBufferSource buffers, Matrix4f root, Vec3 origin, Snapshot current, ArrayDeque<Snapshot> tail, double now) { ribbon(pose,buffers,root,origin,current,tail,now,1,1); }
    private static void ribbon(PoseStack pose, MultiBufferSource buffers, Matrix4f root, Vec3 origin, Snapshot current, ArrayDeque<Snapshot> tail, double now, float alphaScale) { ribbon(pose,buffers,root,origin,current,tail,now,alphaScale,1); }
    /**
     * Sweeps each box between consecutive rows; alpha falls with age as .48·(1−age/3.2)^0.65, so a
     * row 1.6 ticks old gets about .31.
     */
    private static void ribbon(PoseStack pose, MultiBufferSource buffers, Matrix4f root, Vec3 origin, Snapshot current, ArrayDeque<Snapshot> tail, double now, float alphaScale, float displacement) {
        // The live snapshot closes the ribbon unless the tail already ends at now.
        List<Snapshot> rows=new ArrayList<>(tail); if(rows.isEmpty()||rows.get(rows.size()-1).t<now)rows.add(current);
        // Vertices are built in world space and mapped back through root's inverse so the current
        // pose matrix places them.
        Matrix4f inverse=new Matrix4f(root).invert(); VertexConsumer out=buffers.m_6299_(BandType.TYPE);
        // Pairs with no motion, or whose box counts differ because part visibility changed, are
        // skipped.
        for(int row=1;row<rows.size();row++){ Snapshot a=rows.get(row-1),b=rows.get(row); Vec3 motion=b.position.m_82546_(a.position).m_82490_(displacement); if(motion.m_82556_()<1.0e-8||a.corners.size()!=b.corners.size())continue; double af=(now-a.t)/3.2,bf=(now-b.t)/3.2; int ca=GalesSpearVisuals.color(af),cb=GalesSpearVisuals.color(bf); float aa=(float)(.48*Math.pow(Math.max(0,1-af),.65)*alphaScale), ab=(float)(.48*Math.pow(Math.max(0,1-bf),.65)*alphaScale);
            // axes are box edges from corner 0 along x, y and z; dots[i] is the normal of the face
            // across axis i, the cross product of the other two edges, dotted with motion.
            for(int body=0;body<a.corners.size();body++){ var ca0=contract(a.corners.get(body),origin,displacement);var cb0=contract(b.corners.get(body),origin,displacement); Vec3[]axes={ca0[1].m_82546_(ca0[0]),ca0[2].m_82546_(ca0[0]),ca0[4].m_82546_(ca0[0])}; double[]dots={axes[1].m_82537_(axes[2]).m_82526_(motion),axes[2].m_82537_(axes[0]).m_82526_(motion),axes[0].m_82537_(axes[1]).m_82526_(motion)};
                // An edge along axis joins corner and opposite; only edges whose two adjacent
                // faces have opposite-signed dots relative to motion are silhouette edges, and
                // each is joined to the same edge in the next row as one quad.
                for(int axis=0;axis<3;axis++)for(int corner=0;corner<8;corner++){ if((corner&(1<<axis))!=0)continue; int u=(axis+1)%3,v=(axis+2)%3; double du=dots[u]*((corner&(1<<u))==0?-1:1),dv=dots[v]*((corner&(1<<v))==0?-1:1); if(Math.abs(du)+Math.abs(dv)<1.0e-10||(du>=0)==(dv>=0))continue; int opposite=corner|(1<<axis); bandVertex(out,pose,inverse,origin,ca0[corner],ca,aa); bandVertex(out,pose,inverse,origin,ca0[opposite],ca,aa); bandVertex(out,pose,inverse,origin,cb0[opposite],cb,ab); bandVertex(out,pose,inverse,origin,cb0[corner],cb,ab);} } }
    }
    /**
     * Scales each corner's offset from origin by displacement; at .999 or above the array is
     * returned as is.
     */
    private static Vec3[] contract(Vec3[] corners, Vec3 origin, float displacement){ if(displacement>=.999f)return corners; Vec3[]out=new Vec3[corners.length]; for(int i=0;i<corners.length;i++)out[i]=origin.m_82549_(corners[i].m_82546_(origin).m_82490_(displacement)); return out;}
    /**
     * Converts a world point into root's model space, then emits it through the current pose with
     * an RGBA color whose alpha byte is alpha×255 truncated.
     */
    private static void bandVertex(VertexConsumer out, PoseStack pose, Matrix4f inverse, Vec3 origin, Vec3 world, int color, float alpha){ Vec3 rel=world.m_82546_(origin); Vector3f local=inverse.transformPosition(new Vector3f((float)rel.f_82479_,(float)rel.f_82480_,(float)rel.f_82481_)); out.m_252986_(pose.m_85850_().m_252922_(),local.x,local.y,local.z).m_6122_((color>>16)&255,(color>>8)&255,color&255,(int)(255*alpha)).m_5752_(); }
    /**
     * Subclassed to reach RenderType's protected factory; TYPE is one shared quad type for all
     * bands, whose vertices take the position and color that bandVertex supplies.
     */
    private static final class BandType extends RenderType { private BandType(){super("spear_band_unused",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,256,false,true,()->{},()->{});} static final RenderType TYPE=m_173215_("goeticlegacy_spear_body_band",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,16384,false,true,RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false)); }

    /**
     * rot wraps b−a into −π..π through atan2 of its sine and cosine before scaling by f.
     */
    private static float lerp(float a,float b,float f){return a+(b-a)*f;} private static float rot(float a,float b,float f){return a+(float)Math.atan2(Math.sin(b-a),Math.cos(b-a))*f;}
    /**
     * One render type per skin texture, evicting the oldest once 64 are cached.
     */
    private static RenderType type(ResourceLocation skin) { var t=TYPES.get(skin); if(t!=null)return t; if(TYPES.size()>=64)TYPES.remove(TYPES.keySet().iterator().next()); t=EchoType.make(skin); TYPES.put(skin,t); return t; }
    private static final Map<ResourceLocation, RenderType> EQUIPMENT_TYPES = new LinkedHashMap<>();
    /**
     * Same cache for equipment textures, built with cull false.
     */
    static RenderType equipmentType(ResourceLocation texture) { var t=EQUIPMENT_TYPES.get(texture); if(t!=null)return t; if(EQUIPMENT_TYPES.size()>=64)EQUIPMENT_TYPES.remove(EQUIPMENT_TYPES.keySet().iterator().next()); t=EchoType.make(texture,false); EQUIPMENT_TYPES.put(texture,t); return t; }
    /**
     * make(skin) defaults cull to true; the flag chooses between two cull shards and each type
     * binds the given texture.
     */
    private static final class EchoType extends RenderType { private EchoType(){super("spear_echo_unused",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,256,false,true,()->{},()->{});} static RenderType make(ResourceLocation skin){return make(skin,true);} static RenderType make(ResourceLocation skin, boolean cull) { return m_173215_("goeticlegacy_spear_echo",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,8192,false,true,CompositeState.m_110628_().m_173292_(f_173066_).m_173290_(new RenderStateShard.TextureStateShard(skin,false,false)).m_110685_(f_110139_).m_110661_(cull?f_110158_:f_110110_).m_110671_(f_110152_).m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false)); } }

    /**
     * At tick end, drops tracks whose id no longer resolves to a player with the same UUID, that
     * are neither charging, releasing nor release-pending, that are empty, or whose last row is
     * over 3 ticks old. Pruning is skipped with no level or while m_91104_ holds.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){ if(e.phase!=TickEvent.Phase.END)return; GalesSpearEquipmentEcho.tick(); var mc=Minecraft.m_91087_(); if(mc.f_91073_!=world){reset();world=mc.f_91073_;} if(world==null||mc.m_91104_())return; TRACKS.entrySet().removeIf(entry->{Entity entity=world.m_6815_(entry.getValue().entity); return!(entity instanceof AbstractClientPlayer p)||!p.m_20148_().equals(entry.getKey())||(!GalesSpearVisuals.charging(p)&&!releasing(p)&&!releasePending(p)||entry.getValue().rows.isEmpty()||world.m_46467_()-entry.getValue().rows.peekLast().t>3);});}
    /**
     * Leaving the server or unloading the tracked level clears all state.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){reset();} @SubscribeEvent public static void unload(LevelEvent.Unload e){if(e.getLevel()==world)reset();}
    /**
     * Adds one layer to each player renderer skin; on resource reload, reset is queued onto the
     * client thread through execute.
     */
    @Mod.EventBusSubscriber(modid="goeticlegacy", value=Dist.CLIENT, bus=Mod.EventBusSubscriber.Bus.MOD) public static final class Registration { @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers e){for(String skin:e.getSkins())if(e.getSkin(skin) instanceof PlayerRenderer renderer)renderer.m_115326_(new GalesSpearAfterimages(renderer));} @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)manager->Minecraft.m_91087_().execute(GalesSpearAfterimages::reset));}}
}
