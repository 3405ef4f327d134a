package pl.evtara.bellgate.model;

/** Status konta: ACTIVE = z Discordem, LEGACY = bez Discorda (domyslny w bazie). */
public enum AccountStatus {
    ACTIVE,
    LEGACY
}
