// Stand-in for mezz.jei.api.registration.IRecipeCatalystRegistration (host/library type; only what the mod uses).
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
