/*
 * Reports where a key is defined inside a nested Archaius AggregatedConfiguration.
 * getPropertyLocations walks the children in lookup order and recurses into nested aggregates, so
 * it returns one name and value per leaf source that holds the key. getSourceForProperty takes the
 * first of these. getConfigIndexWherePropertyIsDefined looks only at top-level positions.
 */
package com.ixsadex.apollojj.config;

import com.ixsadex.apollojj.common.models.PropertyLocation;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;

public class ConfigurationUtil {
  /**
   * Child names are taken from the name list at the same index as the child. For a nested
   * aggregate, the recursive call uses that aggregate's own name list, so nested sources report
   * their own names rather than the parent's.
   */
  public static List<PropertyLocation> getPropertyLocations(String key, AggregatedConfiguration aggregatedConfiguration) {
    List<PropertyLocation> list = new ArrayList<PropertyLocation>(aggregatedConfiguration.getNumberOfConfigurations());
    List<String> nameList = aggregatedConfiguration.getConfigurationNameList();
    for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
      Configuration c = aggregatedConfiguration.getConfiguration(i);
      if (c.containsKey(key)) {
        if (c instanceof AggregatedConfiguration) {
          list.addAll(getPropertyLocations(key, (AggregatedConfiguration) c));
        } else {
          // The value recorded is this source's own value for the key, which may differ from the
          // value the whole configuration resolves to.
          list.add(new PropertyLocation(c.getProperty(key), getName(nameList.get(i), c)));
        }
      }
    }

    return list;
  }

  /**
   * Returns the first location found in lookup order, or null when no source holds the key.
   */
  public static String getSourceForProperty(String key, AggregatedConfiguration configuration) {
    List<PropertyLocation> locations = getPropertyLocations(key, configuration);
    if (locations == null || locations.isEmpty())
      return null;
    else
      return locations.get(0).getLocation();
  }

  /**
   * An unnamed child falls back to its polled source's toString when it is a DynamicConfiguration,
   * and otherwise to its own toString.
   */
  private static String getName(String officialName, Configuration configuration) {
    if (officialName != null) {
      return officialName;
    } else if (configuration instanceof DynamicConfiguration) {
      return ((DynamicConfiguration) configuration).getSource().toString();
    } else {
      return configuration.toString();
    }
  }

  /**
   * Does not descend into nested aggregates. It returns the index of the first top-level child
   * containing the key, or -1 when none does.
   */
  public static int getConfigIndexWherePropertyIsDefined(String key, AggregatedConfiguration aggregatedConfiguration) {
    for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
      Configuration c = aggregatedConfiguration.getConfiguration(i);
      if (c.containsKey(key)) {
        return i;
      }
    }
    return -1;
  }
}
