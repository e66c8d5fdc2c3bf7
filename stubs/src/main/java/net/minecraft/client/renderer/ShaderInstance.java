// Stand-in for net.minecraft.client.renderer.ShaderInstance (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.lwjgl.opengl.GL20;

/**
 * Reads the shader's JSON program definition when the resources hold one, as the game does: the vertex and
 * fragment programs it names (shaders/core/NAME.vsh and .fsh in the name's namespace), compiled and linked in
 * the client's GL context with the vertex format's attributes bound when it lists attributes, the samplers and
 * the uniforms (name, type, count, values; one value or count of them), of which only those the linked program
 * has are kept. Without a definition it links a blank placeholder program (a plain vertex and fragment shader)
 * and declares nothing. It answers the program's id: GL calls on the id are valid, its draws are inert. apply
 * makes the program current, clear lets it go.
 */
public class ShaderInstance implements AutoCloseable {
    /** Handed out for names the shader does not declare: takes values and keeps none. */
    private static final Uniform DUMMY_UNIFORM = new Uniform("dummy", 4, 16) {
        @Override
        public void m_5985_(float x) {
        }

        @Override
        public void m_7971_(float x, float y) {
        }

        @Override
        public void m_5889_(float x, float y, float z) {
        }

        @Override
        public void m_5805_(float x, float y, float z, float w) {
        }

        @Override
        public void m_142617_(int x) {
        }

        @Override
        public void m_5941_(float[] values) {
        }

        @Override
        public void m_5679_(org.joml.Matrix4f matrix) {
        }

        @Override
        public void m_200759_(org.joml.Matrix3f matrix) {
        }
    };
    private static final String VERTEX = "#version 150\nvoid main() {\n    gl_Position = vec4(0.0);\n}\n";
    private static final String FRAGMENT = "#version 150\nout vec4 fragColor;\nvoid main() {\n    fragColor = vec4(0.0);\n}\n";

    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_200956_;
    public final Uniform f_173312_;
    public final Uniform f_173315_;
    public final Uniform f_173316_;
    public final Uniform f_173317_;
    public final Uniform f_202432_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(shaderLocation.m_135827_(),
                "shaders/core/" + shaderLocation.m_135815_() + ".json");
        // A shader without its definition file declares nothing; the stand-in draws nothing either way.
        java.util.Optional<net.minecraft.server.packs.resources.Resource> definition =
                provider == null ? java.util.Optional.empty() : provider.m_213713_(file);
        String vertex = VERTEX;
        String fragment = FRAGMENT;
        boolean attributes = false;
        if (definition.isPresent()) try (Reader reader = definition.get().m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            vertex = program(provider, json.get("vertex").getAsString(), ".vsh");
            fragment = program(provider, json.get("fragment").getAsString(), ".fsh");
            if (json.has("attributes")) {
                attributes = true;
                json.getAsJsonArray("attributes").forEach(JsonElement::getAsString);
            }
            if (json.has("samplers")) {
                for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                    samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
                }
            }
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    readUniform(element.getAsJsonObject());
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader definition " + file, e);
        }
        this.programId = link(vertex, fragment, attributes);
        // As the game's: a uniform or sampler the linked program does not have is dropped.
        uniforms.keySet().removeIf(uniformName -> GL20.glGetUniformLocation(programId, uniformName) == -1);
        samplers.keySet().removeIf(samplerName -> GL20.glGetUniformLocation(programId, samplerName) == -1);
        this.f_173308_ = m_173348_("ModelViewMat");
        this.f_173309_ = m_173348_("ProjMat");
        this.f_200956_ = m_173348_("IViewRotMat");
        this.f_173312_ = m_173348_("ColorModulator");
        this.f_173315_ = m_173348_("FogStart");
        this.f_173316_ = m_173348_("FogEnd");
        this.f_173317_ = m_173348_("FogColor");
        this.f_202432_ = m_173348_("FogShape");
    }

    /** A program's source: shaders/core/PATH plus its extension, in the namespace of its name (missing: FileNotFoundException). */
    private static String program(ResourceProvider provider, String programName, String extension) throws IOException {
        ResourceLocation id = new ResourceLocation(programName);
        try (java.io.InputStream in = provider.m_215595_(ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                "shaders/core/" + id.m_135815_() + extension))) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The programs, compiled and linked (the format's attributes bound in order when the definition lists any); a failed link is the game's IOException. */
    private int link(String vertex, String fragment, boolean attributes) throws IOException {
        int program = GL20.glCreateProgram();
        int[] shaders = {shader(GL20.GL_VERTEX_SHADER, vertex), shader(GL20.GL_FRAGMENT_SHADER, fragment)};
        for (int shader : shaders) {
            GL20.glAttachShader(program, shader);
        }
        if (attributes) {
            for (int i = 0; i < vertexFormat.m_166911_().size(); i++) {
                GL20.glBindAttribLocation(program, i, vertexFormat.m_166911_().get(i));
            }
        }
        GL20.glLinkProgram(program);
        for (int shader : shaders) {
            GL20.glDetachShader(program, shader);
            GL20.glDeleteShader(shader);
        }
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IOException("Error encountered when linking program containing " + name + ": " + log);
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        return shader;
    }

    private void readUniform(JsonObject json) {
        String uniformName = json.get("name").getAsString();
        String typeName = json.get("type").getAsString();
        int count = json.get("count").getAsInt();
        int type = switch (typeName) {
            case "int" -> Math.min(3, Math.max(0, count - 1));
            case "matrix2x2" -> 8;
            case "matrix3x3" -> 9;
            case "matrix4x4" -> 10;
            default -> 4 + Math.min(3, Math.max(0, count - 1));
        };
        Uniform uniform = new Uniform(uniformName, type, count);
        JsonArray values = json.getAsJsonArray("values");
        if (values.size() != count && values.size() != 1) {
            throw new IllegalStateException("Invalid amount of values specified (expected " + count + ", found "
                    + values.size() + ")");
        }
        float[] start = new float[count];
        for (int i = 0; i < values.size(); i++) {
            start[i] = values.get(i).getAsFloat();
        }
        if (values.size() == 1 && count > 1) {
            java.util.Arrays.fill(start, start[0]);
        }
        uniform.m_5941_(start);
        uniforms.put(uniformName, uniform);
    }

    public String m_173365_() {
        return name;
    }

    public int m_108943_() {
        return programId;
    }

    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    public Uniform getUniform(String uniformName) {
        return m_173348_(uniformName);
    }

    public Uniform m_173356_(String uniformName) {
        Uniform uniform = m_173348_(uniformName);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    public Uniform safeGetUniform(String uniformName) {
        return m_173356_(uniformName);
    }

    public void m_173350_(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    public void setSampler(String samplerName, Object texture) {
        m_173350_(samplerName, texture);
    }

    public void m_173363_() {
        com.mojang.blaze3d.platform.GlStateManager._glUseProgram(programId);
    }

    public void apply() {
        m_173363_();
    }

    public void m_173362_() {
        com.mojang.blaze3d.platform.GlStateManager._glUseProgram(0);
    }

    public void clear() {
        m_173362_();
    }

    @Override
    public void close() {
        uniforms.values().forEach(Uniform::close);
        GL20.glDeleteProgram(programId);
    }
}
