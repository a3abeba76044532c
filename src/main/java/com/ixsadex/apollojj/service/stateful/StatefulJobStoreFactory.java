package com.ixsadex.apollojj.service.stateful;

import com.google.inject.Singleton;

/**
 * Handed to the redirecting stateful dispatcher. Nothing asks anything of it yet.
 */
@Singleton
public class StatefulJobStoreFactory {
}
