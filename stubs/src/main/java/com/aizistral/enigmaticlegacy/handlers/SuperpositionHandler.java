// Stand-in for com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.handlers;

public class SuperpositionHandler {
}
