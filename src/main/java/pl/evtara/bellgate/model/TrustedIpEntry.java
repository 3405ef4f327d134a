package pl.evtara.bellgate.model;

/** Zaufane IP konta (bell_trusted_ips). addedAt w epoch ms. */
public record TrustedIpEntry(String ip, long addedAt) { }
