// Stand-in for the Bukkit API: the names banned from the server.
package org.bukkit;

import java.util.Date;

public interface BanList {
    /**
     * Only NAME here; Bukkit also has IP.
     */
    enum Type { NAME }

    // expires null bans for good
    void addBan(String target, String reason, Date expires, String source);
}
