// Stand-in for mezz.jei.api.registration.IRecipeCategoryRegistration (host/library type; only what the mod uses).
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
