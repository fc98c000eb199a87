/*
 * Contract for a component that takes a configuration, then starts or cancels its file work.
 */
package de.norvavel.erpal.filehandler.manager;

import de.norvavel.erpal.filehandler.configuration.Configuration;

public interface FileManager {

    public void setConfiguration(final Configuration configuration);

    public Configuration getConfiguration();

    public void start();

    public void cancel();

}
