/*
 * Holds a trial design as JSON text, together with its parsed definition or parse error, a
 * revision counter and a cached design key. Edits go through apply, which validates fully before
 * changing anything. Save and load round-trip the text and the revision. Tick and chunk unload
 * hand control to TrialSavedData.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TrialSpawnerBlockEntity extends BlockEntity {
    private String text = defaultText(); private TrialDefinition definition; private String error = ""; private int revision; private BlockState keyState; private String designKey;
    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.TRIAL_SPAWNER.get(), pos, state); parse(); }
    /**
     * Reads the bundled starter design. A missing resource or a read failure yields an empty
     * string instead of throwing.
     */
    private static String defaultText() { try (InputStream input = TrialSpawnerBlockEntity.class.getResourceAsStream("/data/goeticlegacy/trials/starter.json")) { return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8); } catch (IOException ignored) { return ""; } }
    /**
     * A bad design leaves definition null, with the message kept in error, so tick and the
     * interact trigger skip this core.
     */
    private void parse() { designKey = null; try { definition = TrialDefinition.parse(text); error = ""; } catch (IllegalArgumentException e) { definition = null; error = e.getMessage(); } }
    public TrialDefinition definition() { return definition; } public String text() { return text; } public String error() { return error; } public int revision() { return revision; }
    /**
     * Recomputed whenever the block state changes, so rotating or mirroring the core gives a new
     * name-based UUID built from the text plus the state.
     */
    public String designKey() { if (designKey == null || keyState != m_58900_()) { keyState = m_58900_(); designKey = UUID.nameUUIDFromBytes((text + keyState).getBytes(StandardCharsets.UTF_8)).toString(); } return designKey; }
    /**
     * The revision check rejects edits that were based on a stale read.
     */
    public void apply(String json, int expectedRevision) { if (!(m_58904_() instanceof ServerLevel server)) throw new IllegalStateException("只能在服务端应用"); if (revision != expectedRevision) throw new IllegalArgumentException("设置已被修改，请重新读取");
        // Parsing and both validations run before any field changes, so a throw keeps the old
        // design. Setting the new design then bumps revision, marks the entity changed and
        // refreshes its placement.
        var parsed = TrialDefinition.parse(json); parsed.validateRegistries(server); TrialSavedData.get(server).validatePlacement(this, parsed); definition = parsed; text = parsed.text(); error = ""; designKey = null; revision++; m_6596_(); TrialSavedData.get(server).refreshPlacement(this); }
    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128359_("TrialDesign", text); tag.m_128405_("TrialRevision", revision); }
    /**
     * A missing TrialDesign key falls back to the starter design, and a missing revision reads as
     * 0.
     */
    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); text = tag.m_128441_("TrialDesign") ? tag.m_128461_("TrialDesign") : defaultText(); revision = tag.m_128451_("TrialRevision"); parse(); }
    public static void tick(Level level, BlockPos pos, BlockState state, TrialSpawnerBlockEntity core) { if (level instanceof ServerLevel server && core.definition != null) TrialSavedData.get(server).tick(server, core); }
    /**
     * Stops any running test at this position when its chunk unloads.
     */
    @Override public void onChunkUnloaded() { if (m_58904_() instanceof ServerLevel server) TrialSavedData.get(server).stopTest(server, m_58899_()); super.onChunkUnloaded(); }
}
