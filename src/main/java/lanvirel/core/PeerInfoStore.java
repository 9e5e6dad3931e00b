/*
 * Stores PeerEntry records through addInfo and returns them through getInfos, which takes a limit
 * from the caller.
 */
package lanvirel.core;

import java.util.List;

public interface PeerInfoStore {

    void addInfo(model.PeerEntry info);

    List<model.PeerEntry> getInfos(int limit);

}
