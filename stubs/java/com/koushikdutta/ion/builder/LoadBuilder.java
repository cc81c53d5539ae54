// Stand-in for Ion's LoadBuilder: what Ion.with(context) returns.
package com.koushikdutta.ion.builder;

public interface LoadBuilder<B> {
    B load(String url);
}
