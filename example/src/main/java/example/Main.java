package example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Starts the context; the scheduled greeter then prints every second until the process is stopped. */
public class Main {
  public static void main(String[] args) {
    new ClassPathXmlApplicationContext("app.xml").registerShutdownHook();
  }
}
