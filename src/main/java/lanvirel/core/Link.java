/*
 * Immutable reference to content: a cid plus a name, a byte size and an integer type, built only
 * through of, which rejects a null cid or name. Equality and hashing use all four fields, so two
 * links to the same cid but with different names are different links.
 */
package lanvirel.core;

import java.util.Objects;

/**
 * Represents a Link to content with name, size and type
 *
 */
public final class Link {

    private final model.Request cid;

    private final String name;
    private final long size;
    private final int type;

    /**
     * Private, so every instance passes through the null checks in of.
     */
    private Link(model.Request cid, String name, long size, int type)
    {
        this.cid = cid;
        this.name = name;
        this.size = size;
        this.type = type;
    }

    /**
     * size and type are accepted without checks; a null cid or name throws NullPointerException.
     */
    public static Link of(model.Request cid, String name, long size, int type) {
        Objects.requireNonNull(cid);
        Objects.requireNonNull(name);
        return new Link(cid, name, size, type);
    }

    public model.Request getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }
 
    public long getSize() {
        return size;
    }

    /**
     * Only type 1 counts as a file; every other value, including 0, returns false.
     */
    public boolean isFile(){
        return type == 1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || Link.class != other.getClass()) return false;

        Link link = (Link) other;
        if (size != link.size) return false;
        if (type != link.type) return false;
        // cid and name cannot be null because of rejects null, so equals is called on them
        // directly.
        return cid.equals(link.cid) && name.equals(link.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, name, size, type);
    }

    @Override
    public String toString() {
        return "Link{" +
                "cid='" + cid.asString() + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", type=" + type +
                '}';
    }
}
