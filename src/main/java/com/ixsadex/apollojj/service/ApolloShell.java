package com.ixsadex.apollojj.service;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollojj.common.CloseableRegistry;

import java.util.Set;

import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.basic.AbstractCommand;
import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.service.command.Function;
import org.apache.karaf.shell.console.Main;

/**
 * The shell: runs Karaf's console, or the command given as arguments, on the actions of a
 * CLIGuiceContext. Each run of a command gets a new action from the context's injector.
 */
public class ApolloShell extends Main {
    private final Injector injector;

    public ApolloShell(Injector injector) {
        this.injector = injector;
    }

    /**
     * Karaf discovers only its own help command; the context's actions are registered in its place.
     */
    @Override
    protected void addCommand(Command command, Function function, CommandProcessorImpl processor) {
        for (Action action : injector.getInstance(Key.get(new TypeLiteral<Set<Action>>() {}))) {
            final Class<? extends Action> actionClass = action.getClass();
            super.addCommand(actionClass.getAnnotation(Command.class), new AbstractCommand() {
                @Override
                public Action createNewAction() {
                    return injector.getInstance(actionClass);
                }
            }, processor);
        }
    }

    public static void main(String[] args) throws Exception {
        CLIGuiceContext context = new CLIGuiceContext();
        try {
            Injector injector = context.init();
            context.start();
            new ApolloShell(injector).run(args);
        } catch (InterruptedException e) {
            // The console interrupts its own thread when it closes, which ends the terminal's
            // restore afterwards.
        } finally {
            context.close();
            CloseableRegistry.closeAll();
        }
    }
}
