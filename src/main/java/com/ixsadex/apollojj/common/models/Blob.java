/*
 * Describes a stored blob by its metadata only: name, content type, size, modification time,
 * version and MD5 value. Jackson builds it from JSON through the annotated constructor and writes
 * it back through the annotated getters. Equality and hashing use name and version alone, so two
 * blobs with the same name and version are equal even if their sizes or MD5 values differ. The
 * content is not reachable through this object.
 */
package com.ixsadex.apollojj.common.models;

import java.io.InputStream;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Blob {
    private final String name;
    private final String contentType;
    private final int size;
    private final Date modifiedTime;
    private final long version;
    private final String md5;

    @JsonCreator
    public Blob(
            @JsonProperty("name") String name,
            @JsonProperty("contentType") String contentType,
            @JsonProperty("size") int size,
            @JsonProperty("modifiedTime") Date modifiedTime,
            @JsonProperty("version") long version,
            @JsonProperty("md5") String md5) {
        // modifiedTime and name must be non-null, since the constructor calls getTime on the date
        // and equals and hashCode call methods on the name.
        this.name = name;
        this.contentType = contentType;
        this.size = size;
        // Defensive copy of the given date
        this.modifiedTime = new Date(modifiedTime.getTime());
        this.version = version;
        this.md5 = md5;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("size")
    public int getSize() {
        return size;
    }

    @JsonProperty("contentType")
    public String getContentType() {
        return contentType;
    }

    @JsonProperty("modifiedTime")
    public Date getModifiedTime() {
        // Returns a fresh copy so a caller changing the date cannot alter this blob.
        return new Date(modifiedTime.getTime());
    }

    @JsonProperty("version")
    public long getVersion() {
        return version;
    }

    @JsonProperty("md5")
    public String getMD5() {
        return md5;
    }

    public InputStream open() {
        throw new UnsupportedOperationException("Not possible to open an InputStream via client. Please use the REST endpoints.");
    }

    // Blobs are equal when name and version match
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Blob)) {
          return false;
        }
        return name.equals(((Blob)obj).name) && version == ((Blob)obj).version;
    }

    // Hashes the same name and version that equals compares
    @Override
    public int hashCode() {
        return 31 * name.hashCode() + Long.hashCode(version);
    }
}
