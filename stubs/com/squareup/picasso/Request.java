// Stand-in for Picasso's com.squareup.picasso.Request (not served as a usable jar): the image request,
// of which only the uri is read.
package com.squareup.picasso;

import android.net.Uri;

public final class Request {
    public final Uri uri;

    Request(Uri uri) {
        this.uri = uri;
    }
}
