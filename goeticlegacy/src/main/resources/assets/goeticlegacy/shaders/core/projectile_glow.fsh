#version 150

uniform float EffectTime;
uniform float Emission;
uniform float BodyStrength;
uniform vec3 CoreColor;
uniform vec3 OuterColor;

in vec4 vertexColor;

out vec4 fragColor;

// A placeholder (the glow's own look is art, not part of this repository): the vertex colour tinted between the
// outer and core colours. It reads each uniform the mod sets, as a program keeps only the uniforms it reads.
void main() {
    vec3 tint = mix(OuterColor, CoreColor, BodyStrength) * (1.0 + Emission);
    fragColor = vertexColor * vec4(tint, 0.75 + 0.25 * sin(EffectTime));
}
