// Stand-in for vazkii.patchouli.api.PatchouliAPI (host/library type; only what the mod uses).
package vazkii.patchouli.api;

public class PatchouliAPI {
}
