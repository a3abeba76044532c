/*
 * Runs ApolloShell as a child java process with the test JVM's class path and the harness's
 * ZooKeeper address. It feeds text to the child's stdin and returns its merged output for
 * assertions. The config tests pass one command as arguments with empty input, while the help test
 * types its commands. Values written by config:set are checked through the REST configuration
 * endpoint before config:get reads them back.
 */
package com.ixsadex.apollojj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollojj.ServiceHarness;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the shell in its own JVM, since its main closes the process-wide registries. Karaf's
 * console does not end at the end of a non-tty input, so only "exit" ends an interactive run.
 */
public class ApolloShellTest {

  @Test
  public void helpListsTheCommandsAndExitEndsTheShell() throws Exception {
    String out = shell("help\nexit\n");
    for (String command : new String[] {"config:get", "config:set", "exit", "help"}) {
      // Help prints each command after a newline and eight spaces and follows it with a space, so
      // names that appear inside descriptions do not match.
      assertTrue(out, out.contains("\n        " + command + " "));
    }
    // The echoed prompt line shows that "exit" was read from stdin.
    assertTrue(out, out.contains("karaf@root> exit"));
  }

  @Test
  public void configSetWritesToZooKeeperAndConfigGetReadsItBack() throws Exception {
    String set = shell("", "config:set", "shelltest.key", "v1");
    assertTrue(set, set.contains("Set 'shelltest.key' to 'v1'"));
    // Polls the REST endpoint until the value appears, so the get that follows reads a stored
    // value.
    ServiceHarness.waitFor("/v1/configurations/shelltest.key", "v1");
    String get = shell("", "config:get", "-s", "shelltest.key");
    // With -s the answer also names where the value was found, here the ZooKeeper conf path.
    assertTrue(get, get.contains("\nshelltest.key = v1 found in zk://lucid/conf"));
  }

  @Test
  public void configGetMatchesRegexAndPrefixAndListsAllSources() throws Exception {
    String connect = "curator.zk.connect = " + ServiceHarness.zkConnect;
    String regex = shell("", "config:get", "-a", "/curator.zk.*/");
    // With -a every source is listed; the slashes mark a regex. The child has the connect string
    // only as a system property.
    assertTrue(regex, regex.contains("\n" + connect + "\n - found only in system properties"));
    String prefix = shell("", "config:get", "curator.z*");
    assertTrue(prefix, prefix.contains("\n" + connect));
    // A prefix pattern matches from the start of the name, so "zk*" misses "curator.zk.connect".
    assertFalse(shell("", "config:get", "zk*").contains(connect));
  }

  private static String shell(String input, String... args) throws Exception {
    // Makes sure ZooKeeper and the service are up before the child connects.
    ServiceHarness.start();
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "-Dcurator.zk.connect=" + ServiceHarness.zkConnect, ApolloShell.class.getName()));
    command.addAll(Arrays.asList(args));
    File out = File.createTempFile("shell", ".out");
    // The output file is removed when the test JVM exits.
    out.deleteOnExit();
    // stdout and stderr go to one file, so the child never blocks on a full pipe and the output
    // keeps its order.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    // Closing stdin after writing the input marks its end.
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    boolean ended = process.waitFor(60, TimeUnit.SECONDS);
    // Carriage returns are dropped so assertions can match on "\n" on any platform.
    String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace("\r", "");
    if (!ended) {
      // A shell that hangs is killed and waited for before the failure, so it does not outlive the
      // test.
      process.destroyForcibly().waitFor();
      fail("the shell did not end:\n" + output);
    }
    assertEquals(output, 0, process.exitValue());
    return output;
  }
}
