// Stand-in for mezz.jei.api.runtime.IJeiRuntime (host/library type; only what the mod uses).
package mezz.jei.api.runtime;

public class IJeiRuntime {
}
