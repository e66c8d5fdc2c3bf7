// Stand-in for com.mojang.blaze3d.pipeline.RenderCall (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
