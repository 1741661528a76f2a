package se.torrolia.pos.peripheralservice.scanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Terminate any previously running scanner process before launching the service, thus
 * ensuring that only one process can be running at any given time.
 *
 * <p>To know which previously running process to terminate, the application
 * stores the PID in a file named javapos-scanner/process.pid in the config directory. For
 * simplicity this class is also responsible for registering the application PID in this
 * pid-file when the application launches.
 *
 * <p>If the environment variable CONFIG_DIR has been established, the PID file is
 * located in that directory, otherwise it is located in the default tmp directory.
 */
public final class SingletonProcess {

  private static final Logger LOG = LoggerFactory.getLogger(SingletonProcess.class);

  private final Supplier<Map<String, String>> envSupplier;
  private final Function<Long, Optional<ProcessHandle>> findProcess;

  private SingletonProcess() {
    this(System::getenv, ProcessHandle::of);
  }

  SingletonProcess(Supplier<Map<String, String>> envSupplier,
      Function<Long, Optional<ProcessHandle>> findProcess) {
    this.envSupplier = envSupplier;
    this.findProcess = findProcess;
  }

  /**
   * Enforce singleton behaviour for this process by terminating any previously running
   * scanner process. Furthermore, writes the PID of this process to a file in the
   * 'javapos-scanner' sub-directory under the configuration directory.
   *
   * @throws InterruptedException If the process was interrupted while waiting for
   * a conflicting process to be terminated.
   */
  public static void enforce() throws InterruptedException {
    SingletonProcess process = new SingletonProcess();
    // Must read the stored PID before writePidFile overwrites it with this process's PID.
    process.terminateRunningProcess();
    process.writePidFile();
  }

  Path pidFilePath() throws IOException {
    String baseDir = Optional.ofNullable(envSupplier.get().get("CONFIG_DIR"))
        .orElse(System.getProperty("java.io.tmpdir"));
    // CONFIG_DIR wins over java.io.tmpdir, and the directory is created on every call, including
    // reads.
    return Files.createDirectories(Paths.get(baseDir).resolve("javapos-scanner"))
        .resolve("process.pid");
  }

  void writePidFile() {
    long pid = ProcessHandle.current().pid();
    try {
      // TRUNCATE_EXISTING matters: writing "987" over "12345" without it would leave "98745".
      Files.writeString(pidFilePath(), String.valueOf(pid), StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException ex) {
      // The failure is only logged, so startup continues, but the next launch will not find this
      // process.
      LOG.error("Failed to write process.pid", ex);
    }
  }

  private Optional<Long> readPidFile() {
    try {
      Path pidFile = pidFilePath();
      if (Files.exists(pidFile)) {
        // Long.parseLong does not trim, so an empty file or a trailing newline fails here and
        // counts as no previous process.
        return Optional.of(Long.parseLong(Files.readString(pidFile)));
      }
    } catch (IOException | NumberFormatException ex) {
      LOG.error("Failed to read process.pid", ex);
    }
    return Optional.empty();
  }

  void terminateRunningProcess() throws InterruptedException {
    ProcessHandle conflictingProcess = readPidFile().flatMap(findProcess)
        .filter(this::wrotePidFile).orElse(null);
    if (conflictingProcess != null) {
      LOG.warn("Identified duplicate process [{}] that will be terminated",
          conflictingProcess.pid());
      destroyProcess(conflictingProcess);
    }

  }

  /**
   * A process that is this one, or that started after the PID file was written, only reuses
   * the stored PID (e.g. after a reboot) and is not a previous scanner process.
   */
  private boolean wrotePidFile(ProcessHandle ph) {
    try {
      Instant written = Files.getLastModifiedTime(pidFilePath()).toInstant();
      // This process never conflicts with itself. A process started after the file was written
      // only reuses the PID. An unknown start time counts as the old process.
      return !ph.equals(ProcessHandle.current())
          && ph.info().startInstant().map(start -> !start.isAfter(written)).orElse(true);
    } catch (IOException ex) {
      LOG.error("Failed to read process.pid", ex);
      // If the file's timestamp is unreadable, nothing is terminated.
      return false;
    }
  }

  private void destroyProcess(ProcessHandle ph) throws InterruptedException {
    if (ph.isAlive()) {
      boolean result = ph.destroy();
      LOG.debug("Destroy PID [{}]: {}", ph.pid(), result);
      // Normal destroy first, then a forcible one after a 2-second wait, so the total wait is at
      // most about 4 seconds.
      if (!awaitTermination(ph)) {
        result = ph.destroyForcibly();
        LOG.warn("Unresponsive process [{}], destroy forcibly: {}", ph.pid(), result);
        awaitTermination(ph);
      }
      if (!ph.isAlive()) {
        LOG.info("Process PID [{}] terminated", ph.pid());
      }
    }
  }

  private boolean awaitTermination(ProcessHandle ph) throws InterruptedException {
    try {
      return !ph.onExit().get(2, TimeUnit.SECONDS).isAlive();
    } catch (ExecutionException | TimeoutException e) {
      LOG.warn("Failed to terminate PID [{}]", ph.pid(), e);
      // A timeout still reports the real liveness, so a process that died just after the wait
      // counts as terminated.
      return !ph.isAlive();
    }
  }

}
