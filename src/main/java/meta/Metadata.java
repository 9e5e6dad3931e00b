/*
 * An immutable pair of a content kind (raw, file or directory) and a size, both fixed by the
 * constructor and only read afterwards.
 */
package meta;

/**
 * What a block holds and the size of the content under it.
 */
public class Metadata {

    public enum Type {
        Raw,
        File,
        Directory
    }

    private final Type type;
    private final long size;

    public Metadata(Type type, long size) {
        this.type = type;
        this.size = size;
    }

    public Type getType() {
        return type;
    }

    public long getSize() {
        return size;
    }
}
