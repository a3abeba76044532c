/*
 * Shell command that ends the session: doExecute always throws CloseShellException, which the
 * Karaf console takes as the signal to close the shell.
 */
package com.ixsadex.apollojj.command;

import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.AbstractAction;
import org.apache.karaf.shell.console.CloseShellException;

@Command(scope = "*", name = "exit", description = "exit the shell")
public class ExitAction extends AbstractAction {
    protected Object doExecute() throws Exception {
        throw new CloseShellException();
    }
}
