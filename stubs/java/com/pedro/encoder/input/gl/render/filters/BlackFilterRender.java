/*
 * Stand-in for the RTMP camera library's filter that sends a black picture.
 */
package com.pedro.encoder.input.gl.render.filters;

public class BlackFilterRender extends BaseFilterRender {
}
