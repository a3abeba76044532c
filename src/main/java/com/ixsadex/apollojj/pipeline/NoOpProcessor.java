/*
 * Camel processor that leaves every exchange unchanged; INSTANCE can be shared because it holds no
 * state.
 */
package com.ixsadex.apollojj.pipeline;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class NoOpProcessor implements Processor {
  public static final NoOpProcessor INSTANCE = new NoOpProcessor();

  public void process(Exchange exchange) throws Exception {}
}
