/*
 * Maps each advertised address protocol to its lowercase text name, which getName returns.
 */
package types;

/**
 * Names of the address protocols that are advertised.
 */
public enum Protocol {
    DNSADDR("dnsaddr");

    private final String name;

    Protocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
