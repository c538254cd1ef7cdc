package unnamed;

/**
 * Digest used by CryptoUtils.hash: DEFAULT is SHA-256, STANDARD is SHA-1.
 */
public enum HashType {
    DEFAULT("SHA-256"),
    STANDARD("SHA-1");

    final String algorithm;

    HashType(String algorithm) {
        this.algorithm = algorithm;
    }
}
