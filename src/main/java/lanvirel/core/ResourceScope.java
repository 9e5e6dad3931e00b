/*
 * Names the scopes a resource can have; no behaviour is attached here.
 */
package lanvirel.core;

public enum ResourceScope
{
    UNKNOWN,
    LOCAL,
    NONE,
    GLOBAL
}
