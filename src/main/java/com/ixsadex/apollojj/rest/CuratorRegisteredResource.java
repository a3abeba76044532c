/*
 * Base class for REST resources that announce themselves in a Curator service registry and record
 * start and stop events in a history store. The constructor builds a ServiceInstance from the
 * concrete resource class. init, marked @WhenReady, registers that instance once and sets the
 * registered flag, and shutdown unregisters it. The flag drives the GET status endpoint, which
 * reports starting until registration succeeds and ok afterwards, plus extra properties from
 * subclasses. The nested ServiceStatus, StatusMessage and ServiceStatusSet types form that
 * endpoint's JSON model, and sets from several nodes can be merged.
 */
package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.common.Combinable;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.error.RemoteException;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.service.ServiceInstanceFactory;
import com.ixsadex.apollojj.startup.WhenReady;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.curator.x.discovery.ServiceInstance;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CuratorRegisteredResource {
  protected final Logger log = LoggerFactory.getLogger( this.getClass() );

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;
  protected final ServiceInstanceFactory serviceInstanceFactory;
  protected final HistoryStore historyStore;

  /**
   * Volatile because status requests read it without holding the lock that init uses to set it.
   */
  private volatile boolean registered = false;
  /**
   * Created once in the constructor; its name labels history events and its URI spec becomes the
   * node in status replies.
   */
  private ServiceInstance<ResourceDescriptor> serviceInstance;

  public CuratorRegisteredResource( final CuratorServiceRegistryComponent serviceRegistry,
                                    final HistoryStore historyStore,
                                    final ConfigurationComponent config,
                                    final ServletContext context ) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.historyStore = historyStore;
    this.config = config;

    serviceInstanceFactory = new ServiceInstanceFactory( config, context );

    // Built once from the concrete class, so the name and URI stay fixed for the resource's
    // lifetime. Guice subclasses a resource whose methods it intercepts (e.g. @Timed), and the
    // annotations stand on the class that it extends.
    Class<?> resourceClass = getClass().getName().contains( "$$EnhancerByGuice$$" ) ? getClass().getSuperclass() : getClass();
    serviceInstance = serviceInstanceFactory.create( resourceClass.asSubclass( CuratorRegisteredResource.class ) );
  }

  @WhenReady
  public void init( final CuratorServiceRegistryComponent serviceRegistry,
                    final HistoryStore historyStore ) throws Exception {
    // Registers at most once, even when init runs repeatedly or concurrently. The flag is set
    // after register() returns, so a registration that threw is not reported as started.
    synchronized ( this ) {
      if( ! registered ) {
        serviceRegistry.register( serviceInstance );
        registered = true;
        logStart( serviceInstance.getName() );
      }
    }
  }

  @PreDestroy
  public void shutdown() throws Exception {
    // Called by the container before the resource is discarded. The registry call comes first, so
    // if it throws, no shutdown event is stored.
    serviceRegistry.unregister( serviceInstance );
    logStop( serviceInstance.getName() );
  }

  /**
   * buildUriSpec can throw URISyntaxException, which createServiceStatus turns into an error
   * status.
   */
  public String getUri() throws URISyntaxException {
    return serviceInstance.buildUriSpec();
  }

  protected void logStart( final String serviceName ) {
    // Start and end times are both the current moment. A RESTError from the store is logged rather
    // than thrown, so it does not undo the registration that preceded it.
    HistoryEvent he = new HistoryEvent( new Date(), new Date(), serviceName, "start", "ok", null, null );
    try {
      historyStore.addServiceHistory( serviceName, he );
    } catch ( RESTError e ) {
      log.warn( "Exception when storing service history", e );
    }
  }

  protected void logStop( final String serviceName ) {
    HistoryEvent he = new HistoryEvent( new Date(), new Date(), serviceName, "shutdown", "ok", null, null );
    try {
      historyStore.addServiceHistory( serviceName, he );
    } catch ( RESTError e ) {
      log.warn( "Exception when storing service history", e );
    }
  }

  protected String getServiceName() {
    return serviceInstance.getName();
  }

  //
  // Status is implemented by default, with additional properties available if the implementing class overrides various hooks
  //

  @GET
  @Path("status")
  @Stateful(collectAll = true )
  @Produces( MediaType.APPLICATION_JSON )
  @Consumes( MediaType.APPLICATION_JSON )
  public ServiceStatusSet getStatus() {
    // Returns a set holding only this node's status; the set type lets replies from several nodes
    // be combined into one.
    ServiceStatusSet set = new ServiceStatusSet();
    ServiceStatus status = createServiceStatus();
    set.add( status );
    return set;
  }

  protected ServiceStatus createServiceStatus() {
    ServiceStatus status;
    // The status is chosen from hasStarted. Before init finishes it is starting, with a "Service
    // not yet started" message; afterwards it is ok with no messages. If the URI cannot be built,
    // the status is error and the node is the literal "unknown".
    try {
      if ( hasStarted() ) {
        status = new ServiceStatus( ServiceStatus.Status.ok, getUri(), null );
      } else {
        status = new ServiceStatus( ServiceStatus.Status.starting, getUri(), Collections.singletonList( new StatusMessage( "Service not yet started" ) ) );
      }
    } catch ( URISyntaxException e ) {
      status = new ServiceStatus( ServiceStatus.Status.error, "unknown", Collections.singletonList( new StatusMessage( "error getting local URI: " + e.getMessage() ) ) );
    }

    // Subclass entries become top-level JSON fields of the status through its @JsonAnyGetter; a
    // null map adds nothing.
    Map<String, Object> additionalProperties = addAdditionalProperties();
    if ( additionalProperties != null ) {
      for ( Map.Entry<String, Object> entry : additionalProperties.entrySet() ) {
        status.addAdditionalProperty( entry.getKey(), entry.getValue() );
      }
    }

    return status;
  }

  /**
   * Subclasses can override this to report readiness of their own; by default it returns the
   * registered flag.
   */
  protected boolean hasStarted() {
    return registered;
  }

  /**
   * Sub-classes add properties specific to their functionality
   * @return the additional properties to add to the service status object
   */
  protected Map<String, Object> addAdditionalProperties() {
    return Collections.emptyMap();
  }

  /**
   * JSON model of one node's status. The node is the instance URI, the status defaults to ok when
   * absent, messages keep at most 20 entries, and unknown JSON fields land in additionalProperties
   * through the any-setter.
   */
  public static class ServiceStatus {
    public enum Status {
      starting,
      ok,
      warning,
      error
    }

    private final String node;
    private final Status status;
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private final List<StatusMessage> messages = new ArrayList<StatusMessage>();

    @JsonCreator
    public ServiceStatus( @JsonProperty( "status" ) final Status status, @JsonProperty( "node" ) final String node, @JsonProperty( "messages" ) final List<StatusMessage> messages ) {
      this.node = node;
      this.status = status != null ? status : Status.ok;
      // The given list is copied, so later changes to it do not affect this status.
      if ( messages != null ) {
        this.messages.addAll( messages );
      }
    }

    /**
     * Carries only node, status name and messages; additional properties are not included.
     */
    public Map<String, Object> toMap() {
      HashMap<String, Object> m = new HashMap<String, Object>();
      m.put( "node", node );
      m.put( "status", status.toString() );
      m.put( "messages", messages );
      return m;
    }

    public void addMessage( String message ) {
      addMessage( new Date(), message );
    }

    public void addMessage( Date date, String message ) {
      messages.add( new StatusMessage( date, message ) );

      // cap the size of the list at 20
      if( messages.size() > 20 ) {
        // The oldest message is dropped: adding a 21st message removes the one at index 0, leaving
        // 20.
        messages.remove( 0 );
      }
    }

    public String getNode() {
      return node;
    }

    public Status getStatus() {
      return status;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
      // Returns the live map, so a caller that adds to it changes what gets serialized.
      return additionalProperties;
    }

    @JsonAnySetter
    public void addAdditionalProperty( String key, Object value ) {
      additionalProperties.put( key, value );
    }

    public List<StatusMessage> getMessages() {
      return messages;
    }

    @Override
    public boolean equals( final Object o ) {
      if ( this == o ) {
        return true;
      }
      if ( !( o instanceof ServiceStatus ) ) {
        return false;
      }

      final ServiceStatus that = (ServiceStatus) o;

      // Additional properties take part in equality, so two statuses for the same node that differ
      // only in extra fields are both kept in a ServiceStatusSet.
      if ( additionalProperties != null ? !additionalProperties.equals( that.additionalProperties ) :
           that.additionalProperties != null ) {
        return false;
      }
      if ( messages != null ? !messages.equals( that.messages ) : that.messages != null ) {
        return false;
      }
      if ( node != null ? !node.equals( that.node ) : that.node != null ) {
        return false;
      }
      if ( status != that.status ) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = node != null ? node.hashCode() : 0;
      result = 31 * result + ( status != null ? status.hashCode() : 0 );
      result = 31 * result + ( additionalProperties != null ? additionalProperties.hashCode() : 0 );
      result = 31 * result + ( messages != null ? messages.hashCode() : 0 );
      return result;
    }
  }

  /**
   * A timestamped message. The one-argument constructor stamps it with the current time, so two
   * messages with equal text are unequal unless they were created in the same millisecond.
   */
  public static class StatusMessage {
    private final String message;
    private final Date date;

    @JsonCreator
    public StatusMessage( @JsonProperty( "date" ) final Date date, @JsonProperty( "message" ) final String message ) {
      this.message = message;
      this.date = date;
    }

    public StatusMessage( final String message ) {
      this( new Date(), message );
    }

    public String getMessage() {
      return message;
    }

    public Date getDate() {
      return date;
    }

    @Override
    public boolean equals( final Object o ) {
      if ( this == o ) {
        return true;
      }
      if ( !( o instanceof StatusMessage ) ) {
        return false;
      }

      final StatusMessage that = (StatusMessage) o;

      if ( date != null ? !date.equals( that.date ) : that.date != null ) {
        return false;
      }
      if ( message != null ? !message.equals( that.message ) : that.message != null ) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = message != null ? message.hashCode() : 0;
      result = 31 * result + ( date != null ? date.hashCode() : 0 );
      return result;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append( "StatusMessage" );
      sb.append( "{date=" ).append( date );
      sb.append( ", message='" ).append( message ).append( '\'' );
      sb.append( '}' );
      return sb.toString();
    }
  }

  /**
   * A mergeable set of node statuses that ignores unknown JSON properties on read. Because it is a
   * HashSet, identical statuses arriving in different replies collapse into one.
   */
  @JsonIgnoreProperties( ignoreUnknown = true )
  public static final class ServiceStatusSet extends HashSet<ServiceStatus> implements Combinable<ServiceStatusSet> {
    @Override
    public ServiceStatusSet combine( final ServiceStatusSet other ) {
      // Builds a new set from both operands and leaves this set and other unchanged.
      ServiceStatusSet newSet = new ServiceStatusSet();
      newSet.addAll( this );
      newSet.addAll( other );
      return newSet;
    }

    @Override
    public ServiceStatusSet combineError( final Throwable error ) {
      ServiceStatusSet newSet = new ServiceStatusSet();
      newSet.addAll( this );
      // Only a RemoteException adds an entry, an error status whose node is the failing URL; any
      // other throwable yields a plain copy of this set.
      if ( error instanceof RemoteException ) {
        String url = ( (RemoteException) error ).getUrl();
        newSet.add( new ServiceStatus( ServiceStatus.Status.error, url, Collections.singletonList( new StatusMessage( new Date(), error.getMessage() ) ) ) );
      }
      return newSet;
    }
  }
}
