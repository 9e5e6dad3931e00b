/*
 * Reports whether a peer is behind NAT; the NatType enum names kinds of NAT but isNatted does not
 * return one.
 */
package lanvirel.core;

public interface NatInfo
{

    enum NatType{
        SYMMETRIC,
        FULL_CONE,
        RESTRICTED_CONE,
        PORT_RESTRICTED_CONE,
        UNKNOWN
    }


    /**
     * Return if peer is behind nat
     * @return true if behind nat, therefore not directly reachable
     */
    boolean isNatted();
}
