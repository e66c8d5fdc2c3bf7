// Stand-in for mezz.jei.api.registration.IAdvancedRegistration (host/library type; only what the mod uses).
package mezz.jei.api.registration;

public class IAdvancedRegistration {
}
