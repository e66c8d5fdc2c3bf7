// Stand-in for com.Polarice3.Goety.client.events.ClientEvents (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.events;

public class ClientEvents {
}
