/*
 * Holds an authored rig of named mesh parts, each with a keyframe track sampled into translation,
 * scale and quaternion rotation. parse builds it from JSON and rejects malformed data, bad counts
 * and out-of-range track settings, and it caps total geometry. bind resolves each part name to a
 * node handle in part order, and apply relies on that same index order when it writes each sampled
 * Pose onto its node.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.client.visual.asset.VisualAssetInstance;
import com.renvivel.goeticlegacy.client.visual.node.VisualNodeHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Quaternionf;

/** Safe authored assembly rig with explicit affine+quaternion static-mesh tracks. */
public record MeshAssembly(List<Part> parts) {
    /**
     * One track key: time, position, scale, then X/Y/Z Euler angles in radians.
     */
    public record Key(float time,float x,float y,float z,float sx,float sy,float sz,float rx,float ry,float rz){}
    public record Pose(float x,float y,float z,float sx,float sy,float sz,Quaternionf rotation){}
    public record Part(String name,float[] positions,float[] colors,float[] uv,float[] normals,int[] indices,float period,float phase,float seedPhase,float chargeScale,boolean chargeClock,float chargeThreshold,boolean preserveOnRetire,String retireMode,List<Key> keys){
        public Pose sample(float age,float seed,float charge,float retire,boolean release){
            if(preserveOnRetire){retire=0;release=false;}
            // With period 2, age 3.5, phase 0.25 and seedPhase 0, local is 3.75 and t is 1.75.
            // Without a period, t is the raw age and phase and seed are ignored.
            float local=Math.max(0,age+phase+seed*seedPhase), t=period>0?local%period:age;
            Key a=keys.get(0),b=a;
            // a ends as the last key before t and b as the first key at or after t; past the final
            // key both are that key.
            for(Key k:keys){b=k;if(k.time>=t)break;a=k;}
            // Keys at times 1 and 2 with t 1.75 give f = 0.75; when a and b are the same key, f is
            // 0.
            float f=b.time==a.time?0:Math.max(0,Math.min(1,(t-a.time)/(b.time-a.time)));
            float chargeFactor=1+chargeScale*Math.max(0,Math.min(1,charge));
            // A smoothstep over the 0.15 of charge above the threshold: threshold 0.5 and charge
            // 0.575 give 0.5, then 0.5*0.5*(3-1) = 0.5.
            if(chargeThreshold>0){float entrance=Math.max(0,Math.min(1,(charge-chargeThreshold)/0.15f));entrance=entrance*entrance*(3-2*entrance);chargeFactor*=entrance;}
            // In legacy mode the part shrinks to nothing at retire 1 while its position is pushed
            // out to 2.8 times, unless it is releasing.
            float scale=1-retire;float outward=release?1:1+retire*1.8f;
            // absorb pulls the position in to the origin and keeps full scale until retire 0.8,
            // then shrinks to 0 at 1; core keeps the position and shrinks only after 0.85. Both
            // cancel release.
            if(retireMode.equals("absorb")){outward=1-retire;scale=1-Math.max(0,(retire-.8f)/.2f);release=false;}
            else if(retireMode.equals("core")){outward=1;scale=1-Math.max(0,(retire-.85f)/.15f);release=false;}
            Quaternionf qa=new Quaternionf().rotationXYZ(a.rx,a.ry,a.rz),qb=new Quaternionf().rotationXYZ(b.rx,b.ry,b.rz);
            qa.slerp(qb,f);
            // When releasing, the z axis gains retire*0.65 of offset and its scale stretches by
            // 1+3*retire instead of shrinking.
            return new Pose(mix(a.x,b.x,f)*outward,mix(a.y,b.y,f)*outward,mix(a.z,b.z,f)*outward+(release?retire*.65f:0),mix(a.sx,b.sx,f)*chargeFactor*scale,mix(a.sy,b.sy,f)*chargeFactor*scale,mix(a.sz,b.sz,f)*chargeFactor*(release?1+retire*3:scale),qa);
        }
    }
    private static float mix(float a,float b,float t){return a+(b-a)*t;}
    public int vertexCount(){return parts.stream().mapToInt(p->p.positions.length/3).sum();}
    public int triangleCount(){return parts.stream().mapToInt(p->p.indices.length/3).sum();}
    public List<VisualNodeHandle> bind(VisualAssetInstance asset){return parts.stream().map(p->asset.requireNodePath(p.name)).toList();}
    /**
     * nodes must come from bind on this assembly, because parts and nodes are paired by index.
     */
    public void apply(List<VisualNodeHandle> nodes,EffectInstance play,float age){
        float retire=play.retireProgress(age),clock=play.motionAge(age),all=play.chargeAccent(age);
        // The warmup parameter is passed as the charge input, and chargeAccent scales all three
        // axes evenly after sampling.
        for(int i=0;i<parts.size();i++){Part part=parts.get(i);Pose p=part.sample(part.chargeClock?play.chargeClock(age):clock,play.parameters().getScalar("seed",0),play.parameters().getScalar("warmup",0),retire,play.parameters().getScalar("release",0)>0);VisualNodeHandle n=nodes.get(i);n.setTranslation(p.x,p.y,p.z);n.setScale(p.sx*all,p.sy*all,p.sz*all);n.setRotation(p.rotation.x,p.rotation.y,p.rotation.z,p.rotation.w);}
    }
    public static MeshAssembly parse(JsonObject o){
        List<Part> out=new ArrayList<>();HashSet<String> names=new HashSet<>();JsonArray arr=o.getAsJsonArray("parts");
        // An assembly needs between 1 and 48 parts.
        if(arr.isEmpty()||arr.size()>48)throw new IllegalArgumentException("Assembly requires 1..48 parts");
        // Each vertex needs three position floats and four color floats. A missing uv fills 0.5
        // per coordinate and missing normals are zeros. Indices must be whole numbers inside the
        // vertex count, and key times must rise strictly with no negative scale.
        for(JsonElement e:arr){JsonObject p=e.getAsJsonObject();String name=p.get("name").getAsString();if(!name.matches("[a-zA-Z0-9_]+")||!names.add(name))throw new IllegalArgumentException("Invalid/duplicate node name");float[] pos=array(p,"positions"),col=array(p,"colors");if(pos.length==0||pos.length%3!=0||col.length!=pos.length/3*4)throw new IllegalArgumentException("Invalid vertex data");float[] uv;if(p.has("uv")){uv=array(p,"uv");if(uv.length!=pos.length/3*2)throw new IllegalArgumentException("UV count must match vertices");}else{uv=new float[pos.length/3*2];Arrays.fill(uv,0.5f);}float[] nor=p.has("normals")?array(p,"normals"):new float[pos.length];if(nor.length!=pos.length)throw new IllegalArgumentException("Normal count must match vertices");JsonArray ia=p.getAsJsonArray("indices");int[] ix=new int[ia.size()];if(ix.length==0||ix.length%3!=0)throw new IllegalArgumentException("Invalid triangles");for(int i=0;i<ix.length;i++){double index=ia.get(i).getAsDouble();if(index!=Math.rint(index)||index<0||index>=pos.length/3)throw new IllegalArgumentException("Invalid index");ix[i]=(int)index;}float period=number(p,"period",0),phase=number(p,"phase",0),seedPhase=number(p,"seedPhase",0),charge=number(p,"chargeScale",0);if(period<0||charge<0||charge>4)throw new IllegalArgumentException("Invalid track parameters");ArrayList<Key>keys=new ArrayList<>();float last=-1;for(JsonElement ke:p.getAsJsonArray("keys")){JsonArray ka=ke.getAsJsonArray();if(ka.size()!=10)throw new IllegalArgumentException("Track key needs time, position, scale, Euler radians");float[]k=new float[10];for(int i=0;i<k.length;i++){k[i]=ka.get(i).getAsFloat();if(!Float.isFinite(k[i]))throw new IllegalArgumentException("Non-finite key");}if(k[0]<=last||k[0]<0||k[4]<0||k[5]<0||k[6]<0)throw new IllegalArgumentException("Invalid key order/scale");last=k[0];keys.add(new Key(k[0],k[1],k[2],k[3],k[4],k[5],k[6],k[7],k[8],k[9]));}
            // Tracks need 1 to 64 keys starting at time 0, and a periodic track must end within
            // its period. A threshold of at most 0.85 leaves the full 0.15 entrance ramp below
            // charge 1.
            if(keys.isEmpty()||keys.size()>64||keys.get(0).time!=0||period>0&&last>period)throw new IllegalArgumentException("Invalid key range");float threshold=number(p,"chargeThreshold",0);String retire=p.has("retireMode")?p.get("retireMode").getAsString():"legacy";if(!Set.of("legacy","absorb","core").contains(retire))throw new IllegalArgumentException("Invalid retire mode");if(threshold<0||threshold>.85f)throw new IllegalArgumentException("Invalid charge threshold");out.add(new Part(name,pos,col,uv,nor,ix,period,phase,seedPhase,charge,p.has("chargeClock")&&p.get("chargeClock").getAsBoolean(),threshold,p.has("preserveOnRetire")&&p.get("preserveOnRetire").getAsBoolean(),retire,List.copyOf(keys)));}
        // The limits apply to the sums over all parts: 12000 vertices and 16000 triangles.
        MeshAssembly result=new MeshAssembly(List.copyOf(out));if(result.vertexCount()>12000||result.triangleCount()>16000)throw new IllegalArgumentException("Assembly exceeds geometry limits");return result;
    }
    private static float[] array(JsonObject o,String name){JsonArray a=o.getAsJsonArray(name);float[]r=new float[a.size()];for(int i=0;i<r.length;i++){r[i]=a.get(i).getAsFloat();if(!Float.isFinite(r[i]))throw new IllegalArgumentException("Non-finite geometry");}return r;}
    /**
     * A missing field gives the fallback; a present but non-finite value is rejected.
     */
    private static float number(JsonObject o,String name,float fallback){float v=o.has(name)?o.get(name).getAsFloat():fallback;if(!Float.isFinite(v))throw new IllegalArgumentException("Non-finite track");return v;}
}
