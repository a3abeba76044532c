package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Schedule;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN: this resource stands in for the scheduler service of the larger product, which this
 * project does not contain. MetricLoggingComponent gives it the schedules of the metric rollups
 * and of the removal of old metrics (client/resources/SchedulerClientResource). It stores the
 * schedules it is given in ZooKeeper under /scheduler/schedules and answers them back by id; it
 * runs none of them.
 */
@Singleton
@ServiceName("scheduler")
@Path("/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SchedulerStubResource extends CuratorRegisteredResource {

  private final ItemStore<Schedule> store;

  @Inject
  public SchedulerStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                               ConfigurationComponent config, ServletContext context, CuratorComponent curator,
                               MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    store = new ItemStore<>(curator, metricRegistry, "/scheduler/schedules",
        ItemReaders.newJacksonReader(mapper, Schedule.class), ItemWriters.newJacksonWriter(mapper, Schedule.class));
  }

  @WhenReady
  public void initStore(CuratorComponent curator) {
    store.init(curator);
  }

  /** A schedule whose id is taken answers 409. */
  @POST
  @Path("schedules")
  public Map<String, Object> addSchedule(Schedule schedule) {
    store.putItem(schedule.id, schedule, -1, true);
    return Collections.<String, Object>singletonMap("id", schedule.id);
  }

  @GET
  @Path("schedules/{id}")
  public Schedule getSchedule(@PathParam("id") String id) throws RESTError {
    Schedule schedule = store.getItem(id).orNull();
    if (schedule == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No schedule '" + id + "'");
    }
    return schedule;
  }
}
