/*
 * Integration tests of ClientResourceFactory against the harness. A separate Curator client
 * connects to the harness's ZooKeeper, and the factory finds the services registered under
 * /services with a round-robin strategy and builds typed client proxies for them. The tests cover
 * a history write and read, the node listing, the service cache, and how remote errors and missing
 * services reach the caller.
 */
package com.ixsadex.apollojj.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.client.resources.HistoryClientResource;
import com.ixsadex.apollojj.client.resources.IntrospectionClientResource;
import com.ixsadex.apollojj.client.resources.NodesClientResource;
import com.ixsadex.apollojj.client.resources.StopwordsClientResource;
import com.ixsadex.apollojj.client.resources.UsageClientResource;
import com.ixsadex.apollojj.common.JerseyClientFactory;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.models.History;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.component.ServiceProviderCacheComponent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientResourceFactoryTest {
  private static CuratorFramework curator;
  private static ClientResourceFactory factory;

  @BeforeClass
  public static void connect() throws Exception {
    ServiceHarness.start();
    // RetryOneTime(100) retries a failed ZooKeeper operation once, after 100 ms.
    curator = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100));
    curator.start();
    factory = new ClientResourceFactory(curator, "lucid", "/services", new RoundRobinStrategy<ResourceDescriptor>(),
        JerseyClientFactory.create(new MetricRegistry(), ObjectMapperFactory.create()));
  }

  @AfterClass
  public static void close() throws Exception {
    // The factory is closed before the Curator client it was built on.
    factory.close();
    curator.close();
  }

  @Test
  public void proxiesCallTheRegisteredServices() throws Throwable {
    HistoryClientResource history = factory.newResource(HistoryClientResource.class);
    // Fixed dates let the stored end time be compared exactly with what was sent.
    history.addServiceHistory("clienttest", new HistoryEvent(new Date(1000), new Date(2000), "client", "call", "ok", null, null));
    History read = history.getServiceHistory("clienttest");
    assertEquals(1, read.size());
    assertEquals("call", read.getEvents().get(0).type);
    assertEquals(new Date(2000), read.getEvents().get(0).end);

    // The harness's own node is the only one registered, so nodes-v1 lists exactly this URI.
    URI nodes = URI.create(ServiceHarness.start() + "/v1/nodes");
    assertEquals(Collections.singletonList(nodes),
        new ArrayList<>(factory.newResource(NodesClientResource.class).up().get("nodes-v1")));
  }

  @Test
  public void providersListAllInstancesOfAService() throws Exception {
    ServiceCache cache = ServiceHarness.injector().getInstance(ServiceProviderCacheComponent.class).get();
    // One harness node means one nodes instance; an unknown service gives an empty list rather
    // than an error.
    assertEquals(1, cache.getServiceProvider("nodes", "v1").getAllInstances().size());
    assertEquals(0, cache.getServiceProvider("nosuch", "v1").getAllInstances().size());
  }

  @Test
  public void remoteErrorsReachTheCallerAsTheirRESTError() throws Throwable {
    try {
      // The 404 answer comes back to the caller as a RESTError that keeps its status, type and
      // messages.
      factory.newResource(IntrospectionClientResource.class).getServiceInstance("nosuch-v1");
      fail("no error");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
      assertEquals(Errors.WebApplication, e.getType());
      assertEquals("Web application error", e.getErrorMessage());
      assertEquals("Service 'nosuch-v1' not found", e.getMessage());
    }
    try {
      // The value 1.5 is refused with 400, and the server's own message reaches the caller
      // unchanged.
      factory.newResource(UsageClientResource.class).incrementCounter("clienttest", 1.5);
      fail("no error");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
      assertEquals("Payload should be a number, but it's '1.5'", e.getMessage());
    }
    try {
      // No stopwords service is registered in the harness, so the factory throws
      // ServiceNotAvailableException, which names the service it could not find.
      factory.newResource(StopwordsClientResource.class).get("c1");
      fail("no error");
    } catch (ClientResourceFactory.ServiceNotAvailableException e) {
      assertEquals("stopwords", e.getServiceName());
    }
  }
}
