/*
 * Writes a thread dump as a pretty-printed JSON array with one object per thread. Each ThreadInfo
 * becomes a map holding name, id, state, lock details, suspended and native flags, lock owner,
 * stack trace, and held monitors and synchronizers. The list of maps is serialized with the
 * writer's object mapper, and AbstractThreadDumpWriter plugs it into application/json responses.
 */
package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.client.resources.SystemClientResource;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces( MediaType.APPLICATION_JSON )
public class JsonThreadDumpWriter extends AbstractThreadDumpWriter {
  private static final Logger log = LoggerFactory.getLogger( JsonThreadDumpWriter.class );

  /**
   * Created once per writer instance and reused for every dump it writes.
   */
  ObjectMapper om = ObjectMapperFactory.create();

  @Override
  protected void writeThreadDump( SystemClientResource.ThreadDump threadDump, OutputStream entityStream ) {
    ThreadInfo[] threads = threadDump.getThreads();
    ObjectWriter ow = om.writerWithDefaultPrettyPrinter();

    // Presized to the thread count; an empty dump is written as [].
    List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>(threads.length);

    // Threads are emitted in reverse array order, so the last ThreadInfo in the dump becomes the
    // first JSON element.
    for(int ti = threads.length - 1; ti >= 0; ti--) {
      ThreadInfo t = threads[ti];
      Map<String, Object> tmap = new HashMap<String, Object>();
      tmap.put( "name", t.getThreadName() );
      tmap.put( "id", t.getThreadId() );
      tmap.put( "state", t.getThreadState() );
      LockInfo lock = t.getLockInfo();
      // For a thread that is not BLOCKED, the lock it reports is listed under both waiting and
      // locking; a BLOCKED thread gets only the waiting entry.
      if( lock != null && t.getThreadState() != Thread.State.BLOCKED ) {
        Map<String, Object> lockMap = new HashMap<String, Object>();
        Map<String, Object> waitMap = new HashMap<String, Object>();
        // The identity hash is printed as zero-padded hex, so 255 becomes 0x000000ff.
        waitMap.put( "identity", String.format( "0x%08x", lock.getIdentityHashCode() ) );
        waitMap.put( "class", lock.getClassName() );
        lockMap.put( "waiting", waitMap );
        Map<String, Object> lockedMap = new HashMap<String, Object>();
        lockedMap.put( "identity", String.format( "0x%08x", lock.getIdentityHashCode() ) );
        lockedMap.put( "class", lock.getClassName() );
        lockMap.put( "locking", lockedMap );
        tmap.put( "locks", lockMap );
      } else if( lock != null && t.getThreadState() == Thread.State.BLOCKED ) {
        Map<String, Object> lockMap = new HashMap<String, Object>();
        Map<String, Object> waitMap = new HashMap<String, Object>();
        waitMap.put( "identity", String.format( "0x%08x", lock.getIdentityHashCode() ) );
        waitMap.put( "class", lock.getClassName() );
        lockMap.put( "waiting", waitMap );
        tmap.put( "locks", lockMap );
      }
      tmap.put( "suspended", t.isSuspended() );
      tmap.put( "native", t.isInNative() );
      // Added only when getLockOwnerName is non-null, which is when the lock this thread waits on
      // has an owning thread.
      if( t.getLockOwnerName() != null ) {
        Map<String, Object> lockOwner = new HashMap<String, Object>();
        lockOwner.put( "owner-name", t.getLockOwnerName() );
        lockOwner.put( "owner-id", t.getLockOwnerId() );
        tmap.put( "lock-owner", lockOwner );
      }
      StackTraceElement[] elements = t.getStackTrace();
      MonitorInfo[] monitors = t.getLockedMonitors();
      tmap.put( "stackTrace", elements );
      // The monitor and synchronizer lists are left out when empty, while stackTrace is always
      // present, possibly as an empty array.
      if( monitors.length > 0 ) {
        tmap.put( "monitors", monitors );
      }
      LockInfo[] locks = t.getLockedSynchronizers();
      if( locks.length > 0 ) {
        tmap.put( "locked-synchronizers", locks );
      }
  
      maps.add( tmap );
    }
    try {
      // The whole array is serialized in memory and written in one call. An IOException is logged
      // and rethrown, so the request fails instead of answering with an empty or partial body.
      entityStream.write( ow.writeValueAsBytes(maps) );
    } catch ( IOException e ) {
      log.error( "Exception writing out the list of maps", e );
      throw new WebApplicationException( e );
    }
  }
}
