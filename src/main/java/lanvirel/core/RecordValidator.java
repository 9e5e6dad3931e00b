package lanvirel.core;

import java.io.IOException;

/**
 * This interface is used to parse and compare values from the dht.
 *
 */
public interface RecordValidator {

    /**
     * This method parses a Entry from its serialized form
     * @param key the dht record key
     * @param value the serialized entry
     */
    RecordEntry parseRecord(byte[] key, byte[] value) throws IOException;

    /**
     * Compares two entries.
     */
    int compareRecords(RecordEntry e1, RecordEntry e2);
}
