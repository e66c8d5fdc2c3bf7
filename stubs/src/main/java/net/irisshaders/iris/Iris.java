// Stand-in for net.irisshaders.iris.Iris (host/library type; only what the mod uses).
package net.irisshaders.iris;

public class Iris {
}
