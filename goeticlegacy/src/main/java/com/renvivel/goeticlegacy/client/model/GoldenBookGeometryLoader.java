/*
 * Reads a block model whose elements each carry a free three-axis rotation, and bakes those
 * elements into quads. read deep-copies each JSON element, strips its rotation object and turns it
 * into a pivot matrix, then hands the rest to the standard BlockElement deserializer; the parts
 * are kept in an immutable Geometry. At bake time addQuads bakes every face with no rotation. It
 * then moves the vertices by the model-state matrix times the part's own matrix and recomputes
 * each face's direction and normals from the moved vertices.
 */
package com.renvivel.goeticlegacy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.IModelBuilder;
import net.minecraftforge.client.model.QuadTransformers;
import net.minecraftforge.client.model.geometry.IGeometryBakingContext;
import net.minecraftforge.client.model.geometry.IGeometryLoader;
import net.minecraftforge.client.model.geometry.SimpleUnbakedGeometry;
import net.minecraftforge.client.model.geometry.UnbakedGeometryHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GoldenBookGeometryLoader implements IGeometryLoader<GoldenBookGeometryLoader.Geometry> {

    /**
     * Runs on the client's mod event bus; the name passed here is the loader id that model JSON
     * files select.
     */
    @SubscribeEvent
    public static void register(ModelEvent.RegisterGeometryLoaders event) {
        event.register("golden_book", new GoldenBookGeometryLoader());
    }

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) throws JsonParseException {
        // A missing key gives null here, so a missing, empty or over-64-entry goetic_elements
        // array all fail the same way.
        JsonArray array = json.getAsJsonArray("goetic_elements");
        if (array == null || array.size() == 0 || array.size() > 64) {
            throw new JsonParseException("Invalid authored book elements");
        }
        List<Part> parts = new java.util.ArrayList<>();
        for (JsonElement element : array) {
            // Works on a deep copy so that removing the rotation key leaves the JSON held by the
            // caller unchanged.
            JsonObject data = element.getAsJsonObject().deepCopy();
            // The rotation is taken out before deserializing so the standard element reader never
            // parses this extended form as its own rotation.
            JsonObject rotation = data.has("rotation") ? data.remove("rotation").getAsJsonObject() : new JsonObject();
            Vector3f origin = new Vector3f();
            if (rotation.has("origin")) {
                JsonArray vector = rotation.getAsJsonArray("origin");
                if (vector.size() != 3) {
                    throw new JsonParseException("Book origin must have three coordinates");
                }
                // Origin is given in model pixels and divided by 16 into block units, e.g. [8,8,8]
                // becomes (0.5,0.5,0.5).
                origin.set(vector.get(0).getAsFloat(), vector.get(1).getAsFloat(), vector.get(2).getAsFloat()).div(16.0F);
            }
            // Per-axis angles are in degrees and default to 0 when absent.
            float x = number(rotation, "x");
            float y = number(rotation, "y");
            float z = number(rotation, "z");
            // The axis/angle form is also accepted and overwrites only the named axis, so {x:10,
            // axis:"y", angle:45} yields x=10, y=45, z=0.
            if (rotation.has("axis")) {
                float angle = number(rotation, "angle");
                switch (rotation.get("axis").getAsString()) {
                    case "x" -> {
                        x = angle;
                    }
                    case "y" -> {
                        y = angle;
                    }
                    case "z" -> {
                        z = angle;
                    }
                    default -> throw new JsonParseException("Invalid book rotation axis");
                }
            }
            // Rejects NaN or infinite values before they reach the matrix, where they would spoil
            // every vertex of the part.
            if (!origin.isFinite() || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new JsonParseException("Nonfinite book rotation");
            }
            // In JOML terms rotationZYX equals rotateZ then rotateY then rotateX, so a vertex is
            // turned about X first and about Z last.
            Quaternionf q = new Quaternionf().rotationZYX((float) Math.toRadians(z), (float) Math.toRadians(y), (float) Math.toRadians(x));
            // Translate to the origin, rotate, then translate back: this pivots the part about its
            // origin, which stays fixed.
            Matrix4f matrix = new Matrix4f().translation(origin).rotate(q).translate(-origin.x, -origin.y, -origin.z);
            parts.add(new Part(context.deserialize(data, BlockElement.class), matrix));
        }
        return new Geometry(List.copyOf(parts));
    }

    /**
     * Missing keys count as 0; a present value that is not a number lets getAsFloat's exception
     * propagate.
     */
    private static float number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsFloat() : 0.0F;
    }

    /**
     * Pairs a deserialized element with its pivot matrix, expressed in block units.
     */
    private record Part(BlockElement element, Matrix4f rotation) {}

    public static final class Geometry extends SimpleUnbakedGeometry<Geometry> {
        private final List<Part> parts;

        Geometry(List<Part> parts) {
            this.parts = parts;
        }

        @Override
        protected void addQuads(IGeometryBakingContext context, IModelBuilder<?> builder, ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state, ResourceLocation location) {
            // Each face is baked with the identity model rotation and a zero element rotation, so
            // only the matrices below place it.
            FaceBakery bakery = new FaceBakery();
            ModelState combined = UnbakedGeometryHelper.composeRootTransformIntoModelState(state, context.getRootTransform());
            // Re-centres the combined state's matrix on (0.5,0.5,0.5) so the whole model turns
            // about the block centre instead of its corner.
            Matrix4f global = new Matrix4f().translation(0.5F, 0.5F, 0.5F).mul(combined.m_6189_().m_252783_()).translate(-0.5F, -0.5F, -0.5F);
            BlockElementRotation zero = new BlockElementRotation(new Vector3f(), Direction.Axis.Y, 0.0F, false);
            for (Part part : parts) {
                for (Map.Entry<Direction, BlockElementFace> entry : part.element.f_111310_.entrySet()) {
                    BlockElementFace face = entry.getValue();
                    TextureAtlasSprite sprite = sprites.apply(context.getMaterial(face.f_111356_));
                    BakedQuad quad = bakery.m_111600_(part.element.f_111308_, part.element.f_111309_, face, sprite, entry.getKey(), BlockModelRotation.X0_Y0, zero, part.element.f_111312_, location);
                    // The part's pivot applies first and the global matrix second, since global
                    // sits on the left of the product; processInPlace rewrites the quad's own
                    // vertices.
                    QuadTransformers.applying(new Transformation(new Matrix4f(global).mul(part.rotation))).processInPlace(quad);
                    // The face key no longer matches once the part is rotated, so the direction is
                    // taken from the moved vertices and the normals are refilled to match.
                    Direction facing = FaceBakery.m_111612_(quad.m_111303_());
                    ForgeHooksClient.fillNormal(quad.m_111303_(), facing);
                    // A new quad is built to carry the recomputed facing; its other fields carry
                    // over from the transformed quad.
                    BakedQuad oriented = new BakedQuad(
                        quad.m_111303_(),
                        quad.m_111305_(),
                        facing,
                        sprite,
                        quad.m_111307_(),
                        quad.hasAmbientOcclusion());
                    // Added as unculled so that a face is not culled against a direction it may no
                    // longer face.
                    builder.addUnculledFace(oriented);
                }
            }
        }
    }
}
