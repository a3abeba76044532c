/*
 * Shell command config get, which prints properties of the aggregated configuration from
 * ConfigurationComponent. doExecute turns the optional key into a Guava Predicate (all keys, a
 * regular expression or a prefix) or a single literal key. lookupPropertiesByPattern collects the
 * matching keys, and getPropertyOutputForProperty formats each one into a shared StringBuilder
 * that is printed to the session console once at the end. The -s and -a options append the
 * defining source and every location that holds the key.
 */
package com.ixsadex.apollojj.command;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.models.PropertyLocation;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.config.ConfigurationUtil;
import com.netflix.config.AggregatedConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.felix.gogo.commands.Option;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config", name = "get", description = "get a configuration property")
public class GetConfigurationAction extends AbstractAction {
    private final ConfigurationComponent configurationComponent;
    /**
     * Null when no argument is given, which doExecute treats as a request for every key.
     */
    @Argument(required = false, name = "key", description = "the key to look up. If blank, get all keys. Input surrounded with / will be treated as a regular expression. Input ending with * will match all keys that start with the given string.")
    protected String propertyName;
    @Option(name = "-s", aliases = {"--source"}, description = "list the source where properties are defined")
    protected boolean listSource = false;
    @Option(name = "-a", aliases = {"--all"}, description = "list all values for this property in any source")
    protected boolean listAlternatives = false;

    @Inject
    public GetConfigurationAction(ConfigurationComponent configurationComponent) {
        this.configurationComponent = configurationComponent;
    }

    protected Object doExecute() throws Exception {
        StringBuilder result = new StringBuilder();
        AggregatedConfiguration configuration = configurationComponent.getConfiguration();
        List<String> keys = null;
        if(propertyName == null) {
            keys = lookupPropertiesByPattern(Predicates.<String>alwaysTrue(), configuration);
            buildResultString(keys, configuration, result);
        }
        else if (propertyName.startsWith("/")) {
            keys = lookupPropertiesByPattern(new PatternMatcher(stripSlashes(propertyName)), configuration);
            buildResultString(keys, configuration, result);
        } else if (propertyName.contains("*")) {
            // Every asterisk is dropped wherever it sits, so "db*.url" becomes the prefix
            // "db.url", and a lone "*" becomes the empty prefix, which matches every key.
            keys = lookupPropertiesByPattern(new PrefixMatcher(propertyName.replace("*", "")), configuration);
            buildResultString(keys, configuration, result);
        } else {
            // A literal key skips the key scan, so it is printed even if the configuration lacks
            // it.
            buildResultString(Arrays.asList(propertyName), configuration, result);
        }

        // Each entry starts with a newline, so the output begins with a blank line, and no matches
        // prints just an empty line.
        session.getConsole().println(result.toString());
        return null;
    }

    private String stripSlashes(String propertyName) {
        String newString = propertyName;
        if (propertyName.startsWith("/")) {
            newString = newString.substring(1);
        }
        if (newString.endsWith("/")) {
            newString = newString.substring(0, newString.length() - 1);
        }
        return newString;
    }

    private List<String> lookupPropertiesByPattern(Predicate<String> predicate, AggregatedConfiguration configuration) {
        List<String> results = new ArrayList<String>();

        final Iterator<String> propertyNames = configuration.getKeys();
        while (propertyNames.hasNext()) {
            final String propertyName = propertyNames.next();
            // Keys are kept in the configuration's iteration order; a null predicate keeps them
            // all.
            if (predicate == null || predicate.apply(propertyName)) {
                results.add(propertyName);
            }
        }

        return results;
    }

    private void buildResultString(List<String> keyList, AggregatedConfiguration configuration, StringBuilder result) {
        for (String s : keyList) {
            result.append("\n").append(getPropertyOutputForProperty(s, configuration));
        }
    }

    private StringBuilder getPropertyOutputForProperty(String propertyName, AggregatedConfiguration configuration) {
        Object value = configuration.getProperty(propertyName);
        StringBuilder sb = new StringBuilder();
        // StringBuilder prints a null value as the text "null".
        sb.append(propertyName).append(" = ").append(value);
        if (propertyName == null) {
            return sb;
        }
        if (listSource) {
            String source = ConfigurationUtil.getSourceForProperty(propertyName, configuration);
            if (source == null) {
                sb.append(" - source was not found(!)");
            } else {
                sb.append(" found in ").append(source);
            }
        }
        if (listAlternatives) {
            List<PropertyLocation> alternatives = ConfigurationUtil.getPropertyLocations(propertyName, configuration);
            // One location prints "found only in X". With several, the first line names the first
            // location and each later line adds its value, e.g. A, B, C give "found in A", then
            // "also appears in B with value ..." and the same for C.
            if (alternatives != null && alternatives.size() > 0) {
                if (alternatives.size() == 1) {
                    sb.append("\n - ").append("found only in ").append(alternatives.get(0).getLocation());
                } else {
                    boolean first = true;
                    for (PropertyLocation alternative : alternatives) {
                        if (first) {
                            sb.append("\n - ").append("found in ").append(alternatives.get(0).getLocation());
                            first = false;
                        } else {
                            sb.append("\n - ").append("also appears in ").append(alternative.getLocation()).append(" with value ").append(alternative.getValue());
                        }
                    }
                }
            }
        }
        return sb;
    }

    @CompleterValues
    public String[] getPropertyNames() {
        return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
    }

    static class PatternMatcher implements Predicate<String> {
        final Pattern pattern;

        /**
         * An invalid regex makes Pattern.compile throw PatternSyntaxException, so the command
         * fails here.
         */
        private PatternMatcher(String regex) {
            pattern = Pattern.compile(regex);
        }

        /**
         * matches() requires the whole key to match, not a substring, and a null key never
         * matches.
         */
        public boolean apply(@Nullable String input) {
            return input != null && pattern.matcher(input).matches();
        }
    }

    private static class PrefixMatcher implements Predicate<String> {

        final String prefix;

        public PrefixMatcher(String prefix) {
            this.prefix = prefix;
        }


        public boolean apply(@Nullable String input) {
            // An empty prefix accepts every non-null key.
            return input != null && input.startsWith(prefix);
        }
    }
}
