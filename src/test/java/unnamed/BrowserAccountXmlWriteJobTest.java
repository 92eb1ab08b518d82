/*
 * Checks the job that saves browser accounts, both when it runs from the job queue and when it
 * fails to write. The first test adds two accounts and starts the server. It then queues the job
 * and polls until the job succeeds, before it checks the message, the progress and the exact XML
 * on disk. The second test puts a directory where the file belongs, so the save cannot succeed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import wc.browser.accounts.browserUserAccountData;
import wc.cf.server.cfsServer;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

class BrowserAccountXmlWriteJobTest {

    @Test
    void queuedJobSavesTheAccounts() throws Exception {
        BrowserAccountStore.getInstance().addAccount(new browserUserAccountData("admin", "a<b"));
        BrowserAccountStore.getInstance().addAccount(new browserUserAccountData("viewer", "report"));
        cfsServer.start();

        BrowserAccountXmlWriteJob job = new BrowserAccountXmlWriteJob();
        assertTrue(jobQueue.getInstance().enqueue(job, true) > 0);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, because the queue runs the job
        // on its own.
        for (int i = 0; i < 100 && !job.isSuccessful(); i++) {
            Thread.sleep(50);
        }

        assertEquals("Successfully saved Access Accounts data to disk", job.getMessage());
        assertEquals(100, job.getProgress());
        String xml = Files.readString(Paths.get(utilProductPaths.createDbPath(BrowserAccountStore.getDatabaseFile())));
        // The role "a<b" must appear escaped as "a&lt;b". Platform line separators are normalized
        // to "\n" before the comparison.
        assertEquals("<top>\n<account username=\"admin\" role=\"a&lt;b\"/>\n<account username=\"viewer\" role=\"report\"/>\n</top>\n",
                xml.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void aSaveThatCannotWriteTheFileFails() throws Exception {
        Path file = Paths.get(utilProductPaths.createDbPath(BrowserAccountStore.getDatabaseFile()));
        Files.deleteIfExists(file);
        // A directory at the file's path makes the write fail. The finally block removes it, so
        // the path is free again afterwards.
        Files.createDirectories(file);
        try {
            BrowserAccountXmlWriteJob job = new BrowserAccountXmlWriteJob();
            // Calls performJob directly, without the queue, so the result is known at once.
            assertFalse(job.performJob());
            assertEquals("Unable to save Access Accounts data to disk", job.getMessage());
        } finally {
            Files.delete(file);
        }
    }
}
