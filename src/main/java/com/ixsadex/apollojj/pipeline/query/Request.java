/*
 * Keeps a query's parameters in two forms. initialParams is a read-only wrapper over the
 * parameters as first given. mutableParams is a separate working map that pipeline stages edit
 * through the add, put and remove methods. Headers are wrapped read-only too, and a null map for
 * either is replaced by one shared empty read-only map. JSON reading goes through create.
 */
package com.ixsadex.apollojj.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.core.util.UnmodifiableMultivaluedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Request
{

    /**
     * Shared by every request built with null query params or null headers.
     */
    private static final MultivaluedMap<String, String> EmptyParams = new UnmodifiableMultivaluedMap<String, String>(new MultivaluedMapImpl());
    // Initial params are what we want to hang on to for future reference.  They should never be changed.
    @JsonProperty("initialParams")
    public final MultivaluedMap<String, String> initialParams;
    @JsonProperty("headers")
    public final MultivaluedMap<String, String> headers;
    private final String httpMethod;

    // Mutable params are what the pipeline stages modify and can grow or reduce in size as the given pipeline stages roll through.
    // They represent the current snapshot in time.
    private final MultivaluedMap<String, String> mutableParams = new MultivaluedMapImpl();

    public Request(
            MultivaluedMap<String, String> queryParams,
            MultivaluedMap<String, String> headers,
            String httpMethod
    )
    {
        // mutableParams starts with copies of the value lists of initialParams, so changing them
        // leaves initialParams and the caller's map as they were. With null queryParams it starts
        // empty.
        if (queryParams != null) {
            initialParams = new UnmodifiableMultivaluedMap<String, String>(queryParams);
            for (Map.Entry<String, List<String>> e : queryParams.entrySet()) {
                mutableParams.put(e.getKey(), new ArrayList<String>(e.getValue()));
            }
        } else {
            initialParams = EmptyParams;
        }
        if (headers != null) {
            this.headers = new UnmodifiableMultivaluedMap<String, String>(headers);
        } else {
            this.headers = EmptyParams;
        }
        this.httpMethod = httpMethod;
    }

    /**
     * Rebuilds a request from JSON. The constructor first copies initialParams into the working
     * map, then putAll replaces the value list of each key that the saved params hold. With
     * initialParams q=[a] and saved params q=[b], rows=[10], the working map ends as q=[b],
     * rows=[10].
     */
    @JsonCreator
    public static Request create(
            @JsonProperty("initialParams") MultivaluedMapImpl initialParams,
            @JsonProperty("headers") MultivaluedMapImpl headers,
            @JsonProperty("params") MultivaluedMapImpl mutableParams,
            @JsonProperty("httpMethod") String httpMethod
    )
    {
        Request request = new Request(initialParams, headers, httpMethod);
        if (mutableParams != null) {
            request.mutableParams.putAll(mutableParams);
        }
        return request;
    }

    public void addParam(String param, String value)
    {
        // Appends to the key's value list and creates the list if the key is absent, so rows=[10]
        // plus 20 gives rows=[10, 20].
        mutableParams.add(param, value);
    }

    public void putSingleParam(String param, String value)
    {
        mutableParams.putSingle(param, value);
    }

    public void putSingleParamIfAbsent(String param, String value)
    {
        // Only this method locks the map, so the check and the put are atomic only against other
        // callers of this method.
        synchronized (mutableParams) {
            if (!mutableParams.containsKey(param)) {
                mutableParams.putSingle(param, value);
            }
        }
    }

    public void putParams(String param, List<String> values)
    {
        // The list is copied, so later changes to the caller's list do not reach the request; a
        // null list throws NullPointerException.
        mutableParams.put(param, new ArrayList<String>(values));
    }

    /**
     * Replaces the whole value list of each key in params and leaves other keys untouched.
     */
    public void putAll(MultivaluedMap<String, String> params) {mutableParams.putAll(params);}

    public void clearParams() {mutableParams.clear();}

    public boolean hasParam(String param)
    {
        return mutableParams.containsKey(param);
    }

    @JsonIgnore
    public Collection<String> getParam(String param)
    {
        // An absent key yields an empty list instead of null. Otherwise the result is a read-only
        // but live view, so later changes to the param show through it.
        final List<String> params = mutableParams.get(param);
        if(params == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(params);
    }

    @JsonIgnore
    public String getFirstParam(String param)
    {
        return mutableParams.getFirst(param);
    }

    public Collection<String> removeParam(String param)
    {
        // Returns the removed value list, or null when the key was absent.
        return mutableParams.remove(param);
    }

    @JsonProperty("params")
    public MultivaluedMap<String, String> getParams()
    {
        // Returns the live working map rather than a copy, so edits made through it act like the
        // mutators above.
        return mutableParams;
    }

    @JsonProperty("httpMethod")
    public String getHttpMethod()
    {
        return httpMethod;
    }
}
