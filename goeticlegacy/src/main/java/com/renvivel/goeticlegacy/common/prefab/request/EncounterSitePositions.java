/*
 * Caches the block positions inside small bounding boxes as unmodifiable lists, keeping at most 16
 * boxes and evicting the earliest inserted when full. Boxes that are empty or span more than 4096
 * positions get a fresh iterable on every call and are never cached.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class EncounterSitePositions {
    private static final int BOX_LIMIT=16;
    private static final int POSITION_LIMIT=4096;
    private final LinkedHashMap<Box,List<BlockPos>> boxes=new LinkedHashMap<>();

    Iterable<BlockPos> get(BoundingBox bounds){
        long x=(long)bounds.m_162399_()-bounds.m_162395_()+1;
        long y=(long)bounds.m_162400_()-bounds.m_162396_()+1;
        long z=(long)bounds.m_162401_()-bounds.m_162398_()+1;
        // Dividing the limit instead of multiplying the spans keeps the test free of overflow;
        // with x and y both 16, z may be at most 4096/256 = 16.
        if(x<=0||y<=0||z<=0||x>POSITION_LIMIT||y>POSITION_LIMIT/x||z>POSITION_LIMIT/(x*y))return BlockPos.m_121976_(bounds.m_162395_(),bounds.m_162396_(),bounds.m_162398_(),bounds.m_162399_(),bounds.m_162400_(),bounds.m_162401_());
        Box key=new Box(bounds.m_162395_(),bounds.m_162396_(),bounds.m_162398_(),bounds.m_162399_(),bounds.m_162400_(),bounds.m_162401_());
        List<BlockPos> built=boxes.get(key);
        if(built==null){
            ArrayList<BlockPos> positions=new ArrayList<>((int)(x*y*z));
            for(BlockPos position:BlockPos.m_121976_(bounds.m_162395_(),bounds.m_162396_(),bounds.m_162398_(),bounds.m_162399_(),bounds.m_162400_(),bounds.m_162401_()))positions.add(position.m_7949_());
            built=List.copyOf(positions);
            // The map keeps insertion order and lookups do not reorder it, so the first key is the
            // oldest box.
            if(boxes.size()==BOX_LIMIT)boxes.remove(boxes.keySet().iterator().next());
            boxes.put(key,built);
        }
        return built;
    }

    void clear(){boxes.clear();}
    private record Box(int minX,int minY,int minZ,int maxX,int maxY,int maxZ){}
}
