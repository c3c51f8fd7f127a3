/*
 * Orders SFTP listing entries with directories and symbolic links ahead of other entries, then by
 * case-insensitive filename within each group.
 */
package belridex;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

/** This comparator sorts folders before files. */
class DirectoriesFirstComparator implements Comparator<ChannelSftp.LsEntry>
{
    @Override
    public int compare(ChannelSftp.LsEntry e1, ChannelSftp.LsEntry e2)
    {
        // Links join the directory group whatever they point to.
        boolean d1 = e1.getAttrs().isDir() || e1.getAttrs().isLink();
        boolean d2 = e2.getAttrs().isDir() || e2.getAttrs().isLink();

        if (d1 && !d2)
            return -1;

        if (!d1 && d2)
            return 1;

        // Same group, e.g. "b" versus "A", gives positive, so "A" sorts first.
        return e1.getFilename().compareToIgnoreCase(e2.getFilename());
    }
}
