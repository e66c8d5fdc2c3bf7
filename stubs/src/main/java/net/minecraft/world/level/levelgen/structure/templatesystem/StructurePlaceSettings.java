// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** How a template is placed: mirror, rotation about a pivot, entities, liquids and processors. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    private boolean finalizeEntities;
    /**
     * Stored only: placement in this stub never reads keepLiquids or finalizeEntities, while
     * Minecraft uses keepLiquids to decide whether waterloggable blocks keep the fluid already at
     * their spot.
     */
    private boolean keepLiquids = true;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings m_74377_(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings m_74405_(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    public StructurePlaceSettings m_163782_(boolean keepLiquids) {
        this.keepLiquids = keepLiquids;
        return this;
    }

    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        this.processors.add(processor);
        return this;
    }

    public Rotation m_74404_() {
        return rotation;
    }

    public Mirror m_74401_() {
        return mirror;
    }

    public BlockPos m_74407_() {
        return rotationPivot;
    }

    public boolean m_74408_() {
        return ignoreEntities;
    }

    public List<StructureProcessor> m_74411_() {
        return processors;
    }
}
