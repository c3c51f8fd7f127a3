/*
 * Runs the shared jobs against the free edition and adds one check: a server key missing from
 * known_hosts ends the connection attempt in an error, with no prompt first.
 */
package belridex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FreeEditionTest extends EditionJobs {
    @Override
    void open() {
        open(() -> SFTP_Free_Edition.main(new String[0]), "Secure SFTP Free Edition");
    }

    @Test
    void hostMissingFromKnownHostsIsRefused() throws Exception {
        Files.delete(HOME.resolve(".ssh/known_hosts"));
        open();
        connectWith("127.0.0.1", String.valueOf(server.getPort()), USER, PASSWORD);
        assertMessage(answer("Error", "OK"), "Connection failed: UnknownHostKey: [127.0.0.1]:" + server.getPort());
    }
}
