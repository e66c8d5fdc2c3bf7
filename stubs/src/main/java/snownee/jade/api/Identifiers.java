// Stand-in for snownee.jade.api.Identifiers (host/library type; only what the mod uses).
package snownee.jade.api;

public class Identifiers {
}
