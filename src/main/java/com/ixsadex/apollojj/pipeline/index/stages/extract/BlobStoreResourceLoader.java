/*
 * Reads named resources from the blob service through a client looked up in ClientComponent. get
 * streams one blob's content, listResources collects the names of all blob manifests, and exists
 * checks a name against that full list. RESTError from the client is turned into IOException, with
 * a separate message for a 404 on get.
 */
package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.BlobClientResource;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Blob;
import com.ixsadex.apollojj.component.ClientComponent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of a {@link ResourceLoader} that reads resource data from a blob store.
 *
 */
public class BlobStoreResourceLoader implements ResourceLoader {

    private final ClientComponent clientComponent;


    @Inject
    public BlobStoreResourceLoader(final ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    /**
     * The client is looked up on every call rather than once in the constructor, so availability
     * is checked at each use; when absent it throws the unchecked IllegalStateException, not
     * IOException.
     */
    protected BlobClientResource getBlobClient() {
        final Optional<BlobClientResource> clientResourceOptional =
                clientComponent.getResourceClient(BlobClientResource.class);

        if (clientResourceOptional.isPresent()) {
            return clientResourceOptional.get();
        }

        throw new IllegalStateException("Blob service is not available");
    }

    @Override
    public InputStream get(String name) throws IOException {
        try {
            return getBlobClient().getBlob(name);
        } catch (RESTError e) {
            // A 404 gets its own message and no cause attached; every other status keeps the
            // RESTError as the cause.
            if (e.getHttpStatus() == 404) {
                throw new IOException("No resource named '" + name + "' exists in Blob store");
            }
            throw new IOException("Could not get resource's InputStream from Blob store", e);
        }
    }

    @Override
    public boolean exists(String name) throws IOException {
        // Fetches the whole manifest list on each call, so the cost grows with the number of
        // blobs; the match is exact and case-sensitive through List.contains.
        return listResources().contains(name);
    }

    @Override
    public List<String> listResources() throws IOException {
        Collection<Blob> blobs;
        try {
            blobs = getBlobClient().listBlobManifests();
        } catch (RESTError e) {
            throw new IOException("Could not list resources in Blob store", e);
        }
        // Sized to the blob count up front, since every blob contributes one name.
        final List<String> names = new ArrayList<>(blobs.size());
        for (Blob blob: blobs) {
            names.add(blob.getName());
        }

        return names;
    }
}
