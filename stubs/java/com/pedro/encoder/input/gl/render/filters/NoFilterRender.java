/*
 * Stand-in for the RTMP camera library's filter that sends the camera picture unchanged.
 */
package com.pedro.encoder.input.gl.render.filters;

public class NoFilterRender extends BaseFilterRender {
}
