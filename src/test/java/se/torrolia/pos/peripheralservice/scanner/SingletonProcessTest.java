/*
 * Tests how SingletonProcess ends an earlier process named in its pid file and then records its
 * own pid. Each test gets a fresh temporary config directory through an environment supplier, and
 * real child shell processes act as the earlier process.
 */
package se.torrolia.pos.peripheralservice.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingletonProcessTest {

  @TempDir
  Path configDir;

  /**
   * The supplier reads configDir only when a path is needed, after JUnit has injected it, since
   * field initializers run before injection.
   */
  private final SingletonProcess singleton =
      new SingletonProcess(() -> Map.of("CONFIG_DIR", configDir.toString()), ProcessHandle::of);

  private void terminate(Process child) throws Exception {
    Files.writeString(singleton.pidFilePath(), String.valueOf(child.pid()));
    singleton.terminateRunningProcess();
    // This check comes right after the call, so the call must wait for the child to exit.
    assertFalse(child.isAlive());
  }

  @Test
  void endsPreviousProcessAndWritesOwnPid() throws Exception {
    terminate(new ProcessBuilder("sh", "-c", "sleep 60").start());
    singleton.writePidFile();
    assertEquals(String.valueOf(ProcessHandle.current().pid()),
        Files.readString(singleton.pidFilePath()));
  }

  @Test
  void endsProcessIgnoringTermForcibly() throws Exception {
    Process child = new ProcessBuilder("sh", "-c",
        "trap '' TERM; echo ready; while :; do sleep 1; done").start();
    // Reading the ready line guarantees the TERM trap is set before termination starts, so only a
    // forced kill can end the child.
    new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
    terminate(child);
  }

  @Test
  void missingOrUnreadablePidFileEndsNothing() throws Exception {
    // Covers a missing file, then non-numeric text; passing means neither call throws.
    singleton.terminateRunningProcess();
    Files.writeString(singleton.pidFilePath(), "not a pid");
    singleton.terminateRunningProcess();
  }

  @Test
  void stalePidFileEndsNeitherThisNorAnUnrelatedProcess() throws Exception {
    Path pidFile = singleton.pidFilePath();
    // A pid file naming this very JVM must not end it.
    Files.writeString(pidFile, String.valueOf(ProcessHandle.current().pid()));
    singleton.terminateRunningProcess();
    Process child = new ProcessBuilder("sleep", "60").start();
    Files.writeString(pidFile, String.valueOf(child.pid()));
    // Backdating the file an hour makes its pid stale, so the live child must survive.
    Files.setLastModifiedTime(pidFile, FileTime.from(Instant.now().minusSeconds(3600)));
    singleton.terminateRunningProcess();
    assertTrue(child.isAlive());
    child.destroy();
  }

  @Test
  void pidFileLiesUnderTmpDirWithoutConfigDir() throws Exception {
    // Map::of supplies an empty environment, so CONFIG_DIR is absent.
    Path pidFile = new SingletonProcess(Map::of, ProcessHandle::of).pidFilePath();
    assertTrue(pidFile.startsWith(System.getProperty("java.io.tmpdir")));
  }
}
