/*
 * Parses the elements of a block-model JSON into quad vertices in block units. Vertices of the
 * selected fullbright elements go to body and the rest go to decoration, while original keeps
 * every vertex with its authored texture coordinates. The read variants differ only in three
 * flags, which choose the fullbright elements, the texture size used to normalise UVs and the
 * texture index. buildingWindowScale then turns the body's projected radius around center into a
 * scale.
 */
package com.renvivel.goeticlegacy.client.visual.nihilapple;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Immutable CPU vertices for the exact empty-apple cube elements. */
final class NihilAppleModelMesh {

  final List<Vertex> body;
  final List<Vertex> decoration;
  /**
   * Every vertex in read order, always with authored UVs, even for fullbright elements whose body
   * vertices carry 0..1 face UVs.
   */
  final List<Vertex> original;
  final int elementCount;
  /**
   * Midpoint of element 0 (element 1 for rods), divided by 16. It is never null after read,
   * because the element array is non-empty.
   */
  final Vector3f center;

  private NihilAppleModelMesh(List<Vertex> body, List<Vertex> decoration, List<Vertex> original, int elementCount, Vector3f center) {
    this.body = List.copyOf(body);
    this.decoration = List.copyOf(decoration);
    this.original = List.copyOf(original);
    this.elementCount = elementCount;
    this.center = center;
  }

  static NihilAppleModelMesh read(Reader reader) {
    return read(reader, false);
  }

  static NihilAppleModelMesh read(Reader reader, boolean bottleFullbright) {
    return read(reader, bottleFullbright, false);
  }

  static NihilAppleModelMesh readNihil(Reader reader) {
    return read(reader, false, true);
  }

  private static NihilAppleModelMesh read(Reader reader, boolean bottleFullbright, boolean nihilFullbright) {
    return read(reader, bottleFullbright, nihilFullbright, false);
  }

  static NihilAppleModelMesh readRod(Reader reader) {
    return read(reader, false, false, true);
  }

  private static NihilAppleModelMesh read(Reader reader, boolean bottleFullbright, boolean nihilFullbright, boolean rodFullbright) {
    var elements = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements");
    // Accepts between 1 and 128 elements; an empty array would leave center null.
    if (elements.isEmpty() || elements.size() > 128) {
      throw new IllegalArgumentException("Void apple model element count");
    }
    var body = new ArrayList<Vertex>();
    var decoration = new ArrayList<Vertex>();
    var original = new ArrayList<Vertex>();
    Vector3f center = null;
    var faces = new String[] {"east", "west", "up", "down", "south", "north"};
    var normals = new float[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    for (var index = 0; index < elements.size(); index++) {
      var element = elements.get(index).getAsJsonObject();
      // Rod marks only element 1, nihil only element 0, and bottle any element whose name starts
      // with void_. The default marks elements 0 and 1.
      var fullbright = rodFullbright ? index == 1
          : nihilFullbright ? index == 0
          : bottleFullbright ? element.get("name").getAsString().startsWith("void_")
          : index == 0 || index == 1;
      var from = vector(element.getAsJsonArray("from"));
      var to = vector(element.getAsJsonArray("to"));
      if (index == 0 || (rodFullbright && index == 1)) {
        // Multiplying from+to by 1/32 gives the midpoint in block units, e.g. from [4,0,4] to
        // [12,8,12] gives [0.5,0.25,0.5]. For rods, element 1 overwrites element 0's value.
        center = new Vector3f(from).add(to).mul(0.03125F);
      }
      // An element whose from exceeds to on all three axes is treated as inside out: its vertex
      // order is reversed and its normals are negated.
      var reversed = from.x > to.x && from.y > to.y && from.z > to.z;
      var min = new Vector3f(from).min(to);
      var max = new Vector3f(from).max(to);
      var rotation = new Matrix4f();
      if (element.has("rotation")) {
        var rotated = element.getAsJsonObject("rotation");
        var origin = vector(rotated.getAsJsonArray("origin"));
        var angle = (float) Math.toRadians(rotated.get("angle").getAsFloat());
        // Translate, rotate, then translate back, so the turn happens around the element's origin
        // rather than the model origin. JSON angles are in degrees.
        rotation.translate(origin);
        switch (rotated.get("axis").getAsString()) {
          case "x" -> rotation.rotateX(angle);
          case "y" -> rotation.rotateY(angle);
          case "z" -> rotation.rotateZ(angle);
          default -> throw new IllegalArgumentException("Void apple rotation axis");
        }
        rotation.translate(-origin.x, -origin.y, -origin.z);
      }
      var minX = min.x;
      var minY = min.y;
      var minZ = min.z;
      var maxX = max.x;
      var maxY = max.y;
      var maxZ = max.z;
      // Four corners per face, in the same east, west, up, down, south, north order as faces and
      // normals.
      var corners = new float[][][] {
          {{maxX, maxY, maxZ}, {maxX, minY, maxZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}},
          {{minX, maxY, minZ}, {minX, minY, minZ}, {minX, minY, maxZ}, {minX, maxY, maxZ}},
          {{minX, maxY, minZ}, {minX, maxY, maxZ}, {maxX, maxY, maxZ}, {maxX, maxY, minZ}},
          {{minX, minY, maxZ}, {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, minY, maxZ}},
          {{minX, maxY, maxZ}, {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}},
          {{maxX, maxY, minZ}, {maxX, minY, minZ}, {minX, minY, minZ}, {minX, maxY, minZ}}
      };
      for (var face = 0; face < 6; face++) {
        var source = element.getAsJsonObject("faces").getAsJsonObject(faces[face]);
        if (source == null) {
          continue;
        }
        var uv = source.getAsJsonArray("uv");
        // Integer division truncates, so 90 gives one turn and 270 gives three. Values under 90,
        // negatives included, give none because the turn loop never runs.
        var quarterTurns = source.has("rotation") ? source.get("rotation").getAsInt() / 90 : 0;
        var normal = rotation.transformDirection(new Vector3f(normals[face])).normalize();
        if (reversed) {
          normal.negate();
        }
        for (var vertex = 0; vertex < 4; vertex++) {
          var authored = reversed ? 3 - vertex : vertex;
          // Corners 0 to 3 map to face UVs (0,1), (0,0), (1,0) and (1,1).
          float u = authored < 2 ? 0F : 1F;
          float v = authored == 0 || authored == 3 ? 1F : 0F;
          var textureU = u;
          var textureV = 1F - v;
          // Each turn maps (U, V) to (V, 1 - U). For example, corner 0 starts at (0, 0) and one
          // turn makes it (0, 1).
          for (var turn = 0; turn < quarterTurns; turn++) {
            var previous = textureU;
            textureU = textureV;
            textureV = 1F - previous;
          }
          // Any variant flag assumes a 16-unit texture, while the default is 32. For example, uv
          // [0,0,8,8] at textureU 1 gives authoredU 0.5 or 0.25.
          var texture = bottleFullbright || nihilFullbright || rodFullbright ? 16F : 32F;
          var authoredU = (uv.get(0).getAsFloat() + (uv.get(2).getAsFloat() - uv.get(0).getAsFloat()) * textureU) / texture;
          var authoredV = (uv.get(1).getAsFloat() + (uv.get(3).getAsFloat() - uv.get(1).getAsFloat()) * textureV) / texture;
          // Texture index 1 is set only for bottle meshes, on faces using texture #1.
          var shaderTexture = bottleFullbright && "#1".equals(source.get("texture").getAsString()) ? 1 : 0;
          var vertexU = fullbright ? u : authoredU;
          var vertexV = fullbright ? v : authoredV;
          // Rotated in model units, then scaled by 1/16 into block units.
          var position = rotation.transformPosition(new Vector3f(corners[face][authored])).mul(1F / 16F);
          (fullbright ? body : decoration).add(
              new Vertex(position.x, position.y, position.z, vertexU, vertexV, normal.x, normal.y, normal.z, shaderTexture));
          original.add(new Vertex(
              position.x, position.y, position.z, authoredU, authoredV, normal.x, normal.y, normal.z, shaderTexture));
        }
      }
    }
    return new NihilAppleModelMesh(body, decoration, original, elements.size(), center);
  }

  /** Scale from the largest projected body radius around the center, in model units. */
  float buildingWindowScale(Matrix4f view, Matrix4f projection, float visualScale) {
    // Offsets are measured in view space, relative to the transformed center.
    var root = view.transformPosition(new Vector3f(center));
    var point = new Vector3f();
    var unitsPerTexel = 16F / Math.max(visualScale, 1.0E-5F);
    // A perspective matrix has an m33 of 0 and an orthographic one has 1, so a value below 0.5
    // selects perspective.
    var perspective = Math.abs(projection.m33()) < 0.5F;
    var radius = 0F;
    for (var vertex : body) {
      view.transformPosition(point.set(vertex.x, vertex.y, vertex.z));
      var x = point.x - root.x;
      var y = point.y - root.y;
      // When both points lie in front of the camera, the vertex is scaled to the center's depth,
      // so vertices at different depths are compared on one plane.
      if (perspective && point.z < -1.0E-5F && root.z < -1.0E-5F) {
        var scale = root.z / point.z;
        x = point.x * scale - root.x;
        y = point.y * scale - root.y;
      }
      // Only body vertices count. Distances become texels via 16 / visualScale, with visualScale
      // floored at 1e-5 so the division never has a zero divisor.
      radius = Math.max(radius, (float) Math.hypot(x * unitsPerTexel, y * unitsPerTexel));
    }
    // A radius of 8.1 texels yields 2. A zero, NaN or infinite radius falls back to 1.
    return Float.isFinite(radius) && radius > 0F
        ? radius / 4.05F : 1F;
  }

  private static Vector3f vector(JsonArray array) {
    return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
  }

  record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int texture) {

    void emit(VertexConsumer consumer) {
      // Writes the position, four 255 values, the UV, the fixed pairs (0, 10) and (240, 240) and
      // the normal, then calls m_5752_. The texture component is not passed here.
      consumer.m_5483_(x, y, z)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_7122_(0, 10)
          .m_7120_(240, 240)
          .m_5601_(nx, ny, nz)
          .m_5752_();
    }
  }
}
