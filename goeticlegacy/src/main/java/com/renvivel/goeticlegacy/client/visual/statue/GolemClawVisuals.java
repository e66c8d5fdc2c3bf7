/*
 * Builds claw-sweep trails for attacking statues, with one track per entity UUID. Each frame,
 * render walks the time since the last frame in fixed 1/12-tick steps and poses the model at each
 * step that falls in the attack window. It stores two edge points per paw for each step and draws
 * consecutive samples as coloured triangle strips. Points are kept relative to a fixed track
 * origin, and at draw time they are mapped back through the inverse of the current root transform.
 * Tracks are dropped when the level changes, on logout, on level unload, on resource reload, and
 * by the tick handler once they go stale.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueAnimationProjection;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GolemClawVisuals {
    private record Root(Vec3 position, float yaw) {}
    /**
     * Each sample holds an inner and an outer edge point for every paw, at indexes paw*2 and
     * paw*2+1.
     */
    private record Sample(double time, Vector3f[] points) {}
    /**
     * The track is identified by began, which is game time minus action age and so stays constant
     * for one action. The origin is fixed when the track is made, so stored points stay small and
     * stay in world place while the entity moves. Time and root hold the last processed frame.
     */
    private static final class Track { StatueEntityState state; long began; boolean enhanced; int entityId; Vec3 origin; double time; Root root; final ArrayDeque<Sample> samples = new ArrayDeque<>(); }
    /**
     * Insertion order lets the 64-track cap evict the oldest track first.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    private static ClientLevel ownerLevel;
    private static void clear() { TRACKS.clear(); ownerLevel = null; }

    public static void render(StatueEntity entity, float partial, PoseStack poseStack, MultiBufferSource buffers, StatueModel<?> model) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Tracks from another level are never reused.
        if (ownerLevel != current) { clear(); ownerLevel = current; }
        UUID id = entity.m_20148_(); StatueEntityState state = entity.state();
        // The track is dropped when the state has no claw window, glow is off, portalExiting is
        // set, or any of the other entity checks fail.
        if (!GolemClawRecipe.attack(state) || entity.m_20145_() || !entity.glowEnabled() || !entity.m_6084_() || entity.m_213877_() || entity.portalExiting()) { TRACKS.remove(id); return; }
        double now = entity.m_9236_().m_46467_() + (double) partial; float age = entity.actionAgeTicks() + partial; long began = entity.m_9236_().m_46467_() - entity.actionAgeTicks();
        Root root = new Root(new Vec3(Mth.m_14139_(partial,entity.f_19790_,entity.m_20185_()),Mth.m_14139_(partial,entity.f_19791_,entity.m_20186_()),Mth.m_14139_(partial,entity.f_19792_,entity.m_20189_())),Mth.m_14189_(partial,entity.f_20884_,entity.f_20883_));
        Track track = TRACKS.get(id);
        // restart the trail when the action changes or the entity jumps in time or space
        if (track == null || track.state != state || track.began != began || track.enhanced != entity.phaseTwo() || now < track.time || now - track.time > 2.0D || root.position.m_82557_(track.root.position) > 6.25D) { track = new Track(); track.state=state; track.began=began; track.enhanced=entity.phaseTwo(); track.time=now; track.root=root; track.entityId=entity.m_19879_(); track.origin=root.position; if (TRACKS.size()>=64) TRACKS.remove(TRACKS.keySet().iterator().next()); TRACKS.put(id,track); }
        if (now > track.time + 1.0E-6D) {
            // sample paw positions at fixed steps between the previous and current frame
            double next = (Math.floor(track.time / GolemClawRecipe.STEP_TICKS) + 1.0D) * GolemClawRecipe.STEP_TICKS;
            while (next <= now + 1.0E-6D) {
                // The step's animation age is the frame age moved back by how far the step lies
                // before now.
                float stepAge = age + (float)(next-now); float normalizedStepAge = GolemClawRecipe.normalizedAge(stepAge, entity.phaseTwo());
                // Steps outside the window are skipped. For steps inside it, the root is blended
                // between the last and current frame by the step's fraction of the frame gap.
                if (!(normalizedStepAge<GolemClawRecipe.start(state))&&!(normalizedStepAge>GolemClawRecipe.end(state))) { float alpha=(float)((next-track.time)/(now-track.time)); Root between=new Root(track.root.position.m_165921_(root.position,alpha),Mth.m_14189_(alpha,track.root.yaw,root.yaw)); track.samples.add(new Sample(next,sample(model,state,stepAge,entity.phaseTwo(),between,track.origin))); }
                next += GolemClawRecipe.STEP_TICKS;
            }
            track.time = now; track.root = root;
        }
        while (!track.samples.isEmpty() && (now-track.samples.peekFirst().time>2.0D||track.samples.size()>32)) track.samples.removeFirst();
        // A live sample at the exact current time extends the head while the window is active, and
        // at least two samples are needed to form a segment.
        if (track.samples.isEmpty()) return; ArrayList<Sample> draw = new ArrayList<>(track.samples); float normalizedAge=GolemClawRecipe.normalizedAge(age,entity.phaseTwo()); if (normalizedAge>=GolemClawRecipe.start(state)&&normalizedAge<=GolemClawRecipe.end(state)&&now-draw.get(draw.size()-1).time>1.0E-6D) draw.add(new Sample(now,sample(model,state,age,entity.phaseTwo(),root,track.origin))); if (draw.size()<2) return;
        // Points are stored in origin-relative space, so the inverse of the current root matrix
        // brings them into the model's space before the caller's pose maps them to the camera.
        Matrix4f inverse = rootMatrix(root,model.scale(),track.origin).invert(); Matrix4f view = new Matrix4f(poseStack.m_85850_().m_252922_()).mul(inverse); VertexConsumer out=buffers.m_6299_(SweepType.TYPE);
        // Colour depends on how far each sample lags behind the newest one, so the head is white
        // and older parts darken.
        double head=draw.get(draw.size()-1).time;
        // Each segment between two samples is a quad split into two triangles, six vertices per
        // paw.
        for (int paw=0; paw<GolemClawRecipe.paws(state); paw++) for (int i=1;i<draw.size();i++) { Sample a=draw.get(i-1), b=draw.get(i); int ca=GolemClawRecipe.color((float)(head-a.time)), cb=GolemClawRecipe.color((float)(head-b.time)); Vector3f pa=a.points[paw*2], qa=a.points[paw*2+1], pb=b.points[paw*2], qb=b.points[paw*2+1]; vertex(out,view,pa,ca); vertex(out,view,qa,ca); vertex(out,view,qb,cb); vertex(out,view,pa,ca); vertex(out,view,qb,cb); vertex(out,view,pb,cb); }
    }
    /**
     * Translates by the root position minus the origin, rotates by 180 minus yaw, flips X and Y
     * with a negative scale, and drops by 1.501.
     */
    private static Matrix4f rootMatrix(Root root, float scale, Vec3 origin) { Vec3 p=root.position.m_82546_(origin); PoseStack pose=new PoseStack(); pose.m_85837_(p.f_82479_,p.f_82480_,p.f_82481_); pose.m_252781_(Axis.f_252436_.m_252977_(180-root.yaw)); pose.m_85841_(-scale,-scale,scale); pose.m_85837_(0,-1.501D,0); return new Matrix4f(pose.m_85850_().m_252922_()); }
    /**
     * Applies the sampled animation frame to the shared model before reading each paw transform.
     * Paws 2 and 3 mirror the local X of both edge points.
     */
    private static Vector3f[] sample(StatueModel<?> model, StatueEntityState state, float age, boolean phaseTwo, Root root, Vec3 origin) { StatueAnimationProjection.Frame f=StatueAnimationProjection.sample(state,age,0,0,false,phaseTwo); model.apply(f.clip(),f.seconds()); Vector3f[] p=new Vector3f[GolemClawRecipe.paws(state)*2]; for (int paw=0;paw<p.length/2;paw++){ PoseStack pose=new PoseStack(); model.applyPawTransform(pose,paw); Matrix4f matrix=rootMatrix(root,model.scale(),origin).mul(pose.m_85850_().m_252922_()); float mirror=paw<2?1:-1; p[paw*2]=matrix.transformPosition(new Vector3f(-mirror/16f,-4.5f/16f,-.025f/16f)); p[paw*2+1]=matrix.transformPosition(new Vector3f(2.5f*mirror/16f,-.5f/16f,-.025f/16f)); } return p; }
    private static void vertex(VertexConsumer out, Matrix4f matrix, Vector3f p, int color){ out.m_252986_(matrix,p.x,p.y,p.z).m_6122_(color>>16&255,color>>8&255,color&255,255).m_5752_(); }
    private GolemClawVisuals() {}
    /**
     * Subclassing gives access to RenderType's protected factory and state shards; TYPE is a
     * triangle-list type with no texture.
     */
    private static final class SweepType extends RenderType { private SweepType(){super("golem_claw_unused",DefaultVertexFormat.f_85815_,VertexFormat.Mode.TRIANGLES,2048,false,false,() -> {},() -> {});} private static final RenderType TYPE=m_173215_("goeticlegacy_golem_claw",DefaultVertexFormat.f_85815_,VertexFormat.Mode.TRIANGLES,8192,false,false,CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110134_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false)); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){ clear(); }
    @SubscribeEvent public static void unload(LevelEvent.Unload event){ if(event.getLevel()==ownerLevel) clear(); }
    /**
     * At the end of each unpaused tick, drops tracks more than 3 ticks behind game time, and
     * tracks whose entity id no longer resolves to a live, attacking statue.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){ if(event.phase!=TickEvent.Phase.END)return; ClientLevel level=Minecraft.m_91087_().f_91073_; if(level!=ownerLevel){clear();ownerLevel=level;} if(level==null||Minecraft.m_91087_().m_91104_())return; TRACKS.entrySet().removeIf(e -> { if(level.m_46467_()-e.getValue().time>3.0D)return true; var entity=level.m_6815_(e.getValue().entityId); return !(entity instanceof StatueEntity s)||s.m_213877_()||!s.m_6084_()||s.m_20145_()||!GolemClawRecipe.attack(s.state()); }); }
    /**
     * Clearing after a resource reload is queued onto the client executor instead of run inside
     * the listener.
     */
    @Mod.EventBusSubscriber(modid="goeticlegacy",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD) public static final class Reload { @SubscribeEvent public static void register(RegisterClientReloadListenersEvent event){ event.registerReloadListener((ResourceManagerReloadListener)manager -> Minecraft.m_91087_().execute(GolemClawVisuals::clear)); } }
}
