/*
 * Parses a Wavefront-style OBJ mesh for the fate scale into a flat list of triangles, each tagged
 * with the group and material most recently declared above it. Lines are read in a single pass, so
 * a face can only use vertices that appear before it. Any parse failure logs a warning and yields
 * an empty mesh rather than a partial one.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

final class GoldenScaleMesh
{
    private static final ResourceLocation RESOURCE =
        new ResourceLocation("goeticlegacy", "models/effect/fate_scale.obj");

    enum Group
    {
        FULCRUM,
        BEAM,
        PAN_LEFT,
        PAN_RIGHT
    }

    enum Material
    {
        CORE,
        FRAME,
        TRIAL,
        TRIAL_BOWL,
        TRIAL_CORE,
        OFFER,
        OFFER_BOWL,
        OFFER_CORE,
        OFFER_STRAND
    }

    record Triangle(Group group, Material material, Vec3 a, Vec3 b, Vec3 c)
    {
    }

    private GoldenScaleMesh()
    {
    }

    static List<Triangle> load(ResourceManager resources)
    {
        ArrayList<Vec3> vertices = new ArrayList<>();
        ArrayList<Triangle> triangles = new ArrayList<>();
        Group group = null;
        Material material = null;
        try (BufferedReader reader = resources.m_215597_(RESOURCE))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Blank lines split to one empty field and fall to the default branch, as do
                // comments and unknown keywords.
                String[] fields = line.strip().split("\\s+");
                switch (fields[0])
                {
                    case "v" -> vertices.add(new Vec3(
                        Double.parseDouble(fields[1]),
                        Double.parseDouble(fields[2]),
                        Double.parseDouble(fields[3])));
                    // Upper-casing lets "pan_left" match PAN_LEFT; an unknown name throws
                    // IllegalArgumentException and aborts the whole load.
                    case "g" -> group = Group.valueOf(fields[1].toUpperCase(Locale.ROOT));
                    case "usemtl" -> material = Material.valueOf(fields[1].toUpperCase(Locale.ROOT));
                    case "f" ->
                    {
                        // A face needs three or more vertex fields and must follow both a "g" and
                        // a "usemtl" line.
                        if (group == null || material == null || fields.length < 4)
                        {
                            throw new IOException("Invalid scale face");
                        }
                        Vec3 first = vertex(vertices, fields[1]);
                        // Fans around the first vertex: "f 1 2 3 4" yields (1,2,3) and (1,3,4).
                        for (int i = 2; i + 1 < fields.length; i++)
                        {
                            triangles.add(new Triangle(group, material, first,
                                vertex(vertices, fields[i]), vertex(vertices, fields[i + 1])));
                        }
                    }
                    default ->
                    {
                    }
                }
            }
        }
        catch (IOException | IllegalArgumentException | IndexOutOfBoundsException failure)
        {
            LogUtils.getLogger().warn("Unable to load fate scale mesh", failure);
            return List.of();
        }
        return List.copyOf(triangles);
    }

    private static Vec3 vertex(List<Vec3> vertices, String index)
    {
        // OBJ indices are 1-based; 0 or a negative index throws IndexOutOfBoundsException.
        return vertices.get(Integer.parseInt(index) - 1);
    }
}
