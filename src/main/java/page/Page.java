/*
 * A Room entity keyed by a peer id text, holding that peer's root content id, or null, and its
 * sequence; the fields are final and set only by the constructor, which is also used when rows are
 * read back.
 */
package page;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import model.Request;

/**
 * A peer's page: its root content id and sequence, under the peer id text.
 */
@Entity
public class Page {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    private final String id;
    /**
     * PageDao_Impl writes this as a blob of the id's bytes and reads it back through
     * Request.fromBytes.
     */
    @Nullable
    @ColumnInfo(name = "cid")
    private final Request content;
    @ColumnInfo(name = "sequence")
    private final long sequence;

    public Page(@NonNull String id, @Nullable Request content, long sequence) {
        this.id = id;
        this.content = content;
        this.sequence = sequence;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public Request getContent() {
        return content;
    }

    public long getSequence() {
        return sequence;
    }
}
