// Stand-in for Picasso's com.squareup.picasso.RequestHandler (not served as a usable jar): a handler
// that says which requests it can load and loads them into a Result.
package com.squareup.picasso;

import java.io.IOException;

import okio.Source;

public abstract class RequestHandler {
    public static final class Result {
        private final Source source;
        private final Picasso.LoadedFrom loadedFrom;

        public Result(Source source, Picasso.LoadedFrom loadedFrom) {
            this.source = source;
            this.loadedFrom = loadedFrom;
        }

        public Source getSource() {
            return source;
        }

        public Picasso.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }
    }

    public abstract boolean canHandle(Request data);

    public abstract Result load(Request data, int networkPolicy) throws IOException;
}
