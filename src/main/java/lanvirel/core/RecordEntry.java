/*
 * Holds one parsed record: a peer id, an end-of-life date, a sequence number and the raw value,
 * all stored as given, without copies or checks.
 */
package lanvirel.core;

import java.util.Date;

public class RecordEntry
{
    private final model.Packet peerId;
    private final Date eol;
    private final long sequence;
    private final byte[] value;

    public RecordEntry(model.Packet peerId, Date eol, byte[] value, long sequence)
    {
        this.peerId = peerId;
        this.eol = eol;
        this.sequence = sequence;
        this.value = value;
    }

    public byte[] getValue()
    {
        return value;
    }

    public Date getEol()
    {
        return eol;
    }

    public model.Packet getPeerId()
    {
        return peerId;
    }

    public long getSequence()
    {
        return sequence;
    }

    @Override
    public String toString()
    {
        // The value bytes are left out, so logged entries show only the peer id, sequence and eol.
        return "Entry{" +
                "peerId=" + peerId +
                ", sequence=" + sequence +
                ", eol=" + eol +
                '}';
    }

}
