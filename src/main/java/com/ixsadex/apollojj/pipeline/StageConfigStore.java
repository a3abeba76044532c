package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store of stage configs.
 *
 */
public abstract class StageConfigStore extends ItemStore<StageConfig> {
  
  private final static Logger LOG = LoggerFactory.getLogger(StageConfigStore.class);

  /**
   * Reader and writer share one mapper and one base class, so the "type" property that is written
   * can be read back into the same subclass.
   */
  public StageConfigStore(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath, ItemReaders.newJacksonReader(mapper, StageConfig.class),
        ItemWriters.newJacksonWriter(mapper, StageConfig.class));
  }
  
  /**
   * Returns the stage configs of the given type.
   *
   * @param type the stage config type
   * @return the StageConfigs with the supplied type
   */
  public Collection<StageConfig> getStageConfigsForType(String type) {
    Collection<StageConfig> set = new ArrayList<>();
    for (StageConfig sc : getItems()) {
      String t = sc.getType();
      if (type.equals(t))
        set.add(sc);
    }
    return set;
  }

}
