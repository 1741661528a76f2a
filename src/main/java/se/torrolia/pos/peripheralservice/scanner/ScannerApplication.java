/*
 * Boots the Spring scanner service, scanning every component under the peripheralservice package,
 * after stopping any earlier scanner process.
 */
package se.torrolia.pos.peripheralservice.scanner;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(basePackages = "se.torrolia.pos.peripheralservice")
public class ScannerApplication {

  public static void main(String[] args) throws InterruptedException {
    // Runs before Spring starts so an earlier instance is killed and this PID recorded first; it
    // can block roughly four seconds awaiting termination.
    SingletonProcess.enforce();
    SpringApplication.run(ScannerApplication.class, args);
  }
}
