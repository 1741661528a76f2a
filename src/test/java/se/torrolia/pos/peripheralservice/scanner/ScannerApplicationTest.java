/*
 * Runs the scanner application's main method in this JVM and checks that it writes this process's
 * id into the pid file under CONFIG_DIR.
 */
package se.torrolia.pos.peripheralservice.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ScannerApplicationTest {

  @Test
  void startsServiceAndRegistersPid() throws Exception {
    Path pidFile = Path.of(System.getenv("CONFIG_DIR"), "javapos-scanner", "process.pid");
    // Deleting any old file first means the check only passes if main writes it anew.
    Files.deleteIfExists(pidFile);
    ScannerApplication.main(new String[] {"--server.port=0"});
    assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(pidFile));
  }
}
