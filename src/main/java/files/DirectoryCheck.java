/*
 * Tells whether a block's header marks it as a directory.
 */
package files;

import dag.Block;
import meta.Metadata;

public class DirectoryCheck {

    public static boolean isDirectory(Block block) {
        return BlockReader.metadata(block).getType() == Metadata.Type.Directory;
    }
}
