/*
 * Stand-in for the RTMP camera library's picture filters (not served by any registry): a filter is
 * only a marker of what the picture shows; no rendering is done.
 */
package com.pedro.encoder.input.gl.render.filters;

public abstract class BaseFilterRender {
}
