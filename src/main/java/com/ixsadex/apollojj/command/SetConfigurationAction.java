/*
 * Shell command config set, which writes a key and value through ZooKeeperConfigurationComponent,
 * reads the value back from that component and reports it. It then asks ConfigurationUtil which
 * index of the aggregated configuration defines the key. If that index is below the ZooKeeper
 * configuration's index, the report adds that the key is overridden locally, with the local value
 * and its source.
 */
package com.ixsadex.apollojj.command;

import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollojj.config.ConfigurationUtil;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config", name = "set", description = "set a configuration property")
public class SetConfigurationAction extends AbstractAction {
    private final ZooKeeperConfigurationComponent zookeeperConfigurationComponent;
    private final ConfigurationComponent configurationComponent;
    @Argument(required = true, name = "key", description = "the key to set", index = 0)
    String propertyName;
    @Argument(required = true, name = "value", description = "the value to set it to", index = 1)
    String value;

    @Inject
    public SetConfigurationAction(ConfigurationComponent configurationComponent, ZooKeeperConfigurationComponent zooKeeperConfigurationComponent) {
        this.configurationComponent = configurationComponent;
        this.zookeeperConfigurationComponent = zooKeeperConfigurationComponent;
    }

    protected Object doExecute() throws Exception {
        zookeeperConfigurationComponent.setProperty(propertyName, value);
        StringBuilder sb = new StringBuilder();
        // Shows what the component returns after the write rather than echoing the argument.
        String returnedValue = zookeeperConfigurationComponent.getProperty(propertyName);
        sb.append("Set '").append(propertyName).append("' to '").append(returnedValue).append("'");

        int declaredIndex = ConfigurationUtil.getConfigIndexWherePropertyIsDefined(propertyName, configurationComponent.getConfiguration());
        // An index of -1 skips the note. An index below the ZooKeeper one, e.g. 0 against 2, adds
        // the local-override text, while an equal or higher index adds nothing.
        if (declaredIndex > -1 && declaredIndex < zookeeperConfigurationComponent.getZkConfigurationIndex()) {
            String localValue = configurationComponent.getConfiguration().getString(propertyName);
            sb.append(" but it is overridden locally as ").append(localValue).append(" (set in ").append(ConfigurationUtil.getSourceForProperty(propertyName, configurationComponent.getConfiguration())).append(")");
        }
        // Output goes to System.out, not the session console that config get uses.
        System.out.println(sb.toString());
        return null;
    }

    @CompleterValues
    public String[] getPropertyNames() {
        return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
    }
}
