// Stand-in for Iris's net.irisshaders.iris.pipeline.WorldRenderingPipeline (renderer mod API; only what the mod uses).
package net.irisshaders.iris.pipeline;

/** The active world rendering pipeline of the shader mod. */
public interface WorldRenderingPipeline {
}
