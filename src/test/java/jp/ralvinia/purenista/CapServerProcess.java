/*
 * Runs the stand-in of the offer-wall service (stubs/cap-server) as a process of its own for the
 * tests, on a free port, and keeps the lines it prints: one per request.
 */
package jp.ralvinia.purenista;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CapServerProcess {
  private static CapServerProcess shared;

  final int port;
  private final List<String> properties;
  private final List<String> lines = new ArrayList<>();
  private Process process;

  private CapServerProcess(int port, List<String> properties) {
    this.port = port;
    this.properties = properties;
  }

  /** The one server of this test run, started on first use. */
  static synchronized CapServerProcess get() throws Exception {
    if (shared == null) {
      shared = startWith();
    }
    return shared;
  }

  /** A server of its own, started with the given -D settings. */
  static CapServerProcess startWith(String... properties) throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    CapServerProcess server = new CapServerProcess(port, Arrays.asList(properties));
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    return server;
  }

  String host() {
    return "localhost:" + port;
  }

  void start() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    List<String> command = new ArrayList<>(Arrays.asList(java));
    command.addAll(properties);
    command.addAll(Arrays.asList("stubs/cap-server/CapServer.java", String.valueOf(port)));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Process started = process;
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) {
          synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
          }
        }
      } catch (Exception ignored) {
        // the process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    long end = System.currentTimeMillis() + 60000;
    synchronized (lines) {
      while (lines.stream().noneMatch(l -> l.contains("listening on"))) {
        if (System.currentTimeMillis() > end) throw new IllegalStateException("CapServer did not start: " + lines);
        lines.wait(500);
      }
      lines.clear();
    }
  }

  void stop() {
    process.destroy();
    try {
      process.waitFor();
    } catch (InterruptedException ignored) {
      // stopping anyway
    }
  }

  /** The lines printed so far, from the given count on. */
  List<String> linesFrom(int from) {
    synchronized (lines) {
      return new ArrayList<>(lines.subList(Math.min(from, lines.size()), lines.size()));
    }
  }

  int lineCount() {
    synchronized (lines) {
      return lines.size();
    }
  }
}
