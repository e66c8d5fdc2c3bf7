/*
 * Builds one static triangle mesh per cut cell, placed relative to a fixed origin, and on each
 * frame composites every visible cell into the output target. A cell is drawn by replaying the
 * captured scene into a scratch target with a view moved by that cell's transform, then drawing
 * the cell mesh into the output with the shader sampling that scratch image. One constructor takes
 * raw cells and one shared plane set; the other takes a frozen fragment plan, checks that each
 * fragment is owned by its legacy batch, and gives each cell its batch's plane coefficients. CPU
 * time and asynchronous GPU timer results feed a replay budget, which sets the scratch size and
 * makes render throw once it is exhausted. close releases meshes, scratch target and queries, and
 * both constructors call it when building fails.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/** Replays each cut cell independently into the output target. */
final class GalesWakeCellScene implements AutoCloseable {
    /**
     * One cell's uploaded mesh, its origin-relative culling box, batch index, local region and a
     * private copy of four planes stored as four groups of four floats.
     */
    private record Piece(
            GalesWakeCutVolumeCellGeometry.Cell cell,
            VertexBuffer mesh,
            Vector3f low,
            Vector3f high,
            int batchIndex,
            int localRegion,
            float[] planes,
            GalesWakeWorldFragmentPlan.SampleRequest sampleRequest) {
        Piece {
            // The array is cloned before the length check, so later writes to the caller's array
            // do not reach the piece; render reads exactly four groups of four.
            planes = planes.clone();
            if (planes.length != 16) {
                throw new IllegalArgumentException("Invalid legacy batch coefficients");
            }
        }
    }

    /**
     * Keeps the transform computed during culling so the drawing loop does not recompute it.
     */
    private record Visible(Piece piece, Matrix4f transform) {
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final Vec3 origin;
    private final GalesWakeCutEvent cutEvent;
    private final GalesWakeSceneViewCapture.Replay replay;
    private final ShaderInstance shader;
    private final GalesWakeReplayBudget budget = new GalesWakeReplayBudget();
    /**
     * Three query slots with pending flags let up to three frames' GPU timings be in flight; a
     * name of 0 means no queries were created.
     */
    private final int[] queries = new int[3];
    private final boolean[] pending = new boolean[3];
    private TextureTarget scratch;
    private boolean closed;
    /**
     * Number of pieces that passed both culling tests in the last render, reported by diagnostics.
     */
    private int lastViews;

    GalesWakeCellScene(List<GalesWakeCutVolumeCellGeometry.Cell> cells, Vec3 origin, float[] planes, GalesWakeSceneViewCapture.Replay replay, ShaderInstance shader) {
        if (cells.isEmpty() || cells.size() > 48 || planes.length != 16 || replay == null || shader == null) {
            throw new IllegalArgumentException("Invalid bounded cell replay");
        }
        this.origin = origin;
        this.cutEvent = null;
        this.replay = replay;
        this.shader = shader;
        try {
            for (GalesWakeCutVolumeCellGeometry.Cell cell : cells) {
                // Only the low four bits are kept, so region 37 (binary 100101) becomes local
                // region 5; every piece here uses batch 0.
                int localRegion = cell.region() & 15;
                pieces.add(build(cell, origin, 0, localRegion, planes, null));
            }
            // Without OpenGL 3.3 or the timer-query extension the names stay 0 and beginTimer
            // never starts a query.
            if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_timer_query) {
                for (int i = 0; i < queries.length; i++) queries[i] = GL15.glGenQueries();
            }
        } catch (RuntimeException | Error failure) {
            // Releases any meshes already built; closed is then true, so the instance cannot be
            // rendered.
            close();
            throw failure;
        }
    }

    GalesWakeCellScene(
            GalesWakeWorldFragmentPlan plan,
            Vec3 origin,
            GalesWakeSceneViewCapture.Replay replay,
            ShaderInstance shader) {
        if (plan == null || origin == null || replay == null || shader == null
                || !plan.ownsAllRegions() || plan.fragments().isEmpty() || plan.fragments().size() > 48) {
            throw new IllegalArgumentException("Invalid frozen world fragment plan");
        }
        this.origin = origin;
        this.cutEvent = plan.event();
        this.replay = replay;
        this.shader = shader;
        try {
            int owned = 0;
            for (GalesWakeWorldFragmentPlan.Fragment fragment : plan.fragments()) {
                int index = fragment.index();
                // The owning batch comes from the fragment's region, while the fragment's index
                // picks both the cell view inside that batch and the matching sample request.
                int owner = GalesWakeCutVolumeLegacyAdapter.ownerBatch(fragment.region());
                GalesWakeCutVolumeLegacyAdapter.BatchView batch = plan.batches().get(owner);
                GalesWakeCutVolumeLegacyAdapter.CellView view = batch.cells().get(index);
                // The view must accept the region and refer to the very same cell object, compared
                // by identity.
                if (!view.accepts(fragment.region()) || view.source() != fragment.cell()) {
                    throw new IllegalStateException("Legacy batch lost frozen fragment ownership");
                }
                // Coefficients are recomputed for every fragment, even when several share a batch.
                float[] coefficients = localCoefficients(batch.batch(), origin);
                pieces.add(build(fragment.cell(), origin, owner, view.localRegion(), coefficients, plan.sampleRequests().get(index)));
                owned++;
            }
            if (owned != plan.fragments().size()) {
                throw new IllegalStateException("Legacy batches did not own every frozen cell");
            }
            if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_timer_query) {
                for (int i = 0; i < queries.length; i++) queries[i] = GL15.glGenQueries();
            }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    private static Piece build(
            GalesWakeCutVolumeCellGeometry.Cell cell,
            Vec3 origin,
            int batchIndex,
            int localRegion,
            float[] planes,
            GalesWakeWorldFragmentPlan.SampleRequest sampleRequest) {
        // Capacity is only the starting size for the vertex data.
        BufferBuilder builder = new BufferBuilder(8192);
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // Infinite starting bounds let the first vertex set both corners.
        Vector3f low = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f high = new Vector3f(Float.NEGATIVE_INFINITY);
        for (GalesWakeCutVolumeCellGeometry.Face face : cell.faces()) {
            List<Vec3> vertices = face.vertices();
            // Fan triangulation: a face with n vertices gives n minus 2 triangles, so a quad 0..3
            // yields (0,1,2) and (0,2,3); faces with fewer than three vertices add nothing.
            for (int i = 1; i + 1 < vertices.size(); i++) {
                for (int at : new int[] {0, i, i + 1}) {
                    // Subtracting the origin before narrowing to float keeps coordinates small, so
                    // less precision is lost.
                    Vec3 point = vertices.get(at).m_82546_(origin);
                    Vector3f v = new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_);
                    low.min(v);
                    high.max(v);
                    builder.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_).m_5752_();
                }
            }
        }
        // When a sample request exists, its bounds replace the mesh-derived box for culling, and
        // its region must equal the cell's.
        if (sampleRequest != null) {
            if (sampleRequest.region() != cell.region()) {
                throw new IllegalArgumentException("Sample request region diverged from cell");
            }
            var min = sampleRequest.bounds().min();
            var max = sampleRequest.bounds().max();
            low.set(
                    (float) (min.f_82479_ - origin.f_82479_),
                    (float) (min.f_82480_ - origin.f_82480_),
                    (float) (min.f_82481_ - origin.f_82481_));
            high.set(
                    (float) (max.f_82479_ - origin.f_82479_),
                    (float) (max.f_82480_ - origin.f_82480_),
                    (float) (max.f_82481_ - origin.f_82481_));
        }
        // The buffer stays bound only during upload; the finally block unbinds it whether upload
        // succeeds or fails.
        VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            mesh.m_85921_();
            mesh.m_231221_(builder.m_231175_());
            return new Piece(cell, mesh, low, high, batchIndex, localRegion, planes, sampleRequest);
        } catch (RuntimeException | Error failure) {
            // The mesh is closed here because no Piece will own it.
            mesh.close();
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    void render(
            RenderTarget output,
            Matrix4f projection,
            Matrix4f view,
            Vec3 camera,
            Vec3 captureOffset,
            GalesWakeOwnedScene.SourceView primary,
            float ground,
            double time) {
        if (closed) throw new IllegalStateException("Cell replay released");
        // Timers are polled first so results that arrived since the last frame count toward the
        // exhaustion check.
        pollTimers();
        if (budget.exhausted()) throw new IllegalStateException("逐片回放持续超预算，退回快照来源");
        Matrix4f currentVP = new Matrix4f(projection).mul(view);
        ArrayList<Visible> visible = new ArrayList<>();
        for (Piece piece : pieces) {
            // A negative time gives the identity transform; otherwise the transform comes from the
            // piece's planes when there is no cut event, or from the event when there is one.
            Matrix4f transform = time < 0.0 ? new Matrix4f() : cutEvent == null
                    ? GalesWakeOwnedScene.cellTransform(piece.cell(), origin, piece.planes(), time)
                    : GalesWakeOwnedScene.cellTransform(piece.cell(), origin, cutEvent, time);
            // A piece is skipped only when all of its moved vertices lie below the ground height.
            if (submerged(piece, transform, origin, ground)) continue;
            // The matrix is projection times view, then the camera translation, then the cell
            // transform, so the frustum test sees the box where the cell has moved.
            Matrix4f mvp = new Matrix4f(currentVP)
                    .translate((float) -camera.f_82479_, (float) -camera.f_82480_, (float) -camera.f_82481_)
                    .mul(transform);
            if (!new FrustumIntersection(mvp).testAab(piece.low(), piece.high())) continue;
            visible.add(new Visible(piece, transform));
        }
        lastViews = visible.size();
        if (visible.isEmpty()) return;
        // The budget picks the scratch size from the output size and piece count; the target is
        // reallocated only when that size changes.
        int[] size = budget.dimensions(output.f_83915_, output.f_83916_, pieces.size());
        if (scratch == null) scratch = new TextureTarget(size[0], size[1], true, false);
        else if (scratch.f_83915_ != size[0] || scratch.f_83916_ != size[1]) {
            scratch.m_83941_(size[0], size[1], false);
        }
        // Returns a query slot, or -1 when this frame is not timed.
        int timer = beginTimer();
        long started = System.nanoTime();
        try {
            // Uniforms shared by all cells are set once, before the loop.
            shader.m_173356_("SourceInverseProjection").m_5679_(new Matrix4f(projection).invert());
            shader.m_173356_("CurrentVP").m_5679_(currentVP);
            shader.m_173356_("CameraOffset").m_5889_((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
            shader.m_173356_("CaptureOffset").m_5889_((float) captureOffset.f_82479_, (float) captureOffset.f_82480_, (float) captureOffset.f_82481_);
            shader.m_173356_("OutputSize").m_7971_(output.f_83915_, output.f_83916_);
            shader.m_173356_("PreservePrimary").m_142617_(primary == null ? 0 : 1);
            if (primary != null) {
                shader.m_173350_("PrimaryScene", primary.color());
                shader.m_173350_("PrimaryDepth", primary.depth());
                shader.m_173356_("PrimaryInverseProjection").m_5679_(primary.inverseProjection());
                shader.m_173356_("PrimaryInverseView").m_5679_(primary.inverseView());
                // Inverting both inverse matrices and multiplying gives projection times view for
                // the primary source.
                shader.m_173356_("PrimaryVP").m_5679_(
                        new Matrix4f(primary.inverseProjection()).invert().mul(new Matrix4f(primary.inverseView()).invert()));
            }
            for (Visible item : visible) {
                // View times camera translation, cell transform and capture offset: the replayed
                // scene is seen as if it moved with the cell.
                Matrix4f sourceView = new Matrix4f(view)
                        .translate((float) -camera.f_82479_, (float) -camera.f_82480_, (float) -camera.f_82481_)
                        .mul(item.transform())
                        .translate((float) captureOffset.f_82479_, (float) captureOffset.f_82480_, (float) captureOffset.f_82481_);
                // State is reset before each target switch because the replay draw may leave its
                // own state behind.
                prepare();
                // Each cell clears scratch to opaque black so no earlier cell's image shows
                // through.
                scratch.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
                scratch.m_83954_(false);
                scratch.m_83947_(true);
                replay.draw(scratch, -1, projection, sourceView);
                // The replay must leave the scratch framebuffer bound; anything else aborts the
                // frame.
                if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != scratch.f_83920_) {
                    throw new IllegalStateException("Cell source changed target ownership");
                }
                output.m_83947_(true);
                prepare();
                RenderSystem.setShader(() -> shader);
                shader.m_173350_("Scene", scratch.m_83975_());
                shader.m_173350_("SceneDepth", scratch.m_83980_());
                shader.m_173356_("SourceInverseView").m_5679_(new Matrix4f(sourceView).invert());
                shader.m_173356_("CellTransform").m_5679_(item.transform());
                shader.m_173356_("GroundY").m_5985_(ground);
                // Plane i uses entries 4i to 4i+3, so Plane2 receives indices 8 to 11.
                float[] batchPlanes = item.piece().planes();
                for (int i = 0; i < 4; i++) {
                    shader.m_173356_("Plane" + i).m_5805_(
                            batchPlanes[i * 4],
                            batchPlanes[i * 4 + 1],
                            batchPlanes[i * 4 + 2],
                            batchPlanes[i * 4 + 3]);
                }
                shader.m_173356_("Region").m_142617_(item.piece().localRegion());
                item.piece().mesh().m_85921_();
                // Identity matrices are passed; the cell's placement is given through the uniforms
                // set above.
                item.piece().mesh().m_253207_(new Matrix4f(), new Matrix4f(), shader);
                VertexBuffer.m_85931_();
                shader.m_173362_();
            }
            // GL errors are checked once, after all cells have been drawn.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("Independent cell replay GL error");
        } finally {
            VertexBuffer.m_85931_();
            shader.m_173362_();
            // Samplers are reset to 0 after every call, including a failed one, so the shader does
            // not keep the scratch or primary textures bound.
            for (String name : new String[] {"Scene", "SceneDepth", "PrimaryScene", "PrimaryDepth"}) {
                shader.m_173350_(name, 0);
            }
            // The query is ended only if one was begun; marking it pending lets a later pollTimers
            // read it.
            if (timer >= 0) {
                GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
                pending[timer] = true;
            }
            // CPU time is recorded even when drawing threw.
            budget.cpu(System.nanoTime() - started);
        }
    }

    /**
     * Returns true only when every transformed vertex has y below ground; a single vertex at or
     * above ground returns false, and a cell without vertices counts as submerged.
     */
    private static boolean submerged(Piece piece, Matrix4f transform, Vec3 origin, float ground) {
        for (GalesWakeCutVolumeCellGeometry.Face face : piece.cell().faces()) {
            for (Vec3 point : face.vertices()) {
                Vec3 p = point.m_82546_(origin);
                Vector3f moved = transform.transformPosition(new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_));
                if (moved.y >= ground) return false;
            }
        }
        return true;
    }

    /**
     * Sets opaque, depth-tested drawing with the LESS test and no scissor, blending, culling,
     * polygon offset, logic op, stencil or sRGB conversion.
     */
    private static void prepare() {
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LESS);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.disablePolygonOffset();
        RenderSystem.disableColorLogicOp();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
    }

    private void pollTimers() {
        for (int i = 0; i < queries.length; i++) {
            // Only results already available are read, so polling never stalls waiting on the GPU.
            if (pending[i] && GL15.glGetQueryObjecti(queries[i], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                budget.gpu(GL33.glGetQueryObjectui64(queries[i], GL15.GL_QUERY_RESULT));
                pending[i] = false;
            }
        }
    }

    private int beginTimer() {
        // Returns -1 when no queries exist or another elapsed-time query is active, since only one
        // may run at a time.
        if (queries[0] == 0 || GL15.glGetQueryi(GL33.GL_TIME_ELAPSED, GL15.GL_CURRENT_QUERY) != 0) {
            return -1;
        }
        for (int i = 0; i < queries.length; i++) {
            // Takes the first slot not awaiting a result; when all three are pending the frame
            // goes untimed.
            if (!pending[i]) {
                GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, queries[i]);
                return i;
            }
        }
        return -1;
    }

    String diagnostics() {
        // Reports the visible-piece count, the budget's quality tier and the last CPU and GPU
        // times converted from nanoseconds to milliseconds.
        return "片区=" + lastViews + ", 分级=" + budget.quality()
                + ", CPU=" + budget.lastCpuNanos / 1_000_000.0D
                + "ms, GPU=" + budget.lastGpuNanos / 1_000_000.0D + "ms";
    }

    int scratchColor() {
        // Returns 0 until a render with at least one visible piece has created the scratch target.
        return scratch == null ? 0 : scratch.m_83975_();
    }

    /** Shifts each plane's constant term so the planes are expressed relative to {@code origin}. */
    private static float[] localCoefficients(GalesWakeCutEvent.LegacyBatch batch, Vec3 origin) {
        float[] coefficients = batch.coefficients();
        for (int slot = 0; slot < 4; slot++) {
            int base = slot * 4;
            // Subtracts the dot product of the plane normal and the origin from the constant, so a
            // plane (0, 1, 0, 10) with origin y = 4 gets constant 6.
            coefficients[base + 3] -= coefficients[base] * (float) origin.f_82479_
                    + coefficients[base + 1] * (float) origin.f_82480_
                    + coefficients[base + 2] * (float) origin.f_82481_;
        }
        return coefficients;
    }

    @Override
    public void close() {
        // Repeated calls return at once because the flag is set before anything is released.
        if (closed) return;
        closed = true;
        for (Piece piece : pieces) piece.mesh().close();
        pieces.clear();
        if (scratch != null) {
            scratch.m_83930_();
            scratch = null;
        }
        // Names still 0, never created, are skipped.
        for (int query : queries) if (query != 0) GL15.glDeleteQueries(query);
    }
}
