// Stand-in for snownee.jade.impl.ui.HealthElement (host/library type; only what the mod uses).
package snownee.jade.impl.ui;

public class HealthElement {
}
