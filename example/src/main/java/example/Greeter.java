/*
 * Prints the injected greeting property followed by ", world" on a fixed one-second schedule.
 */
package example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Greeter {
  @Value("${greeting}")
  private String greeting;

  @Scheduled(fixedRate = 1000)
  public void greet() {
    System.out.println(greeting + ", world");
  }
}
