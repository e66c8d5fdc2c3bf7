/*
 * Turns block-model-style JSON "elements" into vertex lists for the void apple. Each element is a
 * box given by from/to in 1/16-block units, optionally rotated about a pivot, and each named face
 * becomes a four-vertex quad with a normal and UVs. Vertices of void surfaces go to body and the
 * rest to decoration, while original receives every vertex with the model's own UVs. Vertex.emit
 * writes one vertex with its position, white colour, UV, two fixed integer pairs and normal.
 */
package com.renvivel.goeticlegacy.client.visual.voidapple;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class VoidAppleModelMesh {
    /**
     * texture is 1 for bottle faces that use "#1" and 0 otherwise.
     */
    record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int texture) {
        void emit(VertexConsumer out) {
            out.m_5483_(x,y,z).m_6122_(255,255,255,255).m_7421_(u,v).m_7122_(0,10).m_7120_(240,240).m_5601_(nx,ny,nz).m_5752_();
        }
    }
    /**
     * The lists are immutable copies; center is in block units and comes from the first element
     * only.
     */
    final List<Vertex> body, decoration, original; final int elementCount; final Vector3f center;
    private VoidAppleModelMesh(List<Vertex> body, List<Vertex> decoration, List<Vertex> original, int count, Vector3f center) { this.body=List.copyOf(body); this.decoration=List.copyOf(decoration); this.original=List.copyOf(original); elementCount=count; this.center=center; }
    static VoidAppleModelMesh read(Reader input){ return read(input,false); }
    static VoidAppleModelMesh read(Reader input, boolean bottle){
        JsonArray elements = JsonParser.parseReader(input).getAsJsonObject().getAsJsonArray("elements");
        // Accepts 1 to 128 elements; any other count throws IllegalArgumentException.
        if(elements.isEmpty() || elements.size()>128) throw new IllegalArgumentException("Void apple model element count");
        List<Vertex> body=new ArrayList<>(), decoration=new ArrayList<>(), original=new ArrayList<>(); Vector3f center=null;
        // names and normals share one face order, and the corner table built below uses the same
        // order.
        String[] names={"east","west","up","down","south","north"};float[][] normals={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for(int index=0; index<elements.size(); index++){
            // In bottle mode an element counts as a void surface when its name starts with
            // "void_"; otherwise only the first two elements do.
            JsonObject element=elements.get(index).getAsJsonObject(); boolean voidSurface=bottle ? element.get("name").getAsString().startsWith("void_") : index==0||index==1;
            // center is the midpoint of the first element, converted from model pixels to blocks
            Vector3f from=vector(element.getAsJsonArray("from")),to=vector(element.getAsJsonArray("to")); if(index==0) center=new Vector3f(from).add(to).mul(.03125F);
            // When from is greater than to on all three axes, the corners are walked in reverse
            // and the normal is flipped.
            boolean reverse=from.x>to.x&&from.y>to.y&&from.z>to.z; Vector3f lo=new Vector3f(from).min(to), hi=new Vector3f(from).max(to);
            // Rotates about the pivot by moving to it, rotating by the angle in degrees and moving
            // back; an axis other than x, y or z throws.
            Matrix4f rotation=new Matrix4f(); if(element.has("rotation")){ JsonObject r=element.getAsJsonObject("rotation"); Vector3f pivot=vector(r.getAsJsonArray("origin")); float angle=(float)Math.toRadians(r.get("angle").getAsFloat()); rotation.translate(pivot); switch(r.get("axis").getAsString()){case "x"->rotation.rotateX(angle);case "y"->rotation.rotateY(angle);case "z"->rotation.rotateZ(angle);default->throw new IllegalArgumentException("Void apple rotation axis");} rotation.translate(-pivot.x,-pivot.y,-pivot.z); }
            // Four corners per face, taken from the lower and upper box bounds.
            float x=lo.x,y=lo.y,z=lo.z,X=hi.x,Y=hi.y,Z=hi.z; float[][][] faces={{{X,Y,Z},{X,y,Z},{X,y,z},{X,Y,z}},{{x,Y,z},{x,y,z},{x,y,Z},{x,Y,Z}},{{x,Y,z},{x,Y,Z},{X,Y,Z},{X,Y,z}},{{x,y,Z},{x,y,z},{X,y,z},{X,y,Z}},{{x,Y,Z},{x,y,Z},{X,y,Z},{X,Y,Z}},{{X,Y,z},{X,y,z},{x,y,z},{x,Y,z}}};
            // Faces missing from the JSON are skipped; turns counts quarter turns, so a rotation
            // of 180 gives 2.
            for(int face=0; face<6; face++){ JsonObject data=element.getAsJsonObject("faces").getAsJsonObject(names[face]); if(data==null) continue; JsonArray uv=data.getAsJsonArray("uv"); int turns=data.has("rotation")?data.get("rotation").getAsInt()/90:0; Vector3f normal=rotation.transformDirection(new Vector3f(normals[face])).normalize(); if(reverse) normal.negate();
                // Corner j gets unit u (0 for j 0 and 1) and v (1 for j 0 and 3); each turn maps
                // (u, v) to (v, 1-u). Author UVs interpolate between the uv pairs and are divided
                // by 16 in bottle mode and by 32 otherwise, so uv [0,0,16,16] with texU 1 gives
                // 0.5. Void surfaces keep the unit 0–1 UVs, and positions are scaled by 1/16 into
                // blocks.
                for(int vertex=0; vertex<4; vertex++){ int j=reverse?3-vertex:vertex; float u=j<2?0:1, v=j==0||j==3?1:0, texU=u,texV=1-v; for(int k=0;k<turns;k++){float q=texU;texU=texV;texV=1-q;} float size=bottle?16F:32F; float authorU=(uv.get(0).getAsFloat()+(uv.get(2).getAsFloat()-uv.get(0).getAsFloat())*texU)/size; float authorV=(uv.get(1).getAsFloat()+(uv.get(3).getAsFloat()-uv.get(1).getAsFloat())*texV)/size; int texture=bottle&&"#1".equals(data.get("texture").getAsString())?1:0; if(!voidSurface){u=authorU;v=authorV;} Vector3f p=rotation.transformPosition(new Vector3f(faces[face][j])).mul(.0625F); (voidSurface?body:decoration).add(new Vertex(p.x,p.y,p.z,u,v,normal.x,normal.y,normal.z,texture)); original.add(new Vertex(p.x,p.y,p.z,authorU,authorV,normal.x,normal.y,normal.z,texture)); }
            }
        }
        return new VoidAppleModelMesh(body,decoration,original,elements.size(),center);
    }
    /**
     * Reads only the first three numbers of the array.
     */
    private static Vector3f vector(JsonArray a){return new Vector3f(a.get(0).getAsFloat(),a.get(1).getAsFloat(),a.get(2).getAsFloat());}
}
