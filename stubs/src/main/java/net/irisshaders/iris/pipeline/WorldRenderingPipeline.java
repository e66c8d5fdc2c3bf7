// Stand-in for net.irisshaders.iris.pipeline.WorldRenderingPipeline (host/library type; only what the mod uses).
package net.irisshaders.iris.pipeline;

public class WorldRenderingPipeline {
}
