/*
 * Replaces the Karaf shell's help command with one whose help system holds three providers in a
 * fixed order: a command-list provider, a single-command provider and a simple provider. The
 * command-list provider rewrites the scope "%root%" to the empty scope before delegating, so a
 * request for root help is answered as if the empty scope were asked.
 */
package com.ixsadex.apollojj.command;

import java.util.Arrays;
import java.util.List;

import org.apache.felix.gogo.commands.Command;
import org.apache.felix.service.command.CommandSession;
import org.apache.karaf.shell.console.HelpProvider;
import org.apache.karaf.shell.console.help.CommandListHelpProvider;
import org.apache.karaf.shell.console.help.HelpAction;
import org.apache.karaf.shell.console.help.HelpSystem;
import org.apache.karaf.shell.console.help.SimpleHelpProvider;
import org.apache.karaf.shell.console.help.SingleCommandHelpProvider;

@Command(scope = "*", name = "help", description = "Displays this help or help about a command")
public class BasicHelpAction extends HelpAction {
    public BasicHelpAction() {
        super();
        // Installs BasicHelpSystem as the help source in the constructor, before the command can
        // run.
        this.setProvider(new BasicHelpSystem());
    }

    public static class BasicHelpSystem extends HelpSystem {
        public synchronized List<HelpProvider> getProviders() {
            // Builds fresh provider instances and a new list on every call, always in this order.
            return Arrays.asList(new HelpProvider[]{new BasicCommandListHelpProvider(), new SingleCommandHelpProvider(), new SimpleHelpProvider()});
        }
    }

    public static class BasicCommandListHelpProvider extends CommandListHelpProvider {
        public BasicCommandListHelpProvider() {
        }

        public String getHelp(CommandSession session, String scope) {
            // A null scope or any other value is passed to the superclass unchanged.
            if (scope != null && scope.equals("%root%")) {
                return super.getHelp(session, "");
            } else {
                return super.getHelp(session, scope);
            }
        }
    }
}
