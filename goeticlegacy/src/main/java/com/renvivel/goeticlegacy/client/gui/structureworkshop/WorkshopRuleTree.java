/*
 * Flattens a structure assembly stored in NBT into a depth-first list of tree rows: each module,
 * its output exits, the pool bound to each exit, and the candidate modules in that pool, which
 * recurse as modules. Row keys are slash-joined paths from "root", and any key in the collapsed
 * set stops descent below that row. Each row stores the list index of its parent, with -1 for the
 * root. Pools that exist in the detail but have no loaded entries are shown as loading and
 * returned in neededPools, so the caller can fetch them and rebuild. Output is capped at MAX_ROWS
 * rows, and recursion stops at a module already on the current path or at depth 24.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class WorkshopRuleTree {
    static final int MAX_ROWS = 512;
    enum Kind { MODULE, EXIT, POOL, CANDIDATE, NOTE }
    enum State { NORMAL, OPEN, CLOSED, LOADING, MISSING, EMPTY, RECURSIVE, INCOMPATIBLE, LIMIT }
    record Node(String key, int parent, int depth, Kind kind, State state, UUID module, String connector,
                UUID pool, String name, int weight, boolean terminal, boolean expandable) {}
    record Result(List<Node> nodes, Set<UUID> neededPools) {}
    private final CompoundTag detail;
    /**
     * Module tags from the detail's "Modules" list, keyed by "Id"; entries without an id are
     * dropped.
     */
    private final Map<UUID, CompoundTag> modules = new HashMap<>();
    private final Map<UUID, CompoundTag> pools;
    private final Set<String> collapsed;
    private final List<Node> nodes = new ArrayList<>();
    private final Set<UUID> needed = new HashSet<>();
    private WorkshopRuleTree(CompoundTag detail, Map<UUID, CompoundTag> pools, Set<String> collapsed){
        this.detail = detail; this.pools = pools; this.collapsed = collapsed;
        ListTag values = detail.m_128437_("Modules", 10);
        for(int i = 0; i < values.size(); i++){CompoundTag value = values.m_128728_(i); if(value.m_128403_("Id")) modules.put(value.m_128342_("Id"), value);}
    }
    static Result build(CompoundTag detail, Map<UUID, CompoundTag> pools, Set<String> collapsed){
        WorkshopRuleTree tree = new WorkshopRuleTree(detail, pools, collapsed);
        CompoundTag assembly = detail.m_128469_("Assembly");
        if(assembly.m_128403_("RootModule")) tree.module("root", -1, 0, assembly.m_128342_("RootModule"), "", new HashSet<>(), 0, false, false, null);
        return new Result(List.copyOf(tree.nodes), Set.copyOf(tree.needed));
    }
    /**
     * Returns -1 once the list is full; the 512th row is turned into a limit note that keeps the
     * key, parent and depth it was given.
     */
    private int add(Node node){
        if(nodes.size() >= MAX_ROWS) return -1;
        // the last available row is replaced by a limit note
        if(nodes.size() == MAX_ROWS - 1) node = new Node(node.key(), node.parent(), node.depth(), Kind.NOTE,
                State.LIMIT, null, "", null, "", 0, false, false);
        nodes.add(node); return nodes.size() - 1;
    }
    private void module(String key, int parent, int depth, UUID id, String consumed, Set<UUID> path, int weight,
                        boolean terminal, boolean candidate, UUID pool){
        CompoundTag value = modules.get(id);
        // Checks run in order, so a missing module is MISSING even at depth 24, and a module
        // already on the path is RECURSIVE before the depth limit applies.
        State state = value == null ? State.MISSING : path.contains(id) ? State.RECURSIVE : depth >= 24 ? State.LIMIT : State.NORMAL;
        List<CompoundTag> outputs = outputs(value, consumed);
        // A terminal candidate must have no outputs and a non-terminal one must have some; for
        // example a terminal entry whose module still has two free exits is marked INCOMPATIBLE.
        if(candidate && value != null && terminal != outputs.isEmpty()) state = State.INCOMPATIBLE;
        // A collapsed row can still report expandable, which lets it be reopened; only the descent
        // below is skipped.
        boolean expandable = state == State.NORMAL && !outputs.isEmpty();
        int index = add(new Node(key, parent, depth, candidate ? Kind.CANDIDATE : Kind.MODULE, state, id, consumed,
                pool, value == null ? "" : value.m_128461_("Name"), weight, terminal, expandable));
        if(index < 0 || !expandable || collapsed.contains(key)) return;
        // The path is copied so sibling branches do not see each other's modules when checking for
        // recursion.
        Set<UUID> next = new HashSet<>(path); next.add(id);
        for(CompoundTag output : outputs){
            if(nodes.size() >= MAX_ROWS) break;
            exit(key + "/exit/" + output.m_128461_("Id"), index, depth + 1, id, output, next);
        }
    }
    private void exit(String key, int parent, int depth, UUID module, CompoundTag connector, Set<UUID> path){
        String id = connector.m_128461_("Id"); CompoundTag binding = binding(detail.m_128469_("Assembly"), module, id);
        // A missing binding gives an empty tag, so the exit reads as not closed and falls back to
        // the connector's default pool.
        boolean closed = binding.m_128471_("Closed");
        UUID pool = binding.m_128403_("PoolId") ? binding.m_128342_("PoolId") :
                connector.m_128403_("DefaultPool") ? connector.m_128342_("DefaultPool") : null;
        State state = closed ? State.CLOSED : pool == null ? State.OPEN : State.NORMAL;
        int index = add(new Node(key, parent, depth, Kind.EXIT, state, module, id, pool,
                connector.m_128461_("Type"), 0, false, !closed && pool != null));
        if(index < 0 || closed || pool == null || collapsed.contains(key)) return;
        String poolKey = key + "/pool/" + pool; CompoundTag poolDetail = pools.get(pool); boolean exists = poolExists(pool);
        // A pool listed in the detail but absent from the loaded map is requested through
        // neededPools and shown as LOADING.
        if(poolDetail == null && exists) needed.add(pool);
        ListTag entries = poolDetail == null ? new ListTag() : poolDetail.m_128469_("Pool").m_128437_("Entries", 10);
        State poolState = !exists ? State.MISSING : poolDetail == null ? State.LOADING : entries.isEmpty() ? State.EMPTY : State.NORMAL;
        int poolIndex = add(new Node(poolKey, index, depth + 1, Kind.POOL, poolState, module, id, pool,
                WorkshopUiText.poolName(detail, pool), 0, false, !entries.isEmpty()));
        if(poolIndex < 0 || collapsed.contains(poolKey)) return;
        for(int i = 0; i < entries.size() && nodes.size() < MAX_ROWS; i++){
            // Entries without a module project are skipped and produce no row.
            CompoundTag entry = entries.m_128728_(i); if(!entry.m_128403_("ModuleProject")) continue;
            UUID child = entry.m_128342_("ModuleProject"); String input = entry.m_128461_("EntryConnector");
            String childKey = poolKey + "/candidate/" + child + "/" + input; CompoundTag childConnector = connector(modules.get(child), input);
            // A candidate fits when its entry connector exists, is not an exit, and has the same
            // "Type" as this exit; a missing child module yields an empty connector and fails this
            // test.
            boolean compatible = !childConnector.m_128456_() && !childConnector.m_128461_("Role").equals("EXIT") &&
                    childConnector.m_128461_("Type").equals(connector.m_128461_("Type"));
            // Candidates go two levels below the exit, under the pool row, and reuse the path that
            // already contains the parent module.
            if(compatible) module(childKey, poolIndex, depth + 2, child, input, path, entry.m_128451_("Weight"),
                    entry.m_128471_("Terminal"), true, pool);
            else{CompoundTag childModule = modules.get(child); add(new Node(childKey, poolIndex, depth + 2, Kind.CANDIDATE,
                    childModule == null ? State.MISSING : State.INCOMPATIBLE, child, input, pool,
                    childModule == null ? "" : childModule.m_128461_("Name"), entry.m_128451_("Weight"), entry.m_128471_("Terminal"), false));}
        }
    }
    private boolean poolExists(UUID id){
        ListTag values = detail.m_128437_("Pools", 10);
        for(int i = 0; i < values.size(); i++) if(values.m_128728_(i).m_128403_("Id") && values.m_128728_(i).m_128342_("Id").equals(id)) return true;
        return false;
    }
    /**
     * Matches on both module project and connector id, returning an empty tag when no binding
     * matches.
     */
    static CompoundTag binding(CompoundTag assembly, UUID module, String connector){
        ListTag values = assembly.m_128437_("Bindings", 10);
        for(int i = 0; i < values.size(); i++){CompoundTag value = values.m_128728_(i); if(value.m_128403_("ModuleProject") &&
                value.m_128342_("ModuleProject").equals(module) && value.m_128461_("ConnectorId").equals(connector)) return value;}
        return new CompoundTag();
    }
    private static CompoundTag connector(CompoundTag module, String id){
        if(module == null) return new CompoundTag();
        ListTag values = module.m_128469_("Module").m_128437_("Connectors", 10);
        for(int i = 0; i < values.size(); i++) if(values.m_128728_(i).m_128461_("Id").equals(id)) return values.m_128728_(i);
        return new CompoundTag();
    }
    /**
     * Outputs are all connectors except entries and the connector the module was reached through,
     * so a root module, with an empty consumed id, lists every non-entry connector.
     */
    private static List<CompoundTag> outputs(CompoundTag module, String consumed){
        List<CompoundTag> result = new ArrayList<>(); if(module == null) return result;
        ListTag values = module.m_128469_("Module").m_128437_("Connectors", 10);
        for(int i = 0; i < values.size(); i++){CompoundTag value = values.m_128728_(i); if(!value.m_128461_("Role").equals("ENTRY") &&
                !value.m_128461_("Id").equals(consumed)) result.add(value);}
        return result;
    }
}
