// Stand-in for mezz.jei.api.registration.IRecipeRegistration (host/library type; only what the mod uses).
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
